/*
 * Relabels the scan button as a stop action and the status line as scanning when a scan begins.
 */
package cn.lorbevio.locker.first.locker.install;

import cn.lorbevio.locker.R;

class ScanStartedTask implements Runnable {
    private final InstallLockerActivity activity;

    ScanStartedTask(InstallLockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.scanButton.setText(R.string.stop_scan_locker);
        activity.scanText.setText(R.string.scanning_locker);
    }
}
