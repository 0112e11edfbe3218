/*
 * Keeps the Wi-Fi setting activity's bleService in step with the binding. The field is set when
 * the service connects and cleared on disconnect, so it is null before binding and after the
 * service drops.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.lorbevio.locker.ble.BleService;

/**
 * Holds the bound BLE service that carries the chosen network to the lock.
 */
class WifiBleServiceConnection implements ServiceConnection {
    private final LockerWifiSettingActivity activity;

    WifiBleServiceConnection(LockerWifiSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.bleService = ((BleService.LocalBinder) service).getService();
        // Right after binding, any running scan is stopped and the service is reset, before the
        // activity sends anything through it.
        activity.bleService.stopScan();
        activity.bleService.reset();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.bleService = null;
    }
}
