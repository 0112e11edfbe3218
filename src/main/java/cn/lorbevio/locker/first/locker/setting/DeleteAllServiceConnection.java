/*
 * Connects Android's bind callbacks to the delete-all activity. On connect it stores the BLE
 * service taken from the local binder, stops any scan, and makes the delete button clickable. On
 * disconnect it drops the reference.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.lorbevio.locker.ble.BleService;

/**
 * Holds the bound BLE service; the delete button works once it is there.
 */
class DeleteAllServiceConnection implements ServiceConnection {
    private final LockerDeleteAllActivity activity;

    DeleteAllServiceConnection(LockerDeleteAllActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast throws ClassCastException unless the binder is a BleService.LocalBinder.
        activity.bleService = ((BleService.LocalBinder) service).getService();
        activity.bleService.stopScan();
        activity.deleteButton.setClickable(true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.bleService = null;
    }
}
