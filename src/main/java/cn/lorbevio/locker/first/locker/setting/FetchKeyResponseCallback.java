/*
 * BLE listener in the delete-all flow that reacts only to packets parsed as a BleFetchKeyAck. On
 * status 0 it stores the ack's password in activity.lockKey and starts the upload. For any status
 * it then signals the shared waiter with whether the status was 0.
 */
package cn.lorbevio.locker.first.locker.setting;

import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeyAck;

/**
 * The lock's new key (0x2001) goes to the server (lock/reset.do lock_key).
 */
class FetchKeyResponseCallback extends BleCallback {
    private final LockerDeleteAllActivity activity;

    FetchKeyResponseCallback(LockerDeleteAllActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataReceived(String address, byte[] data) {
        BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
        if (ack instanceof BleFetchKeyAck) {
            if (ack.getStatus() == 0) {
                activity.lockKey = ((BleFetchKeyAck) ack).getPassword();
                // The order is: lockKey is assigned first, then the upload starts, and only then
                // is the waiter signalled.
                activity.uploadDeleteAllRecord();
            }
            activity.waiter.signal(ack.getStatus() == 0);
        }
    }
}
