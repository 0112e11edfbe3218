/*
 * BLE listener for the lock's answer to deleting its history. Any parsed ack ends the wait, with
 * success only when the status is 0, and in that case the locally stored records are cleared
 * first. Data that does not parse is ignored, so the wait goes on. A nonzero send result signals
 * failure without waiting for a reply.
 */
package cn.lorbevio.locker.history;

import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.key.Key;

/**
 * The lock dropped the uploaded records: the local copies go too.
 */
class DeleteHistoryCallback extends BleCallback {

    private final Key key;
    private final SyncWaiter waiter;
    private final BleService bleService;

    DeleteHistoryCallback(Key key, SyncWaiter waiter, BleService bleService) {
        this.key = key;
        this.waiter = waiter;
        this.bleService = bleService;
    }

    @Override
    public void onDataReceived(String lockerMac, byte[] data) {
        BleCmdAck ack = BleCmd.parseData(BleInterface.mType, data);
        if (ack == null) {
            return;
        }
        if (ack.getStatus() == 0) {
            UnlockHistory.clearHistory();
        }
        waiter.setSignal(ack.getStatus() == 0);
    }

    @Override
    public void onSendFinish(int succ) {
        if (succ != 0) {
            waiter.setSignal(false);
        }
    }
}
