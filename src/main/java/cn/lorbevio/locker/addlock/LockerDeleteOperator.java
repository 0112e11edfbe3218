/*
 * Deletes a lock from the account. It fetches a reset command from the server and sends it to the
 * lock over BLE. An ack of command type 0x2008 leads to the server deleteLock request; its success
 * removes the lock from the local cache and posts IdleEvent. deleteKey is the entry point, and it
 * reuses the reset command cached by an earlier fetch. The private DeleteListener links the fetch
 * to the send. onError on DeleteCallback receives every failure, and this class never calls
 * onStart.
 */
package cn.lorbevio.locker.addlock;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.CommandResult;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.event.IdleEvent;
import cn.lorbevio.locker.net.api.CommandRequest;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.log.Logger;
import cn.lorbevio.locker.net.cache.LockManager;

import com.blankj.utilcode.util.Utils;
import com.clj.fastble.exception.BleException;

import org.greenrobot.eventbus.EventBus;

public class LockerDeleteOperator {

    private Lock lock;
    private DeleteCallback callback;
    /**
     * Null until a fetch decodes a non-null command; after that it is kept, so a second deleteKey
     * call after a BLE failure skips the server fetch.
     */
    private byte[] resetCommand;

    public interface DeleteCallback {
        void onSuccess();

        void onError(String errorMsg);

        void onStart();
    }

    /**
     * Internal bridge between fetchResetCommand and the BLE send in deleteKey.
     */
    private interface DeleteListener {

        void onReady();

        void onError(String errorMsg);
    }

    public LockerDeleteOperator(Lock lock, DeleteCallback callback) {
        this.lock = lock;
        this.callback = callback;
    }

    /**
     * Only the reply's command type is checked, not its status. A null reply or any type other
     * than 0x2008 is reported with the timeout message, as is a BLE failure.
     */
    private void sendResetCommand(byte[] resetCommand) {
        BleManager.sendData(lock, resetCommand, new BleCommandCallback() {
            @Override
            public void onDataReceived(String deviceMac, byte[] data, BleCmdAck parsedData) {
                if (parsedData == null || parsedData.getCmdType() != 0x2008) {
                    Logger.debug("LockerDeleteOperator", "重置密钥失败！");
                    callback.onError(Utils.getApp().getString(R.string.ble_error_timeout));
                } else {
                    Logger.debug("LockerDeleteOperator", "重置密钥成功！");
                    confirmDelete();
                }
            }

            @Override
            public void onFailure(ErrorType errorType, BleException e, String deviceMac) {
                super.onFailure(errorType, e, deviceMac);
                callback.onError(Utils.getApp().getString(R.string.ble_error_timeout));
            }
        });
    }

    /**
     * Fetches the reset command only when none is cached; otherwise it sends the cached bytes
     * directly.
     */
    public void deleteKey() {
        if (resetCommand == null) {
            fetchResetCommand(new DeleteListener() {
                @Override
                public void onReady() {
                    sendResetCommand(resetCommand);
                }

                @Override
                public void onError(String errorMsg) {
                    callback.onError(errorMsg);
                }
            });
        } else {
            sendResetCommand(resetCommand);
        }
    }

    /**
     * Stores the decoded command in resetCommand before calling onReady, which reads that field. A
     * null decode and a request error both report the same ble_error_result text, so the server's
     * own message is not passed on.
     */
    public void fetchResetCommand(DeleteListener listener) {
        CommandRequest.getCommandBySource(lock.getLockId(), "0", "21",
                new DefaultHttpRequest<CommandResult>(CommandResult.class, null) {
                    @Override
                    public void onSuccess(CommandResult response) {
                        resetCommand = ByteUtils.base64Decode(response.getCommand_val());
                        if (resetCommand == null) {
                            listener.onError(Utils.getApp().getString(R.string.ble_error_result));
                        } else {
                            listener.onReady();
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        listener.onError(Utils.getApp().getString(R.string.ble_error_result));
                    }
                });
    }

    /**
     * Tells the caller it succeeded before removing the lock from the local cache and posting
     * IdleEvent.
     */
    public void confirmDelete() {
        LockRequest.deleteLock(lock.getLockId(), "0", "Y",
                new DefaultHttpRequest<Object>(Object.class, null) {

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        callback.onError(errorMsg);
                    }

                    @Override
                    public void onSuccess(Object response) {
                        callback.onSuccess();
                        LockManager.deleteLock(lock.getLockNo());
                        EventBus.getDefault().post(new IdleEvent());
                    }
                });
    }
}
