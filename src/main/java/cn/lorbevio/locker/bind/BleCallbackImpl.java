/*
 * Bluetooth callback for the naming screen that wakes the thread waiting on cmdWaiter. A parsed
 * reply with status 0 signals success. A reply with any other status, or a send that ends
 * unsuccessfully, signals failure.
 */
package cn.lorbevio.locker.bind;

import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Each answer of the lock ends the current command's wait: status 0 is success.
 */
class BleCallbackImpl extends BleCallback {

    private final AddLockerSetNameActivity activity;

    BleCallbackImpl(AddLockerSetNameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataReceived(String lockerMac, byte[] data) {
        BleCmdAck ack = BleCmd.parseData(BleInterface.mType, data);
        // Data that does not parse into a reply is ignored, and the wait goes on.
        if (ack != null) {
            activity.cmdWaiter.setSignal(ack.getStatus() == 0);
        }
    }

    @Override
    public void onSendFinish(int succ) {
        // A nonzero result marks the send as failed. A successful send sends no signal, because
        // the lock's reply gives the outcome.
        if (succ != 0) {
            activity.cmdWaiter.setSignal(false);
        }
    }
}
