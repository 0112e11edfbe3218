/*
 * Deletes a password from a lock by working with both the server and the lock over BLE. deletePwd
 * first disables the password number on the server. A password with a positive v_time is then
 * confirmed as deleted by its own id. Otherwise the lock's pending delete commands are fetched and
 * sent, the ids the lock acknowledges are collected, and they are confirmed to the server once
 * every command has answered. Results go to a PwdDeleteCallback, which can receive onError several
 * times in one run.
 */
package cn.lorbevio.locker.addlock;

import android.text.TextUtils;

import cn.lorbevio.locker.bluetooth.BleErrors;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.DeletePwdCommandResult;
import cn.lorbevio.locker.bean.result.DeletePwdResult;
import cn.lorbevio.locker.bean.result.PwdResult;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.ble.exception.BleNotEnableException;
import cn.lorbevio.locker.ble.exception.GpsNoOpenException;
import cn.lorbevio.locker.ble.exception.PermissionDeniedException;
import cn.lorbevio.locker.net.api.PwdRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.ByteUtils;

import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance serves one deletion: construct it, then call deletePwd.
 */
public class PwdDeleter {

    private Lock lock;
    private int pwdNo;
    /**
     * Set only by the second constructor; when it is null, deletePwd skips the v_time check and
     * takes the command path.
     */
    private PwdResult.Pwd pwd;

    private PwdDeleteCallback callback;

    /**
     * Without a Pwd object, the deletion always goes through the lock's pending delete commands.
     */
    public PwdDeleter(final Lock mLock, final int pwdNo, final PwdDeleteCallback callback){
        this.lock = mLock;
        this.pwdNo = pwdNo;
        this.callback = callback;
    }


    public PwdDeleter(final Lock mLock, final PwdResult.Pwd mPwd, final PwdDeleteCallback callback){
        this.lock = mLock;
        this.pwd = mPwd;
        this.pwdNo = mPwd.getPwd_no();
        this.callback = callback;
    }

    /**
     * Sends every pending delete command to the lock. array collects the acknowledged ids, which
     * are confirmed to the server once the answer count equals results.size().
     */
    private void sendDeleteCommands(final ArrayList<String> array, final ArrayList<DeletePwdResult> results) {
        // One-element array so the anonymous callbacks can update the counter. It is incremented by
        // the callbacks as each command is answered.
        final int[] num = {0};
        // Commands are sent one after another without waiting for answers; the index starts at 1,
        // so results.get(i - 1) covers the whole list.
        for (int i = 1; i <= results.size(); i++) {
            final DeletePwdResult result = results.get(i - 1);
            // Each command comes from the server base64-encoded.
            byte[] deleteBytes = ByteUtils.base64Decode(result.getCommand_val());
            String deleteId = result.getId();
            BleCommandCallback onMainThread = new BleCommandCallback() {
                @Override
                public void onFailure(ErrorType errorType, BleException exception, String message) {
                    super.onFailure(errorType, exception, message);

                    // Bluetooth off, GPS off or missing permission is reported as unavailable
                    // rather than as an error message.
                    if (exception instanceof BleNotEnableException ||
                            exception instanceof GpsNoOpenException ||
                            exception instanceof PermissionDeniedException) {
                        callback.onUnavailable();
                    } else {
                        callback.onError(toErrorMessage(errorType, exception, message));
                    }

                    // A failure still counts as an answer, so the confirmation can fire once all
                    // commands are done.
                    num[0]++;
                    // Confirmation needs at least one success. E.g. 3 commands with 1 ack and 2
                    // failures confirm that one id, while 3 failures confirm nothing and onSuccess
                    // never comes.
                    if (num[0] == results.size() && array.size() > 0) {
                        deleteByIds(array);
                    }
                }

                @Override
                public void onDataReceived(String macAddress, byte[] value, BleCmdAck ack) {
                    // Only these two ack command types with status 0 count as a deleted password.
                    // Any other ack, or none, leaves the id out of the confirmation and is reported.
                    boolean isSuccess = ack != null && ack.getStatus() == 0
                            && (ack.getCmdType() == 8206 || ack.getCmdType() == 8197);
                    if (isSuccess) {
                        array.add(deleteId);
                    } else {
                        callback.onError("删除密码失败");
                    }
                    num[0]++;
                    if (num[0] == results.size() && array.size() > 0) {
                        deleteByIds(array);
                    }
                }
            };
            BleManager.sendData(lock, deleteBytes, onMainThread);
        }
    }

    /**
     * Loads the lock's pending delete commands; a null or empty list is reported as a failure.
     */
    private void deleteFromServer() {
        PwdRequest.getDeletePwdList(lock.getLockId(), new DefaultHttpRequest<DeletePwdResult>(DeletePwdResult.class, null) {

            @Override
            public void onSuccess(List<DeletePwdResult> list) {
                if (list == null || list.size() == 0) {
                    callback.onError("删除密码失败");
                    return;
                }
                ArrayList<String> array = new ArrayList<>();
                ArrayList<DeletePwdResult> results = (ArrayList<DeletePwdResult>) list;
                sendDeleteCommands(array, results);
            }

            @Override
            public void onSuccess(DeletePwdResult bean) {

            }

            @Override
            public void onError(String errCode, String errMsg) {
                callback.onError(errMsg);
            }
        });
    }

    private static String toErrorMessage(ErrorType errorType, BleException bleException, String message) {
        return BleErrors.getErrorMessage(errorType, bleException, message);
    }

    /**
     * Joins the ids with commas, e.g. [a, b] becomes a,b once the trailing comma is cut, and
     * passes the server's answer to callback. Callers here pass a non-empty list.
     */
    private void deleteByIds(ArrayList<String> array) {
        String ids = "";
        for (String id : array) {
            ids = ids + id + ",";
        }
        ids = ids.substring(0, ids.length() - 1);
        if (TextUtils.isEmpty(ids))
            return;
        PwdRequest.confirmPwdsDeleted(ids, new DefaultHttpRequest(null, null) {

            @Override
            public void onSuccess(Object bean) {
                callback.onSuccess();
            }

            @Override
            public void onError(String errCode, String errMsg) {
                callback.onError(errMsg);
            }
        });
    }

    /**
     * 删除密码
     */
    public void deletePwd(){

        PwdRequest.disablePwdByNo(lock.getLockId(), pwdNo, new DefaultHttpRequest<DeletePwdCommandResult>(DeletePwdCommandResult.class, null) {
            @Override
            public void onSuccess(DeletePwdCommandResult result) {
                if(result == null) {
                    callback.onError("删除密码失败");
                    return;
                }
                // A password with a positive v_time is confirmed by its own id, and nothing is
                // sent to the lock.
                if (pwd != null && pwd.getV_time() > 0) {
                    ArrayList<String> array = new ArrayList<>();
                    array.add(pwd.getId());
                    deleteByIds(array);
                } else {
                    deleteFromServer();
                }
            }

            @Override
            public void onError(String errCode, String errMsg) {
                callback.onError(errMsg);
            }
        });
    }

    /**
     * onUnavailable covers missing BLE preconditions. onError may arrive once per failed command,
     * in addition to the result of the final confirmation.
     */
    public interface PwdDeleteCallback{

        void onSuccess();

        void onError(String message);

        void onUnavailable();
    }
}
