/*
 * Stores the bound BLE service on the firmware test activity and clears it when the service
 * disconnects.
 */
package cn.lorbevio.locker.locker;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.lorbevio.locker.ble.BleService;

/**
 * Holds the bound BLE service for the firmware test screen.
 */
class BleConnection implements ServiceConnection {
    private final LockerFirmwareUpdateActivity activity;

    BleConnection(LockerFirmwareUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.bleService = ((BleService.LocalBinder) service).getService();
        // Scanning stops as soon as the service is bound.
        activity.bleService.stopScan();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Setting the field to null lets the activity's code see that the service is gone.
        activity.bleService = null;
    }
}
