package cn.lorbevio.locker.first.locker.install;

/**
 * Drives the progress ring one step per interval; at the end of the ring the scan stops.
 */
class ScanThread extends Thread {
    private final InstallLockerActivity activity;
    private volatile boolean cancelled = false;

    ScanThread(InstallLockerActivity activity) {
        this.activity = activity;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        activity.progressBar.reset();
        int progress = 0;
        while (!cancelled) {
            progress++;
            activity.updateProgress(progress);
            if (progress == activity.maxProgress) {
                activity.stopScan();
                break;
            }
            try {
                Thread.sleep(activity.progressStep);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
