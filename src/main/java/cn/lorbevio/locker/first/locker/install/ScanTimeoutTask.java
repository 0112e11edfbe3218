package cn.lorbevio.locker.first.locker.install;

/**
 * Asks the server which scanned locks are installed, off the main thread, and again every 3 s
 * while scanning or while lock numbers wait.
 */
class ScanTimeoutTask implements Runnable {
    private final InstallLockerActivity activity;

    ScanTimeoutTask(InstallLockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.queryInstallStatus();
            }
        }).start();
        if (activity.scanning || activity.pendingLockNos.size() > 0) {
            activity.removeDelayed(this);
            activity.postDelayed(this, 3000);
        }
    }
}
