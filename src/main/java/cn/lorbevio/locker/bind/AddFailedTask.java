/*
 * Runnable that shows the failure dialog on the binding screen with the given message. Retry
 * restarts binding and Cancel closes the screen. The shown dialog is kept in the activity's dialog
 * field and cleared when either button is pressed.
 */
package cn.lorbevio.locker.bind;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.locker.R;

/**
 * Says why binding failed: try again from the scan, or leave.
 */
class AddFailedTask implements Runnable {

    private final AddLockerHandleActivity activity;
    private final String message;

    AddFailedTask(AddLockerHandleActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setTitle(R.string.add_locker_failed_title);
        builder.setMessage(message);
        builder.setPositiveText(R.string.bind_retry);
        builder.setNegativeText(R.string.cancel);
        // Not cancellable, so the user must pick one of the two buttons and the screen never ends
        // up with the dialog gone and no choice made.
        builder.setCancelable(false);
        builder.setOnButtonClickListener(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Cleared first, so the activity no longer holds the closing dialog when restart
                // or finish runs.
                activity.dialog = null;
                if (which == DialogAction.POSITIVE) {
                    activity.restartBinding();
                } else {
                    activity.finish();
                }
            }
        });
        // Keeps the shown dialog in the activity so other code there can reach it.
        activity.dialog = builder.show();
    }
}
