/*
 * BLE listener for the custom password screen. It parses each frame for the current lock type and
 * wakes the activity's waiter with the set-password result.
 */
package cn.lorbevio.locker.locker;

import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * The lock's answer to the set-password command (0x2005): status 0 is set.
 */
class SetPasswordBleCallback extends BleCallback {
    private final SetCustomizePWActivity activity;

    SetPasswordBleCallback(SetCustomizePWActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataReceived(String address, byte[] data) {
        BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
        // Frames that fail to parse, or that answer another command, are dropped, so the waiter
        // keeps waiting for the 0x2005 answer.
        if (ack != null && ack.getCmdType() == 0x2005) {
            activity.waiter.signal(ack.getStatus() == 0);
        }
    }
}
