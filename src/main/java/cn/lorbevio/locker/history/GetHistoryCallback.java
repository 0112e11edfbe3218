package cn.lorbevio.locker.history;

import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleHistoryAck;
import cn.lorbevio.locker.inputs.SyncWaiter;

/**
 * The lock's history reply (0x2006): its records go into the local store and the waiter is told
 * whether the lock answered with status 0.
 */
class GetHistoryCallback extends BleCallback {

    private final short type;
    private final SyncWaiter waiter;
    private final String lockerId;

    GetHistoryCallback(short type, SyncWaiter waiter, String lockerId) {
        this.type = type;
        this.waiter = waiter;
        this.lockerId = lockerId;
    }

    @Override
    public void onDataReceived(String lockerMac, byte[] data) {
        BleCmdAck ack = BleCmd.parseData(type, data);
        if (ack instanceof BleHistoryAck) {
            UnlockHistory.addHistory(lockerId, (BleHistoryAck) ack);
            waiter.setSignal(ack.getStatus() == 0);
        }
    }

    @Override
    public void onSendFinish(int succ) {
        if (succ != 0) {
            waiter.setSignal(false);
        }
    }
}
