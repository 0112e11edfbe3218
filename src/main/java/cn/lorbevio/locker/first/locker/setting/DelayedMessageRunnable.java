/*
 * Holds an activity and a message fixed at construction and passes the message to showDialog when
 * the runnable is run.
 */
package cn.lorbevio.locker.first.locker.setting;

/**
 * Shows a message dialog on the main thread.
 */
class DelayedMessageRunnable implements Runnable {
    private final LockerSetPasswordActivity activity;
    private final String message;

    DelayedMessageRunnable(LockerSetPasswordActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        activity.showDialog(message);
    }
}
