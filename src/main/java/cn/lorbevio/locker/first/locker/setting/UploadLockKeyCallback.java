/*
 * Handles the reply to uploading the new key for the delete-all activity. On HH0000 it sends
 * fetchKeySucc(true) to the lock and leaves the signal to the lock's answer. On any other code or
 * a network failure it signals false at once. The activity's waiter is the only state shared with
 * the thread that waits for the result.
 */
package cn.lorbevio.locker.first.locker.setting;

import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeySuccAck;

/**
 * Once the server holds the new key, the lock is told it may use it (fetchKeySucc).
 */
class UploadLockKeyCallback extends ResponseCallback {
    private final LockerDeleteAllActivity activity;

    UploadLockKeyCallback(LockerDeleteAllActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        final ApiResponse response = new ApiResponse(result);
        if ("HH0000".equals(response.getCode())) {
            // The waiter is reset before the command goes out, so the signal from the lock's ack
            // counts for this round.
            activity.waiter.reset();
            BleInterface.send(activity.bleService, BleCmd.fetchKeySucc(true), new BleCallback() {
                @Override
                public void onDataReceived(String address, byte[] data) {
                    BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
                    // Packets that parse to any other ack type are ignored and leave the waiter
                    // unsignalled. Status 0 becomes true; any other status becomes false.
                    if (ack instanceof BleFetchKeySuccAck) {
                        activity.waiter.signal(ack.getStatus() == 0);
                    }
                }
            });
        } else {
            // The dialog is queued with zero delay rather than shown from this callback, and
            // failure is signalled straight after queuing it.
            activity.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.showDialog(response.getMessage());
                }
            }, 0);
            activity.waiter.signal(false);
        }
    }

    @Override
    public void onFailure(String msg) {
        activity.waiter.signal(false);
    }
}
