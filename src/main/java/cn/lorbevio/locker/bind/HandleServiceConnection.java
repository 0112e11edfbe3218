/*
 * Service connection for the binding screen. Once the Bluetooth service binds, it keeps the
 * service on the activity and starts the scan. On disconnect it clears that reference.
 */
package cn.lorbevio.locker.bind;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.lorbevio.locker.ble.BleService;

/**
 * With the BLE service bound the scan for the new lock starts.
 */
class HandleServiceConnection implements ServiceConnection {

    private final AddLockerHandleActivity activity;

    HandleServiceConnection(AddLockerHandleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.bleService = ((BleService.LocalBinder) service).getService();
        // The scan starts only after bleService is set, because the scan uses the service.
        activity.startScan();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared so later code finds null rather than a disconnected service.
        activity.bleService = null;
    }
}
