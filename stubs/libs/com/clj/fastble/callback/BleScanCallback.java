// Stand-in for FastBle (com.clj.fastble, the app's fork): scan events. onScanning fires once per
// new device, onLeScan for every advert, onScanFinished with every device seen when the scan ends.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback implements BleScanPresenterImp {

    public abstract void onScanStarted(ScanResultType type);

    public abstract void onScanning(BleDevice bleDevice);

    public void onLeScan(BleDevice bleDevice) {
    }

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
