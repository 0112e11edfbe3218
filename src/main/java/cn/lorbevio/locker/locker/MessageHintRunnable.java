/*
 * Hides the progress dialog and then shows the message it was built with; it is meant to be posted
 * to the main thread.
 */
package cn.lorbevio.locker.locker;

/**
 * Shows a message dialog on the main thread.
 */
class MessageHintRunnable implements Runnable {
    private final UpgradeFirmwareActivity activity;
    private final String message;

    MessageHintRunnable(UpgradeFirmwareActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        activity.dismissProgressDialog();
        activity.showDialog(message);
    }
}
