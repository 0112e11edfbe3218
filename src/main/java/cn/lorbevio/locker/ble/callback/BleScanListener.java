/*
 * Receives the stages of a BLE scan: start, each found device with the app's own BleDevice model,
 * the full list, connection and scan errors.
 */
package cn.lorbevio.locker.ble.callback;


import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.List;

public interface BleScanListener {

    void onScanStarted();

    void onDeviceFound(BleDevice bleDevice, cn.lorbevio.locker.ble.BleDevice lockDevice);

    void onDevicesScanned(List<BleDevice> bleDevices);

    void onDeviceConnected(BleDevice bleDevice, cn.lorbevio.locker.ble.BleDevice lockDevice);

    void onScanError(BleException exception);

}
