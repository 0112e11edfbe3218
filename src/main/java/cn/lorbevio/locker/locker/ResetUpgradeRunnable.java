package cn.lorbevio.locker.locker;

/**
 * Back to the start: empty ring, the start button works again.
 */
class ResetUpgradeRunnable implements Runnable {
    private final UpgradeFirmwareActivity activity;

    ResetUpgradeRunnable(UpgradeFirmwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.dismissProgressDialog();
        activity.progressRatio = 0.05f;
        activity.progressBar.reset();
        activity.startUpgradeButton.setEnabled(true);
    }
}
