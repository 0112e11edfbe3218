/*
 * Closes the progress dialog and then shows the given text in a dialog, so both UI calls run
 * together once posted to the main thread.
 */
package cn.lorbevio.locker.locker;

/**
 * Shows an error dialog on the main thread.
 */
class ErrorHintRunnable implements Runnable {
    private final UpgradeFirmwareActivity activity;
    private final String message;

    ErrorHintRunnable(UpgradeFirmwareActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        activity.dismissProgressDialog();
        activity.showDialog(message);
    }
}
