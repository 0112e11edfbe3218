/*
 * Keeps the add-card activity's bleService in step with the binding. On connect it stores the
 * service and stops any scan it is running. On disconnect it sets the field back to null, so the
 * field is null before binding and after a drop.
 */
package cn.lorbevio.locker.first.member;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.lorbevio.locker.ble.BleService;

/**
 * Holds the bound BLE service for adding the card on the lock.
 */
class AddDoorCardServiceConnection implements ServiceConnection {
    private final AddDoorCardMemeberActivity activity;

    AddDoorCardServiceConnection(AddDoorCardMemeberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.bleService = ((BleService.LocalBinder) service).getService();
        activity.bleService.stopScan();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.bleService = null;
    }
}
