package cn.lorbevio.locker.bind;

/**
 * Sends the key and the time to the lock, off the main thread.
 */
class BleWorkRunnable implements Runnable {

    private final AddLockerSetNameActivity activity;

    BleWorkRunnable(AddLockerSetNameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.sendLockSettings();
    }
}
