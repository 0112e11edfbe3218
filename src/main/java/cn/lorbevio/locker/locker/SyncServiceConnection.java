/*
 * ServiceConnection for the time sync screen. On bind it stores the BleService in the activity,
 * stops any scan and enables syncButton when that exists; on a disconnect it clears bleService.
 */
package cn.lorbevio.locker.locker;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.lorbevio.locker.ble.BleService;

/**
 * Holds the bound BLE service; the sync button works once it is there.
 */
class SyncServiceConnection implements ServiceConnection {
    private final SyncTimeActivity activity;

    SyncServiceConnection(SyncTimeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.bleService = ((BleService.LocalBinder) service).getService();
        activity.bleService.stopScan();
        // The null check covers a bind that completes while syncButton has not been assigned yet.
        if (activity.syncButton != null) {
            activity.syncButton.setClickable(true);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.bleService = null;
    }
}
