/*
 * Bluetooth callback for the key request on the binding screen. When the key reply arrives, it
 * stores the key if the status is 0 and then releases syncWaiter with the outcome. A failed send
 * releases it as failed.
 */
package cn.lorbevio.locker.bind;

import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeyAck;

/**
 * The lock's key (0x2001): kept for the upload; a refusal ends the wait as failed.
 */
class FetchKeyListener extends BleCallback {

    private final AddLockerHandleActivity activity;

    FetchKeyListener(AddLockerHandleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataReceived(String lockerMac, byte[] data) {
        BleCmdAck ack = BleCmd.parseData(BleInterface.mType, data);
        // Replies of other types are ignored, so they cannot end the wait for the key.
        if (ack instanceof BleFetchKeyAck) {
            boolean success = ack.getStatus() == 0;
            if (success) {
                // Stored before the signal, so the thread that wakes finds the key in place.
                activity.lockKey = ((BleFetchKeyAck) ack).getPassword();
            }
            activity.syncWaiter.setSignal(success);
        }
    }

    @Override
    public void onSendFinish(int succ) {
        // Only a nonzero result signals here; success is left to the reply.
        if (succ != 0) {
            activity.syncWaiter.setSignal(false);
        }
    }
}
