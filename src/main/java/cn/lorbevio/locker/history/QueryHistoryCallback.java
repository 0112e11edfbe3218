/*
 * BLE listener for the lock's history query acknowledgement. Only acks with command type 0x200B
 * end the wait, with success when the status is 0. Other replies and data that does not parse are
 * ignored. A nonzero send result signals failure at once.
 */
package cn.lorbevio.locker.history;

import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.inputs.SyncWaiter;

/**
 * The lock's answer to the history query (0x200B) ends the wait: status 0 is success.
 */
class QueryHistoryCallback extends BleCallback {

    private static final int QUERY_HISTORY_ACK = 0x200B;

    private final short type;
    private final SyncWaiter waiter;

    QueryHistoryCallback(short type, SyncWaiter waiter) {
        this.type = type;
        this.waiter = waiter;
    }

    @Override
    public void onDataReceived(String lockerMac, byte[] data) {
        BleCmdAck ack = BleCmd.parseData(type, data);
        if (ack != null && ack.getCmdType() == QUERY_HISTORY_ACK) {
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
