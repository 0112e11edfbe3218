/*
 * Runs a history sync and blocks its thread while doing so. It connects to the key's lock, sets
 * the lock number, sends the history request and waits up to 30 s. A connect result of 1 reports
 * that the device was not found, and any other nonzero result reports an init failure. When a
 * history ack arrives, the reply is handed to the activity.
 */
package cn.lorbevio.locker.history;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleHistoryAck;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;

/**
 * Connects to the key's lock and asks for its history (up to 30 s); the records are stored, or
 * the reason it failed is shown.
 */
class SyncHistoryTask implements Runnable {

    private final SyncUnlockHistoryActivity activity;

    SyncHistoryTask(SyncUnlockHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        int connectResult = BleInterface.connect(activity.key.getLockerType(), activity.bleService, activity.key);
        if (connectResult != 0) {
            activity.notifyFailure(activity.getString(connectResult == 1
                    ? R.string.ble_error_not_found_device : R.string.ble_error_init_failed));
            return;
        }
        // Set before the history command is built and sent.
        BleCmd.setLockerNo(DateUtils.toBytes(activity.key.getLockerNo()));
        final SyncWaiter waiter = new SyncWaiter();
        waiter.reset();
        BleInterface.send(activity.bleService, BleCmd.getHistory(), new BleCallback() {
            @Override
            public void onDataReceived(String lockerMac, byte[] data) {
                BleCmdAck ack = BleCmd.parseData(BleInterface.mType, data);
                if (ack instanceof BleHistoryAck) {
                    waiter.notifyResult(ack.getStatus() == 0);
                    activity.handleSyncSuccess((BleHistoryAck) ack);
                }
            }
        });
        // Only a return of 1 is reported as a timeout. Any other return leaves the outcome to the
        // ack handler above.
        if (waiter.await(30000) == 1) {
            activity.notifyFailure(activity.getString(R.string.sync_unlock_history_timeout));
        }
    }
}
