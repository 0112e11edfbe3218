package cn.lorbevio.locker.locker;

/**
 * Tries to connect to the lock again after a failed attempt, off the main thread.
 */
class ConnectTimeoutTask implements Runnable {
    private final UnlockActivity activity;

    ConnectTimeoutTask(UnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.paused || activity.isFinishing() || activity.bleService == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.connectLocker();
            }
        }).start();
    }
}
