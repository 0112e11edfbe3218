/*
 * Binds the progress screen to the BLE service. When the binder arrives, the service is stored and
 * the scan starts at once; on disconnect the reference is cleared.
 */
package cn.lorbevio.locker.bind;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.lorbevio.locker.ble.BleService;

/**
 * With the BLE service bound the scan starts.
 */
class ProgressServiceConnection implements ServiceConnection {

    private final AddLockerProgressActivity activity;

    ProgressServiceConnection(AddLockerProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.bleService = ((BleService.LocalBinder) service).getService();
        activity.startScan();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // From here on bleService is null, so code that uses it afterwards has to check for that.
        activity.bleService = null;
    }
}
