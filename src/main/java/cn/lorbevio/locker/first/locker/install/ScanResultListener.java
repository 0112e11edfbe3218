package cn.lorbevio.locker.first.locker.install;

import android.bluetooth.BluetoothDevice;

import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.ble.callback.BleScanCallback;

/**
 * Queues each lock seen for the first time for the installed-status query; type 160 devices are
 * left out.
 */
class ScanResultListener implements BleScanCallback {
    private final InstallLockerActivity activity;

    ScanResultListener(InstallLockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, final BleDevice bleDevice) {
        if (bleDevice == null || !activity.shownIds.add(bleDevice.getLockNoInt())) {
            return;
        }
        // The lists and the adapter are touched on the main thread.
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bleDevice.getLockerType() == 160) {
                    return;
                }
                activity.lockerKeys.put(bleDevice.getLockNo(), bleDevice);
                activity.pendingLockNos.add(bleDevice.getLockNo());
                activity.lockerAdapter.notifyDataSetChanged();
            }
        });
    }
}
