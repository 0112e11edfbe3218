/*
 * Keeps AddLockerSetNameActivity's bleService pointing at the bound BLE service while the lock is
 * named. Unlike the progress screen, it starts no scan on connect, and it clears the field on
 * disconnect.
 */
package cn.lorbevio.locker.bind;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.lorbevio.locker.ble.BleService;

/**
 * Holds the BLE service while the lock is named.
 */
class ServiceConnectionListener implements ServiceConnection {

    private final AddLockerSetNameActivity activity;

    ServiceConnectionListener(AddLockerSetNameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.bleService = ((BleService.LocalBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.bleService = null;
    }
}
