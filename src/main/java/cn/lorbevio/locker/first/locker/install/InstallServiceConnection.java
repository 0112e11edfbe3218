package cn.lorbevio.locker.first.locker.install;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.lorbevio.locker.ble.BleService;

/**
 * The views are wired and the first scan starts once the service is bound, since scanning needs it.
 */
class InstallServiceConnection implements ServiceConnection {
    private final InstallLockerActivity activity;

    InstallServiceConnection(InstallLockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.bleService = ((BleService.LocalBinder) service).getService();
        activity.initViews();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.bleService.setConnectCallback(null);
        activity.bleService = null;
    }
}
