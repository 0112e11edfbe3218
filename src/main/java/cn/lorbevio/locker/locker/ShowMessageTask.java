/*
 * Runnable holding a message fixed at construction. When run, it passes the message to the
 * firmware update screen's showDialog, so a worker can queue it.
 */
package cn.lorbevio.locker.locker;

/**
 * Shows a message dialog on the main thread.
 */
class ShowMessageTask implements Runnable {
    private final LockerFirmwareUpdateActivity activity;
    private final String message;

    ShowMessageTask(LockerFirmwareUpdateActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        activity.showDialog(message);
    }
}
