/*
 * ServiceConnection for the unlock screen. On bind it stores the BleService in the activity, stops
 * any scan and enables unlockButton when that exists; on a disconnect it clears bleService.
 */
package cn.lorbevio.locker.locker;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.lorbevio.locker.ble.BleService;

/**
 * Holds the bound BLE service; the unlock button works once it is there.
 */
class ServiceConnectionListener implements ServiceConnection {
    private final UnlockActivity activity;

    ServiceConnectionListener(UnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.bleService = ((BleService.LocalBinder) service).getService();
        activity.bleService.stopScan();
        // The null check covers a bind that completes while unlockButton has not been assigned
        // yet; in that case the button is left as it is.
        if (activity.unlockButton != null) {
            activity.unlockButton.setClickable(true);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.bleService = null;
    }
}
