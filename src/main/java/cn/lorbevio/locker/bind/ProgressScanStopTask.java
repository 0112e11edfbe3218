package cn.lorbevio.locker.bind;

/**
 * After the scan: connect to the lock found and ask it for its key, off the main thread.
 */
class ProgressScanStopTask implements Runnable {

    private final AddLockerProgressActivity activity;

    ProgressScanStopTask(AddLockerProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.locker == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.connectAndSetup(activity.locker);
            }
        }).start();
    }
}
