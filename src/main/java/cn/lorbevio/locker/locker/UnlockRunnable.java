package cn.lorbevio.locker.locker;

/**
 * Runs the unlock (command from the server, BLE) off the main thread.
 */
class UnlockRunnable implements Runnable {
    private final UnlockActivity activity;

    UnlockRunnable(UnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.doUnlock();
    }
}
