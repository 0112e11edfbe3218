/*
 * One connection type serves two activities. The constructor used decides which activity's
 * bleService field is set when the service binds and cleared when it drops.
 */
package cn.lorbevio.locker.locker;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.lorbevio.locker.ble.BleService;

/**
 * Holds the bound BLE service for the per-key lock home or the firmware update screen.
 */
class BleServiceConnection implements ServiceConnection {
    /**
     * Exactly one of these two is set, by whichever constructor ran.
     */
    private LockHomeActivity lockHome;
    private UpgradeFirmwareActivity upgrade;

    BleServiceConnection(LockHomeActivity lockHome) {
        this.lockHome = lockHome;
    }

    BleServiceConnection(UpgradeFirmwareActivity upgrade) {
        this.upgrade = upgrade;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        BleService bleService = ((BleService.LocalBinder) service).getService();
        // Scanning stops before the service is handed to the activity.
        bleService.stopScan();
        if (lockHome != null) {
            lockHome.bleService = bleService;
        } else {
            upgrade.bleService = bleService;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Uses the same choice as on connect: lockHome when it is set, otherwise upgrade.
        if (lockHome != null) {
            lockHome.bleService = null;
        } else {
            upgrade.bleService = null;
        }
    }
}
