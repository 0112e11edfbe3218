// Stand-in for FastBle (com.clj.fastble, the app's fork): scan, connect, notify, write and MTU over
// android.bluetooth, the members the app calls.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.clj.fastble.bluetooth.BleBluetooth;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleScanPresenterImp;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.OtherException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BleManager {

    private static BleManager instance;

    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    private int writePacketSize = 20;
    private final Map<String, BleDevice> scannedDevices = new LinkedHashMap<>();
    private final Map<String, BleBluetooth> connections = new LinkedHashMap<>();
    private BleScanCallback scanCallback;
    private ScanCallback platformScanCallback;
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application application) {
        context = application;
    }

    private BluetoothAdapter getBluetoothAdapter() {
        if (context == null) {
            return BluetoothAdapter.getDefaultAdapter();
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRuleConfig = config;
    }

    public void setWritePacketSize(int size) {
        writePacketSize = size;
    }

    public int getWritePacketSize() {
        return writePacketSize;
    }

    public boolean isScanning() {
        return scanCallback != null;
    }

    /** Scans for the configured time; pass on every advert, then the devices seen. */
    public void scan(final BleScanCallback callback) {
        if (!isBlueEnable()) {
            callback.onScanStarted(BleScanPresenterImp.ScanResultType.Start_fail_ble_not_enable);
            return;
        }
        if (scanCallback != null) {
            callback.onScanStarted(BleScanPresenterImp.ScanResultType.Start_fail_already_Scaning);
            return;
        }
        scanCallback = callback;
        final List<BleDevice> found = new ArrayList<>();
        platformScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scanCallback != callback) {
                            return;
                        }
                        byte[] record = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
                        BleDevice bleDevice = new BleDevice(result.getDevice(), result.getRssi(), record, result.getTimestampNanos());
                        boolean isNew = !containsMac(found, bleDevice.getMac());
                        scannedDevices.put(bleDevice.getMac(), bleDevice);
                        callback.onLeScan(bleDevice);
                        if (isNew) {
                            found.add(bleDevice);
                            callback.onScanning(bleDevice);
                        }
                    }
                });
            }
        };
        callback.onScanStarted(BleScanPresenterImp.ScanResultType.Start_Success);
        scanFound = found;
        BluetoothLeScanner scanner = getBluetoothAdapter().getBluetoothLeScanner();
        scanner.startScan(platformScanCallback);
        if (scanRuleConfig.getScanTimeOut() > 0) {
            handler.postDelayed(scanTimeout, scanRuleConfig.getScanTimeOut());
        }
    }

    private List<BleDevice> scanFound = new ArrayList<>();

    private static boolean containsMac(List<BleDevice> devices, String mac) {
        for (BleDevice device : devices) {
            if (device.getMac().equals(mac)) {
                return true;
            }
        }
        return false;
    }

    public void cancelScan() {
        handler.removeCallbacks(scanTimeout);
        BleScanCallback callback = scanCallback;
        if (callback == null) {
            return;
        }
        scanCallback = null;
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(platformScanCallback);
        }
        callback.onScanFinished(new ArrayList<>(scanFound));
    }

    /** A device seen in a scan, or else the adapter's device of that address. */
    public BleDevice getBleDevice(String mac) {
        BleDevice device = scannedDevices.get(mac);
        if (device == null) {
            BluetoothDevice remote = getBluetoothAdapter().getRemoteDevice(mac);
            device = new BleDevice(remote, 0, null, SystemClock.elapsedRealtimeNanos());
        }
        return device;
    }

    public BleBluetooth connect(String mac, BleGattCallback callback) {
        return connect(getBleDevice(mac), callback);
    }

    /**
     * This stub always connects with autoConnect false and ignores the scan rule's autoConnect,
     * which FastBle passes on to connectGatt. It also does not check for a null device here,
     * whereas FastBle reports onConnectFail with a not-found error.
     */
    public BleBluetooth connect(BleDevice bleDevice, BleGattCallback callback) {
        if (!isBlueEnable()) {
            callback.onConnectFail(bleDevice, new OtherException("Bluetooth not enable!"));
            return null;
        }
        BleBluetooth bleBluetooth = new BleBluetooth(bleDevice);
        bleBluetooth.connect(context, callback);
        return bleBluetooth;
    }

    public boolean isConnected(String mac) {
        BleBluetooth bleBluetooth = connections.get(mac);
        return bleBluetooth != null && bleBluetooth.isConnected();
    }

    /**
     * The answer comes from this stub's own map of links that finished service discovery, not from
     * BluetoothManager's GATT connection state as it does in FastBle.
     */
    public boolean isConnected(BleDevice bleDevice) {
        return bleDevice != null && isConnected(bleDevice.getMac());
    }

    public BleBluetooth getBleBluetooth(BleDevice bleDevice) {
        return bleDevice == null ? null : connections.get(bleDevice.getMac());
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (BleBluetooth bleBluetooth : connections.values()) {
            devices.add(bleBluetooth.getDevice());
        }
        return devices;
    }

    public List<BleDevice> getConnectedDevices() {
        return getAllConnectedDevice();
    }

    public void disconnect(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        if (bleBluetooth != null) {
            bleBluetooth.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (BleBluetooth bleBluetooth : new ArrayList<>(connections.values())) {
            bleBluetooth.disconnect();
        }
    }

    /**
     * The mtu gets no range check here, whereas FastBle fails the request through onSetMTUFailure
     * when it is above 512 or below 23.
     */
    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        if (bleBluetooth == null) {
            callback.onSetMTUFailure(new OtherException("This device not connect!"));
            return;
        }
        bleBluetooth.setMtu(mtu, callback);
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        if (bleBluetooth == null) {
            callback.onNotifyFailure(new OtherException("This device not connect!"));
            return;
        }
        bleBluetooth.enableNotify(serviceUuid, characteristicUuid, callback);
    }

    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        if (data == null || data.length == 0) {
            callback.onWriteFailure(new OtherException("data is Null!"));
        } else if (bleBluetooth == null) {
            callback.onWriteFailure(new OtherException("This device not connect!"));
        } else {
            bleBluetooth.write(serviceUuid, characteristicUuid, data, writePacketSize, callback);
        }
    }

    public void addBleBluetooth(BleBluetooth bleBluetooth) {
        connections.put(bleBluetooth.getDevice().getMac(), bleBluetooth);
    }

    public void removeBleBluetooth(BleBluetooth bleBluetooth) {
        if (connections.get(bleBluetooth.getDevice().getMac()) == bleBluetooth) {
            connections.remove(bleBluetooth.getDevice().getMac());
        }
    }
}
