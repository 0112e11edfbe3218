/*
 * Click handler that ignores clicks while upgrading or before the BLE service is bound. Otherwise
 * it disables the button, clears cancelled, shows a progress dialog and runs checkLockerVersion on
 * a new thread.
 */
package cn.lorbevio.locker.locker;

import android.view.View;

/**
 * Finds the lock and its firmware version, then asks the server for a newer one.
 */
class StartUpgradeClickListener implements View.OnClickListener {
    private final UpgradeFirmwareActivity activity;

    StartUpgradeClickListener(UpgradeFirmwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.upgrading || activity.bleService == null) {
            return;
        }
        activity.startUpgradeButton.setEnabled(false);
        activity.cancelled = false;
        activity.showProgressDialogIntederminate(false);
        // checkLockerVersion runs on its own thread, so its work stays off the main thread that
        // delivered the click.
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.checkLockerVersion();
            }
        }).start();
    }
}
