/*
 * Passes the lock's answer to the begin-update command to the waiting update thread through a
 * SyncWaiter.
 */
package cn.lorbevio.locker.locker;

import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.inputs.SyncWaiter;

/**
 * The lock's answer to "begin update" (0x200C): status 0 means it takes the firmware.
 */
class BeginUpdateCallback extends BleCallback {
    private final SyncWaiter waiter;

    BeginUpdateCallback(UpgradeFirmwareActivity activity, SyncWaiter waiter) {
        this.waiter = waiter;
    }

    BeginUpdateCallback(LockerFirmwareUpdateActivity activity, SyncWaiter waiter) {
        this.waiter = waiter;
    }

    @Override
    public void onDataReceived(String address, byte[] data) {
        // The data is decoded using the current BleInterface.mType.
        BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
        // Unparsable data and other command types are ignored and leave the wait running.
        if (ack != null && ack.getCmdType() == 0x200C) {
            // A status of 0 signals true; any nonzero status signals false.
            waiter.signal(ack.getStatus() == 0);
        }
    }
}
