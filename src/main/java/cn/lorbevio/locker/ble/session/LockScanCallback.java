/*
 * Turns fastble scan callbacks into BleScanListener events for lock devices. Each scanned device
 * is run through the RecordParser, and a lock device is built only when isMatch reports true. The
 * lock device takes the parsed lock number, versions and type: onScanning passes it to
 * onDeviceFound, and onLeScan passes it to onDeviceConnected. Start results map to onScanStarted
 * or a typed onScanError, and the finished list goes to onDevicesScanned. The listener is used
 * without null checks outside startScan, so it must be set.
 */
package cn.lorbevio.locker.ble.session;

import cn.lorbevio.locker.ble.exception.BleNotEnableException;
import cn.lorbevio.locker.ble.exception.ScaningException;
import cn.lorbevio.locker.ble.callback.BleScanListener;
import cn.lorbevio.locker.scan.LockScanParser;
import cn.lorbevio.locker.scan.RecordParser;
import cn.lorbevio.locker.utils.log.Logger;

import com.clj.fastble.callback.BleScanPresenterImp;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.exception.OtherException;

import java.util.List;

import com.clj.fastble.BleManager;
import com.clj.fastble.scan.BleScanRuleConfig;

/**
 * Adapts scan events to BleScanListener, building a cn.lorbevio.locker.ble.BleDevice with lock number and versions
 * for each device the filter matches.
 */
public class LockScanCallback extends BleScanCallback {

    private RecordParser<LockScanParser.ScanResult2> filter;
    private BleScanListener callback;
    private final static String TAG = Logger.appTag;

    /**
     * Installs the scan rule, auto-connect off with timeout time, on the shared BleManager instance
     * before any scan is started.
     */
    public LockScanCallback(long time, RecordParser scanFilter, BleScanListener scanCallback) {
        BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder();
        builder.setAutoConnect(false);
        builder.setScanTimeout(time);
        BleScanRuleConfig config = builder.build();
        BleManager.getInstance().initScanRule(config);
        this.filter = scanFilter;
        callback = scanCallback;
    }

    /**
     * Does nothing without a listener. Otherwise it starts a scan on the shared fastble instance
     * with the rule installed in the constructor, and this object receives the events.
     */
    public void startScan() {
        Logger.debug(TAG, "execute");
        if (callback == null) {
            return;
        }
        BleManager.getInstance().scan(this);
    }

    @Override
    public void onScanning(BleDevice bleDevice) {
        // parse runs on every device, and isMatch takes no argument, so it is checked straight
        // after to decide whether this result applies.
        LockScanParser.ScanResult2 scanResult = filter.parse(bleDevice);
        if (filter.isMatch()) {
            Logger.reportInfo(String.format("onScanning: %s rsi=%s no=%s sw=%s hw=%s", bleDevice.getDevice().getAddress(), bleDevice.getRssi(), scanResult.lockNo, scanResult.swVersion, scanResult.hwVersion));
            // The lock device keeps the platform device and RSSI plus the parsed lock number;
            // versions and type are set afterwards.
            cn.lorbevio.locker.ble.BleDevice bleLockDeivce = new cn.lorbevio.locker.ble.BleDevice(bleDevice.getDevice(), bleDevice.getRssi(), scanResult.lockNo);
            bleLockDeivce.setHwVersion(scanResult.hwVersion);
            bleLockDeivce.setSwVersion(scanResult.swVersion);
            bleLockDeivce.setLockerType(scanResult.type);
            callback.onDeviceFound(bleDevice, bleLockDeivce);

        }
    }

    @Override
    public void onScanStarted(BleScanPresenterImp.ScanResultType type) {
        Logger.debug(TAG, "onScanStarted type = " + type);
        switch (type) {
            case Start_Success:
                callback.onScanStarted();
                break;
            case Start_fail_ble_not_enable:
                callback.onScanError(new BleNotEnableException());
                break;
            case Start_fail_already_Scaning:
                callback.onScanError(new ScaningException());
                break;
            default:
                callback.onScanError(new OtherException("Unknow exception!"));
                break;
        }
    }

    @Override
    public void onLeScan(BleDevice bleDevice) {
        // Same parse and build as for onDeviceFound, but the match goes to onDeviceConnected,
        // after super.onLeScan runs.
        super.onLeScan(bleDevice);
        LockScanParser.ScanResult2 scanResult = filter.parse(bleDevice);
        if (filter.isMatch()) {
            Logger.debug(TAG, "onLeScan name = " + bleDevice.getName() + " mac = " + bleDevice.getMac());
            cn.lorbevio.locker.ble.BleDevice bleLockDeivce = new cn.lorbevio.locker.ble.BleDevice(bleDevice.getDevice(), bleDevice.getRssi(), scanResult.lockNo);
            bleLockDeivce.setHwVersion(scanResult.hwVersion);
            bleLockDeivce.setSwVersion(scanResult.swVersion);
            bleLockDeivce.setLockerType(scanResult.type);
            callback.onDeviceConnected(bleDevice, bleLockDeivce);
        }
    }

    // 此扫描流程已经结束
    @Override
    public void onScanFinished(List<BleDevice> scanResultList) {
        // The whole fastble result list is passed on, matched or not; filtering applies only to
        // the per-device callbacks.
        Logger.debug(TAG, "onScanFinished scanResultList size = " + scanResultList.size());
        callback.onDevicesScanned(scanResultList);
    }
}
