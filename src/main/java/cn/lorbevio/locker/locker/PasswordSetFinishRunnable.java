/*
 * Shows the reset success string and closes the activity when the user dismisses the dialog.
 */
package cn.lorbevio.locker.locker;

import android.content.DialogInterface;

import cn.lorbevio.locker.R;

/**
 * The function password is set: the dialog tells so and closes the screen.
 */
class PasswordSetFinishRunnable implements Runnable {
    private final SetLockerPWActivity activity;

    PasswordSetFinishRunnable(SetLockerPWActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showDialog(activity.getString(R.string.reset_locker_succ))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        activity.finish();
                    }
                });
    }
}
