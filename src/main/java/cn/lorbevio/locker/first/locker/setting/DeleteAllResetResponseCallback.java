/*
 * BLE listener for the delete-all flow that parses each incoming packet with the current
 * BleInterface.mType. It signals the activity's shared waiter only for an ack of command type
 * 0x2008.
 */
package cn.lorbevio.locker.first.locker.setting;

import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * The lock's answer to the reset command (0x2008): status 0 is a reset.
 */
class DeleteAllResetResponseCallback extends BleCallback {
    private final LockerDeleteAllActivity activity;

    DeleteAllResetResponseCallback(LockerDeleteAllActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataReceived(String address, byte[] data) {
        BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
        // Other packets, and data that parseAck returns as null, are ignored, so the waiter keeps
        // waiting.
        if (ack != null && ack.getCmdType() == 0x2008) {
            activity.waiter.signal(ack.getStatus() == 0);
        }
    }
}
