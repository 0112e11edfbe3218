/*
 * Records each lock advert heard during the binding scan and takes the first one as the lock to
 * bind. Choosing it cancels the pending scan timeout and stops scanning, so the scan-stop step can
 * go on with that lock.
 */
package cn.lorbevio.locker.bind;

import android.bluetooth.BluetoothDevice;

import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.ble.callback.BleScanCallback;

/**
 * The first lock heard ends the scan.
 */
class ProgressScanCallback implements BleScanCallback {

    private final AddLockerProgressActivity activity;

    ProgressScanCallback(AddLockerProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, BleDevice bleDevice) {
        // Adverts with no lock data are dropped, and so is any address whose add into
        // scannedAddresses returns false.
        if (bleDevice == null || !activity.scannedAddresses.add(device.getAddress())) {
            return;
        }
        activity.scannedLockers.add(bleDevice);
        // Only the first lock becomes the target; later ones are still collected in
        // scannedLockers.
        if (activity.locker == null) {
            activity.locker = bleDevice;
            activity.removeDelayed(activity.scanTimeoutTask);
            activity.stopScanning();
        }
    }
}
