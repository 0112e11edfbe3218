package cn.lorbevio.locker.locker;

/**
 * Test mode: unlocks again until the set number of rounds is done.
 */
class RefreshRunnable implements Runnable {
    private final UnlockActivity activity;

    RefreshRunnable(UnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.paused || activity.isFinishing()) {
            return;
        }
        if (++activity.pendingCount < activity.retryLimit) {
            activity.startUnlock();
        } else {
            activity.pendingCount = 0;
        }
    }
}
