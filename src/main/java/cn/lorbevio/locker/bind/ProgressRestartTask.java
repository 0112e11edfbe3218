/*
 * Clears the chosen lock and then scans again; the null must come first, because
 * ProgressScanCallback only takes a lock while none is held.
 */
package cn.lorbevio.locker.bind;

/**
 * Scans for the lock again.
 */
class ProgressRestartTask implements Runnable {

    private final AddLockerProgressActivity activity;

    ProgressRestartTask(AddLockerProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.locker = null;
        activity.startScan();
    }
}
