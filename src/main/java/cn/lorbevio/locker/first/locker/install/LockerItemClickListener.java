/*
 * Handles a tap on a scanned lock. It checks the network and skips locks that are gone or already
 * installed, then stops the scan and installs on a worker thread behind a progress dialog.
 */
package cn.lorbevio.locker.first.locker.install;

import android.view.View;
import android.widget.AdapterView;

import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.locker.manager.LockerManager;

/**
 * A tapped lock that is not installed yet is installed over BLE; the scan stops first.
 */
class LockerItemClickListener implements AdapterView.OnItemClickListener {
    private final InstallLockerActivity activity;

    LockerItemClickListener(InstallLockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            activity.showDialog(activity.getString(R.string.key_detail_name_error_network_exception));
            return;
        }
        final BleDevice lock = activity.lockerAdapter.getLockerAt(position);
        // A lock with no status entry counts as not installed, the same as an explicit false;
        // Boolean.TRUE.equals also guards against null.
        if (lock == null || Boolean.TRUE.equals(activity.installedStatus.get(lock.getLockNo()))) {
            return;
        }
        activity.stopScan();
        activity.setSwipeBackEnable(false);
        activity.showProgressDialogIntederminate(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The install runs on this background thread and reports back through
                // scanCallback; the dialog closes once the call returns.
                LockerManager.installLocker(lock.getLockerType(), activity.bleService, lock, activity.scanCallback);
                activity.dismissProgressDialog();
            }
        }).start();
    }
}
