/*
 * Bluetooth callback for the progress screen that turns lock events into signals. A connect or
 * connect failure releases connectWaiter. The end of set-up releases broadcastWaiter with its
 * outcome, and a key reply is handed to the activity; other replies are ignored.
 */
package cn.lorbevio.locker.bind;

import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeyAck;

/**
 * Connection, notification set-up and the key reply of the lock being added.
 */
class ProgressBleCallback extends BleCallback {

    private final AddLockerProgressActivity activity;

    ProgressBleCallback(AddLockerProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnected(String lockerMac) {
        activity.connectWaiter.setSignal(true);
    }

    @Override
    public void onConnectFailed(String lockerMac) {
        activity.connectWaiter.setSignal(false);
    }

    @Override
    public void onInited(String lockerMac, boolean isSucc) {
        // The set-up result is passed through unchanged, so a failed set-up wakes the waiter as
        // failed.
        activity.broadcastWaiter.setSignal(isSucc);
    }

    @Override
    public void onDataReceived(String lockerMac, byte[] data) {
        BleCmdAck ack = BleCmd.parseData(BleInterface.mType, data);
        if (ack instanceof BleFetchKeyAck) {
            // Handed over without checking its status, so handleStatusResult has to judge it.
            activity.handleStatusResult((BleFetchKeyAck) ack);
        }
    }
}
