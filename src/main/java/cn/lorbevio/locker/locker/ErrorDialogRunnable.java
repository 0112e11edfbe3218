/*
 * Shows an error dialog on the firmware update screen and finishes the screen once the dialog is
 * dismissed.
 */
package cn.lorbevio.locker.locker;

import android.content.DialogInterface;

/**
 * Shows an error that ends the screen (no lock, no key).
 */
class ErrorDialogRunnable implements Runnable {
    private final UpgradeFirmwareActivity activity;
    private final String message;

    ErrorDialogRunnable(UpgradeFirmwareActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        // The progress dialog closes first so it does not cover the error.
        activity.dismissProgressDialog();
        // finish waits for the dialog to be dismissed, so the error can be read before the screen
        // closes.
        activity.showDialog(message).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.finish();
            }
        });
    }
}
