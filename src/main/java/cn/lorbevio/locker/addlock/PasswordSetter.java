/*
 * Changes a password on a lock in two stages: the server first produces an encoded lock command
 * for the new password and validity period, and that command is then written to the lock over BLE.
 * The caller hears onSuccess only when the lock acknowledges it. Any lock-side failure reports the
 * failure and then tells the server about it through reportPwdDeleteFailed with the password
 * number, whose own error is reported as a second failure.
 */
package cn.lorbevio.locker.addlock;

import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.SetPwdCommandResult;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.ble.exception.BleNotEnableException;
import cn.lorbevio.locker.ble.exception.GpsNoOpenException;
import cn.lorbevio.locker.ble.exception.PermissionDeniedException;
import cn.lorbevio.locker.bluetooth.BleErrors;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.net.api.PwdRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.ByteUtils;

import com.clj.fastble.exception.BleException;

public class PasswordSetter {
    private Lock lock;
    private String password;
    private String startDate;
    private String endDate;
    private PasswordCallback callback;
    private String newPassword;

    public PasswordSetter(Lock lock, String password, String newPassword, String startDate, String endDate, PasswordCallback callback) {
        this.lock = lock;
        this.password = password;
        this.newPassword = newPassword;
        this.startDate = startDate;
        this.endDate = endDate;
        this.callback = callback;
    }

    private static String toErrorMessage(ErrorType errorType, BleException exception, String command) {
        return BleErrors.getErrorMessage(errorType, exception, command);
    }

    /**
     * Success needs an acknowledgement of command type 8197 with status 0; a null acknowledgement,
     * another type or a non-zero status all go to the failure branch.
     */
    private void handleAck(int pwdNo, BleCmdAck ack) {
        if (ack != null && ack.getCmdType() == 8197) {
            if (ack.getStatus() == 0) {
                callback.onSuccess();
                return;
            }
        }
        callback.onFailure("设置密码失败");
        // Runs after the caller has already been told of the failure, so the server also learns
        // that this password number was not applied.
        confirmPassword(pwdNo);
    }

    private void sendPwdCommand(byte[] data, final int pwdNo) {

        // This local name hides the field, so inside the anonymous class the caller's callback is
        // reached as PasswordSetter.this.callback.
        BleCommandCallback callback = new BleCommandCallback() {
            @Override
            public void onDataReceived(String mac, byte[] data, BleCmdAck ack) {
                handleAck(pwdNo, ack);
            }

            @Override
            public void onFailure(ErrorType errorType, BleException exception, String command) {
                super.onFailure(errorType, exception, command);
                // Bluetooth off, location off or a missing permission go to onPermissionDenied;
                // every other failure gets the message built by BleErrors.
                if (exception instanceof BleNotEnableException || exception instanceof GpsNoOpenException || exception instanceof PermissionDeniedException) {
                    PasswordSetter.this.callback.onPermissionDenied();
                } else {
                    PasswordSetter.this.callback.onFailure(toErrorMessage(errorType, exception, command));
                }
                confirmPassword(pwdNo);
            }
        };
        BleManager.sendData(lock, data, callback);
    }

    private void confirmPassword(int pwdNo) {
        PwdRequest.reportPwdDeleteFailed(lock.getLockId(), pwdNo, new DefaultHttpRequest<Object>(null, null) {

            @Override
            public void onSuccess(Object result) {

            }

            @Override
            public void onError(String code, String msg) {
                // A failure of this report reaches the caller as an extra onFailure after the one
                // already sent.
                callback.onFailure(msg);
            }
        });
    }

    public void requestSetPassword() {
        PwdRequest.editMultiplePwd(lock.getLockId(), password, newPassword, startDate, endDate, new DefaultHttpRequest<SetPwdCommandResult>(SetPwdCommandResult.class, null) {

            @Override
            public void onSuccess(SetPwdCommandResult result) {
                // With no result there is no command to send, so the lock is never contacted and
                // no failure is reported back to the server.
                if (result == null) {
                    callback.onFailure("设置密码失败");
                } else {
                    // The command arrives Base64-encoded and is sent to the lock as raw bytes;
                    // pwdNo is kept for the failure report.
                    byte[] data = ByteUtils.base64Decode(result.getCommand_val());
                    int pwdNo = result.getPwd_no();
                    sendPwdCommand(data, pwdNo);
                }
            }

            @Override
            public void onError(String code, String msg) {
                callback.onFailure(msg);
            }
        });
    }

    public interface PasswordCallback {
        void onSuccess();

        void onFailure(String msg);

        void onPermissionDenied();
    }
}
