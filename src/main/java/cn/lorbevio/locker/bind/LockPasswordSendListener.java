/*
 * Bluetooth callback for sending the function password. Any reply that parses wakes the waiter
 * passed in, with success only when its status is 0.
 */
package cn.lorbevio.locker.bind;

import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.inputs.SyncWaiter;

/**
 * The lock's answer to the function password.
 */
class LockPasswordSendListener extends BleCallback {

    private final AddLockerHandleActivity activity;
    private final SyncWaiter waiter;

    LockPasswordSendListener(AddLockerHandleActivity activity, SyncWaiter waiter) {
        this.activity = activity;
        this.waiter = waiter;
    }

    @Override
    public void onDataReceived(String lockerMac, byte[] data) {
        BleCmdAck ack = BleCmd.parseData(BleInterface.mType, data);
        // Every parsed reply type ends the wait, whatever its kind, while data that does not parse
        // is ignored.
        if (ack != null) {
            waiter.setSignal(ack.getStatus() == 0);
        }
    }
}
