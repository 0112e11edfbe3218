/*
 * Gives the password screen its bound BLE service and enables the confirm button, and drops the
 * reference when the service disconnects.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.lorbevio.locker.ble.BleService;

/**
 * Holds the bound BLE service; the confirm button works once it is there.
 */
class BleServiceConnection implements ServiceConnection {
    private final LockerSetPasswordActivity activity;

    BleServiceConnection(LockerSetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.bleService = ((BleService.LocalBinder) service).getService();
        // Scanning stops and the connection resets before the button is enabled, so setting the
        // password starts from an idle link.
        activity.bleService.stopScan();
        activity.bleService.reset();
        activity.confirmButton.setClickable(true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.bleService = null;
    }
}
