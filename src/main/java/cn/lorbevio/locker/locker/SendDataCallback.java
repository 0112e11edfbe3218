/*
 * BLE listener for one firmware packet. Each parsed 0x200D answer wakes the waiter the sender
 * passed in; a flash error also flags the activity and puts a message on the waiter.
 */
package cn.lorbevio.locker.locker;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.inputs.SyncWaiter;

/**
 * The lock's answer to one firmware packet (0x200D): status 0 is written, 160 a flash error.
 */
class SendDataCallback extends BleCallback {
    private final UpgradeFirmwareActivity activity;
    private final SyncWaiter waiter;

    SendDataCallback(UpgradeFirmwareActivity activity, SyncWaiter waiter) {
        this.activity = activity;
        this.waiter = waiter;
    }

    @Override
    public void onDataReceived(String address, byte[] data) {
        BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
        if (ack == null || ack.getCmdType() != 0x200D) {
            return;
        }
        // Status 160 still ends in false below. flashError and the message are set before signal
        // so that both are in place when the waiting thread wakes.
        if (ack.getStatus() == 160) {
            activity.flashError = true;
            waiter.setMessage(activity.getString(R.string.locker_flash_error));
        }
        waiter.signal(ack.getStatus() == 0);
    }
}
