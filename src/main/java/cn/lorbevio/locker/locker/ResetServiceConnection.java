/*
 * ServiceConnection for the re-key screen. On bind it stores the BleService in the activity, stops
 * any scan and enables startButton; on a disconnect it clears bleService.
 */
package cn.lorbevio.locker.locker;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.lorbevio.locker.ble.BleService;

/**
 * Holds the bound BLE service; the start button works once it is there.
 */
class ResetServiceConnection implements ServiceConnection {
    private final ResetSecretActivity activity;

    ResetServiceConnection(ResetSecretActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.bleService = ((BleService.LocalBinder) service).getService();
        activity.bleService.stopScan();
        // The button becomes clickable only after bleService is assigned, so a click from here on
        // finds the service set.
        activity.startButton.setClickable(true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.bleService = null;
    }
}
