/*
 * Lazily created singleton that finds a lock by scanning and then sends one command to it.
 * startScan stores the request, and BleManager scans for up to 10000 ms using the filter set
 * earlier through setScanFilter. The first match triggers onLeScan and sendCommandTo on that
 * device's MAC, then the scan stops. The callback field is cleared after the first outcome, so
 * each request ends in either one send or one onFailure.
 */
package cn.lorbevio.locker.ble.session;

import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.ble.callback.BleScanListener;
import cn.lorbevio.locker.scan.RecordParser;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.utils.log.Logger;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.exception.OtherException;
import com.clj.fastble.exception.TimeoutException;

import java.util.List;

public class BleScanManager implements BleScanListener {
    private final static String TAG = Logger.appTag;
    private static BleScanManager instance;
    private RecordParser scanFilter;
    private BleCommandCallback callback;
    private BleCommand request;

    private BleScanManager() {
    }

    public static BleScanManager getInstance() {
        if (instance == null) {
            synchronized (BleScanManager.class) {
                instance = new BleScanManager();
            }

        }
        return instance;
    }

    /**
     * Runs for every matched device, even after the request is served. It copies the MAC and
     * versions onto the stored lock with that number and saves it; unknown lock numbers are
     * ignored.
     */
    private void updateLockInfo(cn.lorbevio.locker.ble.BleDevice bleLockDevice) {
        Lock lock = LockManager.getLockByNo(bleLockDevice.getLockNo());
        if (lock != null) {
            lock.setMac(bleLockDevice.getMac());
            lock.setSwVersion(bleLockDevice.getSwVersion());
            lock.setHwVersion(bleLockDevice.getHwVersion());
            LockManager.saveLock(lock);
        }

    }

    /**
     * A request without a callback is dropped without scanning; a missing filter is reported as
     * OtherError with name "-1".
     */
    public void startScan(BleCommand request) {
        Logger.debug(TAG, "execute");
        this.request = request;
        callback = request.getCallback();
        if (callback == null) {
            return;
        }
        if (this.scanFilter == null) {
            Logger.reportError("scan filter is null!!");
            callback.onFailure(ErrorType.OtherError, new OtherException("scan filter is null!!"), "-1");
            callback = null;
            return;
        }
        BleManager.startScan(10000, scanFilter, this);
    }

    @Override
    public void onScanStarted() {

    }

    @Override
    public void onDeviceFound(BleDevice bleDevice, cn.lorbevio.locker.ble.BleDevice bleLockDeivce) {
        Logger.reportInfo("onLeScan bleDevice = " + bleDevice);
        updateLockInfo(bleLockDeivce);
        if (callback == null) {
            return;
        }
        callback.onLeScan(bleDevice, bleLockDeivce);
        // The stored request's type, timeout, data and callback go to the found MAC. callback is
        // cleared right after, so later matches in the same scan only update lock info.
        BleManager.sendCommandTo(bleDevice.getMac(), request.getType(), request.getTimeout(), request.getData(), request.getCallback());
        callback = null;
        BleManager.stopScan();

    }

    @Override
    public void onScanError(BleException exception) {
        if (callback != null) {
            callback.onFailure(ErrorType.ScanError, exception, "-1");
            callback = null;
        }
        scanFilter = null;
    }

    @Override
    public void onDeviceConnected(BleDevice bleDevice, cn.lorbevio.locker.ble.BleDevice bleLockDeivce) {

    }

    @Override
    public void onDevicesScanned(List<BleDevice> scanResultList) {
        Logger.reportInfo("onScanFinished");
        if (callback != null) {
            callback.onFailure(ErrorType.ScanError, new TimeoutException(), "-1");
            callback = null;
        }
        scanFilter = null;
    }

    public void setScanFilter(RecordParser scanFilter) {
        this.scanFilter = scanFilter;
    }
}
