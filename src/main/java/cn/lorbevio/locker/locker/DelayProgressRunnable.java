package cn.lorbevio.locker.locker;

/**
 * After the last packet the lock installs the firmware; its version is checked a moment later.
 */
class DelayProgressRunnable implements Runnable {
    private final UpgradeFirmwareActivity activity;
    private final int millis;

    DelayProgressRunnable(UpgradeFirmwareActivity activity, int millis) {
        this.activity = activity;
        this.millis = millis;
    }

    @Override
    public void run() {
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.checkUpgradeResult();
            }
        }, millis);
    }
}
