package cn.lorbevio.locker.first.locker.install;

/**
 * The scan button works again a moment after the first scan started.
 */
class DelayedInitTask implements Runnable {
    private final InstallLockerActivity activity;

    DelayedInitTask(InstallLockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.scanButton.setClickable(true);
    }
}
