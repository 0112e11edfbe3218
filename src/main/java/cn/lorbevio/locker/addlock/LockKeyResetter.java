/*
 * Resets a lock's key through server and BLE steps. fetchResetCommand gets the reset command from
 * the server, and ResetCmdCallback handles the lock's reply. After a 0x2008 ack it disconnects
 * and, 15 seconds later, sends FETCH_KEY, whose reply FetchKeyCallback handles. The new key is
 * uploaded with uploadNewKey, after which FETCH_KEY_SUC is sent to the lock and the caller gets
 * onSuccess. The package-private retried and handler fields are shared with those callbacks and
 * with the delayed tasks.
 */
package cn.lorbevio.locker.addlock;

import android.os.Handler;
import android.util.Base64;

import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.CommandResult;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.command.GoBleCmdType;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.net.api.CommandRequest;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.log.Logger;
import cn.lorbevio.locker.net.cache.LockManager;

import com.clj.fastble.exception.BleException;

public class LockKeyResetter {

    private ResetCallback callback;
    /**
     * Shared with FetchKeyCallback and RetryFetchTask to allow exactly one retry of a failed key
     * fetch.
     */
    boolean retried;
    /**
     * Created with the no-argument Handler, so it uses the Looper of the thread that builds the
     * resetter. All delayed retries and fetches run on that thread, and the constructor needs a
     * thread that has a Looper.
     */
    Handler handler;

    public interface ResetCallback {
        void onSuccess();

        void onError(String errorMsg);

        void onStart();
    }

    public LockKeyResetter(ResetCallback callback) {
        this.callback = callback;
        handler = new Handler();
    }

    final void notifyFailure(String errorMsg) {
        if (callback != null) {
            callback.onError(errorMsg);
        }
    }

    /**
     * Entry for the key-fetch step, called only from the delayed tasks SuccessDelay, FailRetry and
     * RetryFetchTask.
     */
    final void fetchNewKey(Lock lock) {
        Logger.info("获取门锁新密钥开始，是否重试：" + retried);
        BleManager.sendCommand(lock,
                GoBleCmdType.FETCH_KEY, new FetchKeyCallback(this, lock));
    }

    /**
     * The lock's reply is only logged; neither a failed reply nor a BLE failure changes the result
     * already given to the caller.
     */
    private void sendKeyResetNotice(Lock lock) {
        Logger.info("通知门锁重置密钥结果");
        BleManager.sendCommand(lock,
                GoBleCmdType.FETCH_KEY_SUC, new BleCommandCallback() {
                    @Override
                    public void onDataReceived(String deviceMac, byte[] data, BleCmdAck parsedData) {
                        Logger.info(parsedData != null && parsedData.getStatus() == 0 ? "通知门锁重置密钥结果成功" : "通知门锁重置结果失败");
                    }

                    @Override
                    public void onFailure(ErrorType errorType, BleException e, String deviceMac) {
                        super.onFailure(errorType, e, deviceMac);
                    }
                });
    }

    private void sendResetCommand(Lock lock, byte[] resetCommand) {
        BleManager.sendData(lock, resetCommand, new ResetCmdCallback(this, lock));
    }

    /**
     * Clears and saves the cached unlock data before the upload, so the local copy is gone even if
     * the upload fails. The key is sent as base64 with NO_WRAP, meaning without line breaks.
     */
    final void uploadNewKey(Lock lock, byte[] unlockPwd) {
        lock.setUnlockData(null);
        LockManager.updateLock(lock);
        LockRequest.resetLock(lock.getLockId(), Base64.encodeToString(unlockPwd, Base64.NO_WRAP),
                new DefaultHttpRequest(null, null) {
                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        notifyFailure(errorMsg);
                    }

                    @Override
                    public void onSuccess(Object response) {
                        Logger.info("上传新密钥成功");
                        // The notice goes out and onSuccess fires at once, without waiting for the
                        // lock to answer the notice.
                        sendKeyResetNotice(lock);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
    }

    /**
     * Public entry point. It signals onStart, fetches the reset command, and sends it to the lock
     * when the request succeeds.
     */
    public void fetchResetCommand(Lock lock) {
        if (callback != null)
            callback.onStart();
        CommandRequest.getCommandBySource(lock.getLockId(), "0", "21",
                new DefaultHttpRequest<CommandResult>(CommandResult.class, null) {
                    @Override
                    public void onSuccess(CommandResult response) {
                        Logger.debug("从后台获取重置指令成功");
                        sendResetCommand(lock, ByteUtils.base64Decode(response.getCommand_val()));
                    }

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        Logger.debug("从后台获取重置指令失败，" + errorMsg);
                        notifyFailure(errorMsg);
                    }
                });
    }
}
