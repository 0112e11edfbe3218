/*
 * Coordinates fingerprint enrolment on a lock by combining server requests with BLE commands,
 * reporting progress and results through an AddFingerListener. Two flows run independently.
 * startAddFinger fetches an add command from the server and writes it to the lock. start begins a
 * timed poll of the lock's enrolment status, then reports the new finger to the server and writes
 * the returned data back to the lock. The lock, listener and poll interval are fixed at
 * construction, while the user id, finger name and Handler are set by start, so reportFingerAdded
 * relies on start having run first.
 */
package cn.lorbevio.locker.addlock;

import android.os.Handler;
import android.text.TextUtils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.CommandResult;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.DeleteFingerAck;
import cn.lorbevio.locker.ble.cmd.ack.QueryFingerStatusAck;
import cn.lorbevio.locker.ble.command.GoBleCmdType;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.bluetooth.BleErrors;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.interfaces.BaseView;
import cn.lorbevio.locker.net.api.CommandRequest;
import cn.lorbevio.locker.net.api.DeviceFingerRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.log.Logger;

import com.blankj.utilcode.util.Utils;
import com.clj.fastble.exception.BleException;

public class AddFingerHelper {

    // Poll interval for the finger enrolment status, in milliseconds
    private int searchInterval = 800;

    /**
     * Created in start on the calling thread, so it stays null until start runs and every poll is
     * posted to the thread that called start.
     */
    private Handler handler;

    private Lock lock;

    private AddFingerListener listener;

    /**
     * Set by start and read later by reportFingerAdded when the finger is reported to the server.
     */
    private String userId;

    private String fingerName;

    /**
     * The listener may be null; most callbacks check for null before calling it.
     */
    public AddFingerHelper(Lock lock, AddFingerListener listener) {
        this.lock = lock;
        this.listener = listener;
        // When the lock type equals Constants.LOCKER_TYPE_M2 and the software version is exactly
        // 256, polling slows from 800 ms to 2000 ms. Any other version keeps 800 ms.
        if (Constants.LOCKER_TYPE_M2 == lock.getLockType() && 256 == lock.getSwVersion()) {
            searchInterval = 2 * 1000;
        }
    }

    /**
     * Unlike the listener.onError paths, this also sends a failure report to the error log. It is
     * package-visible so that the static SaveFingerCallback can reach it through its helper
     * reference.
     */
    final void notifyError(String message) {
        if (listener != null) {
            listener.onFailure(message);
        }
        Logger.reportError("添加指纹失败 " + message);
    }

    /**
     * Used after the lock does not return a DeleteFingerAck for the written finger data. Every
     * outcome of this request and of the follow-up confirmDeviceDeleted ends in notifyError with
     * errorMessage, never with the server's own message.
     */
    private void uploadFingerId(String deviceId, String errorMessage) {
        CommandRequest.authFinger(lock.getLockId(), "1", deviceId,
                new SaveFingerCallback(this, null, null, deviceId, errorMessage));
    }

    private void requestAddFingerCommand() {
        // Failures in this step go to listener.onError rather than notifyError, so they are not
        // reported to the error log.
        CommandRequest.getCommandByAuthTime(lock.getLockId(), "3", lock.getAuthTimeStart() + "", lock.getAuthimeEnd() + "",
                new DefaultHttpRequest<CommandResult>(CommandResult.class, null) {
                    @Override
                    public void onSuccess(CommandResult result) {
                        byte[] data = null;
                        // A null result or empty command value skips the BLE write and reports the
                        // network error string through onError.
                        if (result != null && !TextUtils.isEmpty(result.getCommand_val())) {
                            data = ByteUtils.base64Decode(result.getCommand_val());
                            sendFinalCommand(data);
                        } else {
                            if (listener != null) {
                                listener.onError(Utils.getApp().getString(R.string.net_exception_back_error));
                            }
                        }
                    }

                    @Override
                    public void onError(String code, String message) {
                        super.onError(code, message);
                        if (listener != null) {
                            listener.onError(message);
                        }
                    }
                });
    }

    private void reportFingerAdded() {
        CommandRequest.addFinger(lock.getLockId(), fingerName, userId, new DefaultHttpRequest<CommandResult>(CommandResult.class, null) {
            @Override
            public void onSuccess(CommandResult result) {
                // All three must be present: the command value is decoded and written to the lock,
                // and the device id is carried to onRegistered or to uploadFingerId.
                if (result == null || TextUtils.isEmpty(result.getCommand_val()) || TextUtils.isEmpty(result.getDevice_id())) {
                    notifyError("上报指纹失败");
                    return;
                }
                writeFingerData(ByteUtils.base64Decode(result.getCommand_val()), result.getDevice_id());
            }

            @Override
            public void onError(String code, String message) {
                super.onError(code, message);
                notifyError(message);
            }
        });
    }

    /**
     * Posted by start and re-posted by pollFingerStatus after each status-2 reply; stop removes
     * any pending instance.
     */
    private Runnable searchRunnable = new Runnable() {

        @Override
        public void run() {
            pollFingerStatus();
        }
    };

    private void pollFingerStatus() {
        GoBleCmdType type = GoBleCmdType.QUERY_ADD_FINGER_STATUS;
        type.setParam(0);
        BleManager.sendCommand(lock, type, new BleCommandCallback() {

            @Override
            public void onDataReceived(String dataStr, byte[] data, BleCmdAck bleCmdAck) {
                // Any ack of another type, or a null ack, ends polling with a failure.
                if (!(bleCmdAck instanceof QueryFingerStatusAck)) {
                    notifyError("添加指纹失败");
                    return;
                }
                QueryFingerStatusAck queryFingerStatusAck = (QueryFingerStatusAck) bleCmdAck;
                // Status 0 stops polling and moves on to the server report. Status 2 reports the
                // step and schedules another poll. Any other value ends polling: for example,
                // status 4 shows the finger_full string as a toast and passes the same text to
                // onFailure.
                if (queryFingerStatusAck.getAddStatus() == 0) {
                    reportFingerAdded();
                } else if (queryFingerStatusAck.getAddStatus() == 2) {
                    Logger.reportInfo("添加指纹步骤： " + queryFingerStatusAck.getStep());
                    if (listener != null) {
                        listener.onStep(queryFingerStatusAck.getStep());
                    }
                    Logger.debug("mSearFingerInterval " + searchInterval);
                    // Polling continues only as long as each reply carries status 2. A BLE failure
                    // or any other status leaves nothing scheduled.
                    handler.postDelayed(searchRunnable, searchInterval);
                } else {
                    int msg;
                    if (3 == queryFingerStatusAck.getAddStatus()) {
                        msg = R.string.finger_hard_system_fault;
                    } else if (4 == queryFingerStatusAck.getAddStatus()) {
                        msg = R.string.finger_full;
                    } else {
                        msg = R.string.add_finger_failed;
                    }
                    ToastUtils2.showShortToast(Utils.getApp().getString(msg));
                    notifyError(Utils.getApp().getString(msg));
                }
            }

            @Override
            public void onFailure(ErrorType errorType, BleException bleException, String message) {
                super.onFailure(errorType, bleException, message);
                Logger.info("searchFingerStatus onFailure");
                notifyError(BleErrors.getErrorMessage(errorType, bleException, message));
            }
        });
    }

    private void writeFingerData(byte[] data, final String deviceId) {
        BleManager.sendData(lock, data, new BleCommandCallback() {

            @Override
            public void onDataReceived(String dataStr, byte[] data, BleCmdAck bleCmdAck) {
                // A DeleteFingerAck means the finger is registered and its device id goes to
                // onRegistered. Any other ack, or a BLE failure, sends the device id through
                // uploadFingerId, which ends in a failure report.
                if (bleCmdAck instanceof DeleteFingerAck) {
                    listener.onRegistered(deviceId);
                } else {
                    uploadFingerId(deviceId, Utils.getApp().getString(R.string.add_finger_failed));
                }
            }

            @Override
            public void onFailure(ErrorType errorType, BleException bleException, String message) {
                super.onFailure(errorType, bleException, message);
                uploadFingerId(deviceId, BleErrors.getErrorMessage(errorType, bleException, message));
            }
        });
    }

    private void sendFinalCommand(byte[] addFingerCommand) {
        BleCommandCallback bleCallback = new BleCommandCallback() {
            @Override
            public void onDataReceived(String dataStr, byte[] data, BleCmdAck bleCmdAck) {
                // A null ack, or an ack whose command type is not 8220, is reported as
                // add_finger_failed through onError.
                if (bleCmdAck == null || bleCmdAck.getCmdType() != 8220) {
                    if (listener != null) {
                        listener.onError(Utils.getApp().getString(R.string.add_finger_failed));
                    }
                    return;
                }
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure(ErrorType errorType, BleException bleException, String message) {
                super.onFailure(errorType, bleException, message);
                if (listener != null) {
                    listener.onError(BleErrors.getErrorMessage(errorType, bleException, message));
                }
            }
        };

        BleManager.sendData(lock, addFingerCommand, bleCallback);
    }

    public void start(String userId, String fingerName) {
        // Calling start again replaces the Handler, and stop can only remove a poll that is
        // pending on the latest one.
        handler = new Handler();
        this.userId = userId;
        this.fingerName = fingerName;
        // The first poll waits one interval (800 or 2000 ms) before querying the lock.
        handler.postDelayed(searchRunnable, searchInterval);
    }

    public void stop() {
        // The pending poll is removed before BLE commands are cancelled, so no new status query is
        // queued after the cancel.
        if (handler != null && searchRunnable != null) {
            handler.removeCallbacks(searchRunnable);
        }
        BleManager.cancelAll();
    }

    public void startAddFinger() {
        // Results of this flow arrive only through onSuccess or onError, never through the polling
        // callbacks.
        requestAddFingerCommand();
    }

    /**
     * Keeps an explicit reference to its helper so that the nested acknowledgement callback can
     * reach notifyError and errorMessage.
     */
    static class SaveFingerCallback extends DefaultHttpRequest<CommandResult> {
        final AddFingerHelper helper;
        final String deviceId;
        final String errorMessage;

        SaveFingerCallback(AddFingerHelper helper, Class<CommandResult> tClass, BaseView baseView, String deviceId, String errorMessage) {
            super(tClass, baseView);
            this.helper = helper;
            this.deviceId = deviceId;
            this.errorMessage = errorMessage;
        }

        @Override
        public void onSuccess(CommandResult result) {
            // Confirmation uses the same device id that was sent to authFinger.
            DeviceFingerRequest.confirmDeviceDeleted(deviceId, new SaveFingerAckCallback(this, Object.class, null));
        }

        @Override
        public void onError(String code, String message) {
            helper.notifyError(errorMessage);
        }

        static class SaveFingerAckCallback extends DefaultHttpRequest<Object> {
            final SaveFingerCallback callback;

            SaveFingerAckCallback(SaveFingerCallback callback, Class<Object> tClass, BaseView baseView) {
                super(tClass, baseView);
                this.callback = callback;
            }

            @Override
            public void onError(String code, String message) {
                callback.helper.notifyError(callback.errorMessage);
            }

            @Override
            public void onSuccess(Object result) {
                // A successful confirmation still reports errorMessage, so this chain always ends
                // in onFailure.
                callback.helper.notifyError(callback.errorMessage);
            }
        }
    }

    /**
     * onError comes only from fetching or writing the add command. onStep, onRegistered and
     * onFailure come from the polling and registering steps.
     */
    public interface AddFingerListener {

        void onStep(int step);

        void onRegistered(String deviceId);

        void onSuccess();

        void onFailure(String message);

        void onError(String message);
    }
}
