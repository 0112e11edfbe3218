/*
 * BLE listener for the re-key screen. It parses each incoming frame with parseAck for the current
 * lock type and wakes the screen's shared waiter with the reset result.
 */
package cn.lorbevio.locker.locker;

import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * The lock's answer to the reset command (0x2008): status 0 is a reset.
 */
class ResetBleCallback extends BleCallback {
    private final ResetSecretActivity activity;

    ResetBleCallback(ResetSecretActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataReceived(String address, byte[] data) {
        BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
        // Frames that fail to parse, or that answer another command, are dropped, so the waiter
        // keeps waiting for the reset answer.
        if (ack != null && ack.getCmdType() == 0x2008) {
            activity.waiter.signal(ack.getStatus() == 0);
        }
    }
}
