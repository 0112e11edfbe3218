package cn.lorbevio.locker.locker;

import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.locker.manager.LockerManager;

/**
 * After a password was set on the lock, the keys are fetched again so the lock's state on the
 * phone follows the server.
 */
public class LockerStateUpdater {

    public static void updateState(short lockerType, BleService bleService, String lockerId) {
        LockerManager.refreshKeys(lockerId, null);
    }
}
