package cn.lorbevio.locker.first.locker.install;

/**
 * Shows the scan progress in percent, e.g. step 180 of 360 as "50".
 */
class ProgressUpdateTask implements Runnable {
    private final InstallLockerActivity activity;
    private final int progress;

    ProgressUpdateTask(InstallLockerActivity activity, int progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run() {
        activity.percentText.setText((progress * 100 / activity.maxProgress) + "");
    }
}
