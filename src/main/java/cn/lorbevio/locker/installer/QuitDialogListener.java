/*
 * Button callback for the quit dialog; it dismisses the dialog before acting on the button.
 */
package cn.lorbevio.locker.installer;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * "Quit installing?": confirm closes the form with 255 (try again), cancel stays.
 */
class QuitDialogListener implements MaterialDialog.SingleButtonCallback {

    private final InstallActivity activity;

    QuitDialogListener(InstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
        // Only the positive button sets RESULT_RETRY and finishes; other buttons leave the form
        // open.
        if (which == DialogAction.POSITIVE) {
            activity.setResult(InstallCallback.RESULT_RETRY);
            activity.finish();
        }
    }
}
