/*
 * Forgets the lock picked so far and restarts the scan, so that the next lock heard can become the
 * one to bind.
 */
package cn.lorbevio.locker.bind;

/**
 * Scans for the lock again.
 */
class ProgressRetryTask implements Runnable {

    private final AddLockerProgressActivity activity;

    ProgressRetryTask(AddLockerProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.locker = null;
        activity.startScan();
    }
}
