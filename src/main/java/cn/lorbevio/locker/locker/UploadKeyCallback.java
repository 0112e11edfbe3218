/*
 * HTTP callback for the re-key upload step. A non-HH0000 code or a network failure signals false
 * on the shared waiter. On success it sends fetchKeySucc(true) over BLE, and the lock's
 * BleFetchKeySuccAck status decides the signal.
 */
package cn.lorbevio.locker.locker;

import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeySuccAck;

/**
 * Once the server holds the new key (lock/reset.do), the lock is told it may use it
 * (fetchKeySucc).
 */
class UploadKeyCallback extends ResponseCallback {
    private final ResetSecretActivity activity;

    UploadKeyCallback(ResetSecretActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        ApiResponse response = new ApiResponse(result);
        if (!"HH0000".equals(response.getCode())) {
            activity.waiter.signal(false);
            return;
        }
        // The waiter is reset before the BLE send, so the lock's answer is signalled on a freshly
        // reset waiter.
        activity.waiter.reset();
        BleInterface.send(activity.bleService, BleCmd.fetchKeySucc(true), new BleCallback() {
            @Override
            public void onDataReceived(String address, byte[] data) {
                BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
                // Only a BleFetchKeySuccAck signals, with status 0 as success; other frames are
                // ignored, and no answer leaves the waiter unsignalled.
                if (ack instanceof BleFetchKeySuccAck) {
                    activity.waiter.signal(ack.getStatus() == 0);
                }
            }
        });
    }

    @Override
    public void onFailure(String msg) {
        activity.waiter.signal(false);
    }
}
