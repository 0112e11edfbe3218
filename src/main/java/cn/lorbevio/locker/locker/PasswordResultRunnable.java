/*
 * Shows the given text in a dialog; unlike the upgrade screen's hint runnables, it does not
 * dismiss a progress dialog.
 */
package cn.lorbevio.locker.locker;

/**
 * Shows a message dialog on the main thread.
 */
class PasswordResultRunnable implements Runnable {
    private final SetCustomizePWActivity activity;
    private final String message;

    PasswordResultRunnable(SetCustomizePWActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        activity.showDialog(message);
    }
}
