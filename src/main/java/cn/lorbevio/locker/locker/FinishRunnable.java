/*
 * Shows the reset-success dialog and finishes the activity only when that dialog is dismissed.
 */
package cn.lorbevio.locker.locker;

import android.content.DialogInterface;

import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;

/**
 * All passwords are gone: the dialog tells so and closes the screen.
 */
class FinishRunnable implements Runnable {
    private final ResetSecretActivity activity;

    FinishRunnable(ResetSecretActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The "commensize" preference is set to 0 before the dialog appears, so it is reset even
        // if the dialog is never dismissed.
        PreferenceUtils.put("commensize", 0);
        activity.showDialog(activity.getString(R.string.reset_secret_succ))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        activity.finish();
                    }
                });
    }
}
