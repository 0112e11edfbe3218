/*
 * Toggles the scan from a single button: the activity's scanning flag decides whether a tap stops
 * the running scan or starts a new one.
 */
package cn.lorbevio.locker.first.locker.install;

import android.view.View;

/**
 * Stops a running scan, or starts a new one.
 */
class ScanButtonClickListener implements View.OnClickListener {
    private final InstallLockerActivity activity;

    ScanButtonClickListener(InstallLockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.scanning) {
            activity.stopScan();
        } else {
            activity.startScan();
        }
    }
}
