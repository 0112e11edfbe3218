/*
 * Relabels the scan button as a restart action and sets the status line's text once a scan has
 * ended.
 */
package cn.lorbevio.locker.first.locker.install;

import cn.lorbevio.locker.R;

class ScanStoppedTask implements Runnable {
    private final InstallLockerActivity activity;

    ScanStoppedTask(InstallLockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.scanButton.setText(R.string.restart_scan_locker);
        activity.scanText.setText(R.string.stop_scan_locker);
    }
}
