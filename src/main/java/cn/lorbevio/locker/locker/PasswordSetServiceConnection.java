/*
 * Stores the bound BLE service, stops scanning and then enables the reset button; unlike the
 * customize-password connection, it does not call reset on the service. On disconnect the
 * reference is cleared, so code that uses it has to check for null.
 */
package cn.lorbevio.locker.locker;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.lorbevio.locker.ble.BleService;

/**
 * Holds the bound BLE service; the reset button works once it is there.
 */
class PasswordSetServiceConnection implements ServiceConnection {
    private final SetLockerPWActivity activity;

    PasswordSetServiceConnection(SetLockerPWActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.bleService = ((BleService.LocalBinder) service).getService();
        activity.bleService.stopScan();
        activity.resetButton.setClickable(true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.bleService = null;
    }
}
