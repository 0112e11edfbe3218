/*
 * Shows the set-password success string and finishes the activity only when the dialog is
 * dismissed, so the user sees the result before the screen closes.
 */
package cn.lorbevio.locker.locker;

import android.content.DialogInterface;

import cn.lorbevio.locker.R;

/**
 * The password is set: the dialog tells so and closes the screen.
 */
class PasswordFinishRunnable implements Runnable {
    private final SetCustomizePWActivity activity;

    PasswordFinishRunnable(SetCustomizePWActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showDialog(activity.getString(R.string.set_customize_password_succ))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        activity.finish();
                    }
                });
    }
}
