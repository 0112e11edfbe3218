/*
 * Shows a message dialog when run, unless the unlock screen is already finishing, so no dialog
 * opens on a screen that is closing.
 */
package cn.lorbevio.locker.locker;

/**
 * Shows a message dialog on the main thread.
 */
class DelayedMessageRunnable implements Runnable {
    private final UnlockActivity activity;
    private final String message;

    DelayedMessageRunnable(UnlockActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            activity.showDialog(message);
        }
    }
}
