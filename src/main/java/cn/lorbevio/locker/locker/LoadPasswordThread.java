package cn.lorbevio.locker.locker;

/**
 * Asks the server for the lock's current password, off the main thread.
 */
class LoadPasswordThread implements Runnable {
    private final SetCustomizePWActivity activity;

    LoadPasswordThread(SetCustomizePWActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.fetchPasswordStatus();
    }
}
