/*
 * Binds the history sync screen to the BLE service. On connect it stores the service on the
 * activity, stops scanning and makes the sync button clickable. On disconnect it clears the field
 * but leaves the button clickable.
 */
package cn.lorbevio.locker.history;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.lorbevio.locker.ble.BleService;

/**
 * Once the BLE service is bound the sync button works.
 */
class BleServiceConnection implements ServiceConnection {

    private final SyncUnlockHistoryActivity activity;

    BleServiceConnection(SyncUnlockHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.bleService = ((BleService.LocalBinder) service).getService();
        activity.bleService.stopScan();
        activity.syncButton.setClickable(true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.bleService = null;
    }
}
