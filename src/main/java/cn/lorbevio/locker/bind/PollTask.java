/*
 * Runnable that clears the chosen lock and then scans again, so the new scan can pick a lock
 * afresh.
 */
package cn.lorbevio.locker.bind;

/**
 * Scans for the lock again.
 */
class PollTask implements Runnable {

    private final AddLockerProgressActivity activity;

    PollTask(AddLockerProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.locker = null;
        activity.startScan();
    }
}
