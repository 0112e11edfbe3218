/*
 * Runnable that writes a message into the upgrade screen's hint view. It does nothing while
 * progressHintView is null, so it can be posted before that view is set.
 */
package cn.lorbevio.locker.locker;

/**
 * Shows the current step under the progress ring.
 */
class StatusHintRunnable implements Runnable {
    private final UpgradeFirmwareActivity activity;
    private final String message;

    StatusHintRunnable(UpgradeFirmwareActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        if (activity.progressHintView != null) {
            activity.progressHintView.setText(message);
        }
    }
}
