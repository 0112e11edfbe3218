/*
 * Bluetooth callback waiting for the lock's key-confirmation reply. Status 0 releases syncWaiter
 * as success and any other status as failure. A failed send also releases it as failed, and other
 * reply types are ignored.
 */
package cn.lorbevio.locker.bind;

import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeySuccAck;

/**
 * The lock confirms it keeps the key (0x2002).
 */
class FetchKeySuccListener extends BleCallback {

    private final AddLockerHandleActivity activity;

    FetchKeySuccListener(AddLockerHandleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataReceived(String lockerMac, byte[] data) {
        BleCmdAck ack = BleCmd.parseData(BleInterface.mType, data);
        if (ack instanceof BleFetchKeySuccAck) {
            activity.syncWaiter.setSignal(ack.getStatus() == 0);
        }
    }

    @Override
    public void onSendFinish(int succ) {
        // A zero result sends no signal here, so the wait lasts until the reply itself arrives.
        if (succ != 0) {
            activity.syncWaiter.setSignal(false);
        }
    }
}
