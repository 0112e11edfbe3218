/*
 * BLE listener for the unlock screen. It parses each frame for the current lock type and wakes
 * responseWaiter with the unlock result.
 */
package cn.lorbevio.locker.locker;

import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * The lock's answer to the unlock command (0x2003): status 0 is open.
 */
class UnlockResultCallback extends BleCallback {
    private final UnlockActivity activity;

    UnlockResultCallback(UnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataReceived(String address, byte[] data) {
        BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
        // Frames that fail to parse, or that answer another command, such as a power report, are
        // dropped without signalling.
        if (ack != null && ack.getCmdType() == 0x2003) {
            activity.responseWaiter.signal(ack.getStatus() == 0);
        }
    }
}
