/*
 * Matches scan results to the activity's lockerNo, ignoring case. On a match, it copies the
 * hardware version, firmware version and lock type onto the activity and signals its syncWaiter
 * with true.
 */
package cn.lorbevio.locker.locker;

import android.bluetooth.BluetoothDevice;

import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.ble.callback.BleScanCallback;

/**
 * Reads this lock's type and hardware and firmware versions from its advertisement.
 */
class LockerScanCallback implements BleScanCallback {
    private final UpgradeFirmwareActivity activity;

    LockerScanCallback(UpgradeFirmwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, BleDevice lockDevice) {
        if (lockDevice != null && activity.lockerNo != null && activity.lockerNo.equalsIgnoreCase(lockDevice.getLockNo())) {
            activity.hardwareVersion = lockDevice.getHwVersion();
            activity.currentVersion = lockDevice.getSwVersion();
            activity.lockType = lockDevice.getLockerType();
            // The fields are written before signal, so the waiting thread sees them when it wakes;
            // each later advertisement from the same lock signals again.
            activity.syncWaiter.signal(true);
        }
    }
}
