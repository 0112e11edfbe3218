/*
 * Waits for a BleFetchKeyAck among incoming packets. It stores the ack's password in lockKey, sets
 * step to 3, and wakes the activity's waiter with true only for status 0.
 */
package cn.lorbevio.locker.locker;

import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeyAck;

/**
 * Keeps the lock's new key (0x2001) for the server.
 */
class NewKeyBleCallback extends BleCallback {
    private final ResetSecretActivity activity;

    NewKeyBleCallback(ResetSecretActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataReceived(String address, byte[] data) {
        BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
        if (ack instanceof BleFetchKeyAck) {
            activity.lockKey = ((BleFetchKeyAck) ack).getPassword();
            // lockKey and step are set even when the status is nonzero, so the waiter's false
            // result is the only sign of failure.
            activity.step = 3;
            activity.waiter.signal(ack.getStatus() == 0);
        }
    }
}
