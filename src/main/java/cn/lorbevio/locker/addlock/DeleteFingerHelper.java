/*
 * Deletes a fingerprint through a chain of callbacks, each step starting the next only on success.
 * A fingerId becomes a server command plus a device id, and the device id is carried through the
 * BLE write into the final server confirmation. Every failure goes to the listener's onFailure and
 * nothing is logged.
 */
package cn.lorbevio.locker.addlock;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.GetDeleteFingerCmdResult;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.DeleteFingerAck;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.bluetooth.BleErrors;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.net.api.DeviceFingerRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.ByteUtils;

import com.blankj.utilcode.util.Utils;
import com.clj.fastble.exception.BleException;

/**
 * Deletes a fingerprint in three steps: fetch the delete command from the server, write it to the
 * lock over BLE, then confirm the deletion on the server. The listener's onSuccess fires only after
 * all three succeed.
 */
public class DeleteFingerHelper {

    private Lock lock;

    /**
     * May be null; every listener call here is guarded.
     */
    private DeleteFingerListener listener;

    public DeleteFingerHelper(Lock lock, DeleteFingerListener listener) {
        this.lock = lock;
        this.listener = listener;
    }

    /**
     * Reports only to the listener, with no error-log report as AddFingerHelper makes.
     */
    private void notifyError(String message) {
        if (listener != null) {
            listener.onFailure(message);
        }
    }

    /**
     * 设备确认
     */
    private void confirmDelete(final String deviceId) {
        // Uses the device id that the server returned with the delete command, not the fingerId
        // that startDelete received.
        DeviceFingerRequest.confirmDeviceDeleted(deviceId,
                new DefaultHttpRequest<Object>(Object.class, null) {
                    @Override
                    public void onError(String code, String message) {
                        super.onError(code, message);
                        notifyError(message);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        // onSuccess fires only here, after the server accepts the confirmation.
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }
                });
    }

    /**
     * 请求删除的命令
     */
    private void requestDeleteCommand(String fingerId) {
        DeviceFingerRequest.authFinger(lock.getLockId(), "1", fingerId, new DefaultHttpRequest<GetDeleteFingerCmdResult>(GetDeleteFingerCmdResult.class, null) {
            @Override
            public void onSuccess(GetDeleteFingerCmdResult result) {
                // Only a null result is treated as failure here; the command value is decoded
                // without a further check.
                if (result != null) {
                    byte[] data = ByteUtils.base64Decode(result.getCommand_val());
                    // Kept for confirmDelete once the lock acknowledges the write.
                    final String deviceId = result.getDevice_id();
                    writeDeleteCommand(data, deviceId);
                } else {
                    notifyError(Utils.getApp().getString(R.string.add_delete_finger_failed));
                }
            }

            @Override
            public void onError(String code, String message) {
                super.onError(code, message);
                notifyError(message);
            }
        });
    }

    /**
     * 发送删除命令
     */
    private void writeDeleteCommand(byte[] data, final String deviceId) {
        BleManager.sendData(lock, data, new BleCommandCallback() {
            @Override
            public void onDataReceived(String dataStr, byte[] data, BleCmdAck bleCmdAck) {
                // A reply of any other ack type, or a null ack, is ignored, and the listener is
                // not called for it.
                if (bleCmdAck instanceof DeleteFingerAck) {
                    // Status 0 leads to server confirmation; any non-zero status reports
                    // add_delete_finger_failed.
                    if (bleCmdAck.getStatus() == 0) {
                        confirmDelete(deviceId);
                    } else {
                        notifyError(Utils.getApp().getString(R.string.add_delete_finger_failed));
                    }
                }
            }

            @Override
            public void onFailure(ErrorType errorType, BleException bleException, String message) {
                super.onFailure(errorType, bleException, message);
                notifyError(BleErrors.getErrorMessage(errorType, bleException, message));
            }
        });
    }

    /**
     * The fingerId is passed to authFinger as is; there is no local check on null or empty.
     */
    public void startDelete(String fingerId) {
        requestDeleteCommand(fingerId);
    }

    public interface DeleteFingerListener {

        void onSuccess();

        void onFailure(String message);
    }
}
