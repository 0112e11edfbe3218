/*
 * Worker that connects to the key's lock, sends setTime, blocks on a SyncWaiter until the lock
 * answers and reports the outcome. Success calls finishDelayed; every failure path goes through
 * showResult with a string resource.
 */
package cn.lorbevio.locker.locker;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleSetTimeAck;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;

/**
 * Sets the lock's clock over BLE (0x2004) and waits up to 30 s for its answer.
 */
class SyncThread implements Runnable {
    private final SyncTimeActivity activity;

    SyncThread(SyncTimeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        int result = BleInterface.connect(activity.key.getLockerType(), activity.bleService, activity.key);
        // connect returns 1 when the lock is not found. Any other non-zero value is reported as an
        // init failure, and only 0 goes on to send.
        if (result == 1) {
            activity.showResult(activity.getString(R.string.ble_error_not_found_device));
        } else if (result != 0) {
            activity.showResult(activity.getString(R.string.ble_error_init_failed));
        } else {
            // BleCmd keeps the lock number as static state, so it is set from this key before
            // setTime() builds the command.
            BleCmd.setLockerNo(DateUtils.toBytes(activity.key.getLockerNo()));
            final SyncWaiter waiter = new SyncWaiter();
            // The waiter is prepared before the send, so an answer that arrives before await is
            // still recorded.
            waiter.prepare();
            BleInterface.send(activity.bleService, BleCmd.setTime(), new BleCallback() {
                @Override
                public void onDataReceived(String address, byte[] data) {
                    BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
                    // Only a BleSetTimeAck sets the result; other frames on the link are ignored.
                    if (ack instanceof BleSetTimeAck) {
                        waiter.setResult(ack.getStatus() == 0);
                    }
                }
            });
            // Only a return of 0 counts as done. Any other value shows sync_time_handle_failed.
            if (waiter.await(30000) == 0) {
                activity.finishDelayed();
            } else {
                activity.showResult(activity.getString(R.string.sync_time_handle_failed));
            }
        }
    }
}
