/*
 * Routes commands to locks and wraps the scanning, connection, permission and settings calls the
 * app needs around the FastBle library's singleton. A send to a known, connected address goes
 * straight to that address's BlePresenter, which is kept in a static map and created on first use.
 * Otherwise a scan filtered by the lock number is started, and the command rides along with it.
 * The release and cancel calls destroy presenters and drop links, and several public methods are
 * plain aliases that delegate to one implementation.
 */
package cn.lorbevio.locker.bluetooth;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.ble.callback.BleScanListener;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.command.GoBleCmdType;
import cn.lorbevio.locker.ble.contants.BleUuids;
import cn.lorbevio.locker.ble.session.BleCommand;
import cn.lorbevio.locker.ble.session.BlePresenter;
import cn.lorbevio.locker.ble.session.BleScanManager;
import cn.lorbevio.locker.ble.session.LockScanCallback;
import cn.lorbevio.locker.scan.LockScanParser;
import cn.lorbevio.locker.scan.NameMatchParser;
import cn.lorbevio.locker.scan.RecordParser;
import cn.lorbevio.locker.utils.ToastUtils2;

import com.blankj.utilcode.util.PermissionUtils;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The G2 entry to the locks: a command for a lock goes to the one BlePresenter of its address,
 * which connects, runs the key exchange and waits for the reply. A lock whose link is not up is
 * first found by a scan for its number.
 */
public class BleManager {

    /** How long an idle link stays up after the last reply. */
    private static final long REQUEST_TIMEOUT = 20 * 1000;

    /**
     * One presenter per address, created lazily by sendCommandTo and removed only by release and
     * cancelAll; it is static, so it lives for the whole process.
     */
    private static final Map<String, BlePresenter> presenters = new HashMap<>();
    /**
     * Holds the latest scan started through startScan; each call replaces it.
     */
    private static LockScanCallback scanCallback;

    /**
     * Each call fetches the library singleton and calls init with the application context when one
     * is available, so any entry point works without a separate setup call.
     */
    private static com.clj.fastble.BleManager client() {
        com.clj.fastble.BleManager client = com.clj.fastble.BleManager.getInstance();
        Context context = AppContext.getAppContext();
        if (context != null) {
            client.init((Application) context.getApplicationContext());
        }
        return client;
    }

    public static void sendCommand(Lock lock, GoBleCmdType type, BleCommandCallback callback) {
        // The lock number is set on BleCmd before getData builds the body, the same order all
        // three by-type senders keep.
        BleCmd.setLockerNo(lock.getLockNo());
        sendData(lock, type.getData(), callback);
    }

    /** Sends a command body, the app's or the server's (command_val), to the lock. */
    public static void sendData(Lock lock, byte[] data, BleCommandCallback callback) {
        // Unlike the by-type senders, this does not set BleCmd's lock number, because the body is
        // already built.
        sendCmdTo(lock.getMac(), lock.getLockType(), lock.getLockNo(), data, callback);
    }

    public static void sendCmdByMac(String mac, int lockType, String lockNo, GoBleCmdType type, BleCommandCallback callback) {
        BleCmd.setLockerNo(lockNo);
        sendCmdTo(mac, lockType, lockNo, type.getData(), callback);
    }

    public static void sendCmdByLockNo(String lockNo, int lockType, GoBleCmdType type, BleCommandCallback callback) {
        BleCmd.setLockerNo(lockNo);
        sendCmdTo(null, lockType, lockNo, type.getData(), callback);
    }

    private static void sendCmdTo(String mac, int lockType, String lockNo, byte[] data, BleCommandCallback callback) {
        // A null or disconnected address falls through to a scan; for example, sendCmdByLockNo
        // always passes null, so it always scans.
        if (mac != null && client().isConnected(mac)) {
            sendCommandTo(mac, lockType, REQUEST_TIMEOUT, data, callback);
            return;
        }
        // The filter is set before the scan starts, and both the filter and the BleCommand use the
        // lock number instead of the address.
        BleScanManager.getInstance().setScanFilter(new NameMatchParser(lockNo));
        BleScanManager.getInstance().startScan(new BleCommand(lockNo, lockType, REQUEST_TIMEOUT, data, callback));
    }

    /** Queues the command on the presenter of that address. */
    public static void sendCommandTo(String mac, int type, long timeout, byte[] data, BleCommandCallback callback) {
        // Creates and caches the presenter on first use, so later commands to the same address
        // reach the same queue.
        BlePresenter presenter = presenters.get(mac);
        if (presenter == null) {
            presenter = new BlePresenter(mac);
            presenters.put(mac, presenter);
        }
        presenter.execute(new BleCommand(mac, type, timeout, data, callback));
    }

    public static BleDevice getBleDevice(String mac) {
        return client().getBleDevice(mac);
    }

    public static void write(BleDevice bleDevice, byte[] data, BleWriteCallback callback) {
        client().write(bleDevice, BleUuids.SERVICE_UUID.toString(), BleUuids.CHARACTERISTIC_UUID.toString(), data, callback);
    }

    public static void enableNotify(BleDevice bleDevice, String characteristicUuid, BleNotifyCallback callback) {
        client().notify(bleDevice, BleUuids.SERVICE_UUID.toString(), characteristicUuid, callback);
    }

    public static void startScan(long timeout, RecordParser parser, BleScanListener listener) {
        // Called only so the library is initialised before the scan starts.
        client();
        scanCallback = new LockScanCallback(timeout, parser, listener);
        scanCallback.startScan();
    }

    public static void startScan(long timeout, BleScanListener listener) {
        startScan(timeout, new LockScanParser(), listener);
    }

    public static boolean isScanning() {
        return client().isScanning();
    }

    public static void stopScan() {
        client().cancelScan();
    }

    public static void cancelScan() {
        stopScan();
    }

    public static void disconnect() {
        client().disconnectAllDevice();
    }

    public static void disconnect(String mac) {
        // Does nothing for an address that never got a presenter, even if the library holds a link
        // to it.
        BlePresenter presenter = presenters.get(mac);
        if (presenter != null) {
            presenter.disconnectDevice();
        }
    }

    /** Whether any lock's link is up. */
    public static boolean isConnected() {
        // True as soon as the library lists at least one connected device, whichever lock it
        // belongs to.
        return !client().getAllConnectedDevice().isEmpty();
    }

    /** Drops the commands queued for that lock and closes its link. */
    public static void release(String mac) {
        // The presenter leaves the map first, so a later command to this address builds a new one.
        BlePresenter presenter = presenters.remove(mac);
        if (presenter != null) {
            presenter.destroy();
            presenter.disconnectDevice();
        }
    }

    public static void release() {
        cancelAll();
    }

    /** Drops every queued command and closes every link. */
    public static void cancelAll() {
        // destroy runs on each presenter before the map is cleared; disconnect then closes every
        // device the library knows, including those without a presenter.
        for (BlePresenter presenter : presenters.values()) {
            presenter.destroy();
        }
        presenters.clear();
        disconnect();
    }

    public static boolean isBleEnabled() {
        return client().isBlueEnable();
    }

    public static boolean isBluetoothEnabled() {
        return isBleEnabled();
    }

    /** Asks the system to turn Bluetooth on. */
    public static void requestEnableBluetooth(View.OnClickListener listener) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getAppContext().startActivity(intent);
    }

    public static void enableBluetooth(View.OnClickListener listener) {
        requestEnableBluetooth(listener);
    }

    public static void enableBluetooth() {
        requestEnableBluetooth(null);
    }

    public static void showBleDisabledDialog(View.OnClickListener listener) {
        requestEnableBluetooth(listener);
    }

    public static void showBleNotEnabled(View.OnClickListener listener) {
        requestEnableBluetooth(listener);
    }

    /** Opens the location settings: a scan finds nothing while location is off. */
    public static void requestOpenGps() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getAppContext().startActivity(intent);
    }

    public static void showGpsNotOpen() {
        requestOpenGps();
    }

    /** A scan needs the location permission. */
    public static boolean hasPermission() {
        // Checks only fine location, so coarse location alone counts as not granted.
        return ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(PermissionUtils.FullCallback callback) {
        // When permission is already granted, the callback gets onGranted at once with only the
        // fine-location permission, and no dialog is shown.
        if (hasPermission()) {
            callback.onGranted(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION));
        } else {
            // Otherwise both fine and coarse location are requested, and the result goes to the
            // callback.
            PermissionUtils.permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .callback(callback).request();
        }
    }

    /** Opens the app's settings page, where the location permission is granted. */
    public static void requestPermissions(View.OnClickListener listener) {
        // The toast asks the user to allow location in settings so that locks can be found, shown
        // before that settings page opens.
        ToastUtils2.showLongToast("请在设置中允许定位权限，以便搜索门锁");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.fromParts("package", AppContext.getAppContext().getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getAppContext().startActivity(intent);
    }

    public static void showPermissionDenied(View.OnClickListener listener) {
        requestPermissions(listener);
    }

    public static void showPermissionDeniedDialog(View.OnClickListener listener) {
        requestPermissions(listener);
    }
}
