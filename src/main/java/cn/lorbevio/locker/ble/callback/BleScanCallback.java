package cn.lorbevio.locker.ble.callback;

import android.bluetooth.BluetoothDevice;

import cn.lorbevio.locker.ble.BleDevice;

/**
 * A lock found by a G1 scan: the radio device, its signal and the lock its advert describes.
 */
public interface BleScanCallback {

    void onLeScan(BluetoothDevice device, int rssi, BleDevice bleDevice);
}
