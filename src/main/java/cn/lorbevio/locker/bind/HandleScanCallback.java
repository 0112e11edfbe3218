package cn.lorbevio.locker.bind;

import android.bluetooth.BluetoothDevice;

import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.ble.callback.BleScanCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;

/**
 * The first lock heard ends the scan and becomes the lock to bind, and the one the commands go to.
 */
class HandleScanCallback implements BleScanCallback {

    private final AddLockerHandleActivity activity;

    HandleScanCallback(AddLockerHandleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, BleDevice bleDevice) {
        if (bleDevice == null || !activity.scannedAddresses.add(device.getAddress())) {
            return;
        }
        activity.scannedLockers.add(bleDevice);
        if (activity.locker == null) {
            activity.locker = bleDevice;
            // the commands that follow are addressed to this lock
            BleCmd.setLockerNo(bleDevice.getLockNo());
            activity.removeDelayed(activity.scanTimeoutTask);
            activity.stopScanning();
        }
    }
}
