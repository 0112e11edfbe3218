/*
 * Adds and deletes door cards on a lock by pairing server requests with Bluetooth exchanges, and
 * reports each outcome through the AddCardCallback given at construction. Each public entry point
 * first asks the server for a base64 lock command, decodes it and sends the bytes over BLE; the
 * lock's ack then picks the next step. A card-number add registers the card on the server once the
 * lock acks. A swipe add polls the lock until a card is read, registers it on the server, then
 * sends a result command back to the lock. A delete goes to the lock first and is confirmed on the
 * server afterwards.
 */
package cn.lorbevio.locker.addlock;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleErrors;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.CommandResult;
import cn.lorbevio.locker.bean.result.DeleteCardResult;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.AuthKeyAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckDelateDoorAck;
import cn.lorbevio.locker.ble.cmd.ack.BleSetAddDoorAck;
import cn.lorbevio.locker.ble.cmd.ack.CardSwipeAck;
import cn.lorbevio.locker.ble.command.GoBleCmdType;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.interfaces.AddCardCallback;
import cn.lorbevio.locker.net.api.LockDeviceRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.ResourceUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.clj.fastble.exception.BleException;

public class DoorCardManager {
    private Lock lock;
    private Handler handler;
    private String userId;
    private String deviceId;
    /**
     * Card slot number copied from the server's command result in setDoorCardByCardNo or
     * setDoorCardBySwipingCard and sent back when the card is registered, so one of those fetches
     * must run before registration; until then it holds 0.
     */
    private int pwdNo;
    private AddCardCallback listener;
    /**
     * Set to true by timeoutRunnable and read by queryCardRunnable and its failure path, so that
     * an unfinished or failed swipe session ends with the timeout message instead of another poll
     * or the raw BLE error.
     */
    private boolean timedOut;

    public DoorCardManager(Lock lock, String userId, String deviceId, AddCardCallback listener) {
        this.lock = lock;
        this.userId = userId;
        this.deviceId = deviceId;
        this.listener = listener;
        // The polling and timeout runnables are both posted to this main-looper handler, so
        // removeCallbacks on it cancels exactly what was scheduled here.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Polls the lock for the swipe-add status. An AuthKeyAck with status 0 and result 0 means a
     * card was read and moves on to server registration, and result 2 means the lock's card store
     * is full. Any other result polls again after 300 ms until timedOut is set. An ack that is not
     * an AuthKeyAck, or has a non-zero status, leads to no report and no further poll.
     */
    private Runnable queryCardRunnable = new Runnable() {
        @Override
        public void run() {
            BleCommandCallback callback = new BleCommandCallback() {
                @Override
                public void onDataReceived(String dataStr, byte[] data, BleCmdAck ack) {
                    if (ack instanceof AuthKeyAck && ack.getStatus() == 0) {
                        AuthKeyAck authKeyAck = ((AuthKeyAck) ack);
                        long result = authKeyAck.getResult();
                        if (result == 0) {
                            addCardToServer(authKeyAck);
                        } else if(result == 2){
                            reportFailure(ResourceUtils.getString(R.string.add_door_card_full), "0", ResourceUtils.getString(R.string.add_door_card_full));
                        } else {
                            // Once the 15 s timeout has fired, a still-pending result ends the
                            // session. Before that, polling goes on; at 300 ms between requests
                            // that allows about 50 polls, fewer once each round trip's own time is
                            // counted.
                            if(timedOut){
                                reportFailure(ResourceUtils.getString(R.string.add_card_fail_time_out), "0", ResourceUtils.getString(R.string.add_card_fail_time_out));
                            }else{
                                handler.postDelayed(queryCardRunnable,300);
                            }

                            // Returning here leaves timeoutRunnable scheduled while polling
                            // continues; only results 0 and 2 reach the cancel below.
                            return;
                        }
                        handler.removeCallbacks(timeoutRunnable);
                    }
                }

                @Override
                public void onFailure(ErrorType errorType, BleException exception, String errorMsg) {
                    // The timeout is cancelled first so it cannot fire after the session has
                    // already ended in failure.
                    handler.removeCallbacks(timeoutRunnable);
                    if (timedOut) {
                        reportFailure(ResourceUtils.getString(R.string.add_card_fail_time_out), "0", ResourceUtils.getString(R.string.add_card_fail_time_out));
                    } else {
                        // The base onFailure also gives the user feedback (a toast or a system
                        // prompt) before the mapped error code and message go to the listener.
                        super.onFailure(errorType, exception, errorMsg);
                        int error = BleErrors.toErrorCode(errorType, exception);
                        errorMsg = BleErrors.toErrorMessage(error, errorMsg);
                        reportFailure(null, String.valueOf(error), errorMsg);
                    }
                }
            };
            BleManager.sendCommand(lock, GoBleCmdType.QUERY_DOOR_CARD_ADD_STATUS, callback);
        }
    };

    /**
     * Only raises the flag; it does not stop polling itself, so the timeout is acted on when the
     * next poll answer or failure arrives.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            timedOut = true;
        }
    };

    /**
     * Last step of a delete, reached only after the lock has acked. Success reports a null device
     * id to the listener.
     */
    private void deleteCardOnServer(String deviceId) {
        LockDeviceRequest.confirmDeviceDeleted(deviceId, new DefaultHttpRequest<Object>(null, null) {
            @Override
            public void onError(String code, String message) {
                super.onError(code, message);
                reportFailure(null, code, message);
            }

            @Override
            public void onSuccess(Object data) {
                reportSuccess(null);
            }
        });
    }

    /**
     * Registers the swiped card on the server with an empty device id plus the lock's AuthKeyAck.
     * The server must return a non-empty device id, which is then sent on to informResultToLock; a
     * null result or an empty id ends in failure.
     */
    private void addCardToServer(final AuthKeyAck ack) {
        // status ok
        LockDeviceRequest.authDeviceWithKey(lock, "",pwdNo, userId, ack, new DefaultHttpRequest<DeleteCardResult>(DeleteCardResult.class, null) {
            @Override
            public void onSuccess(DeleteCardResult deleteCardResult) {
                if (deleteCardResult == null || TextUtils.isEmpty(deleteCardResult.getDevice_id())) {
                    reportFailure(ResourceUtils.getString(R.string.add_card_fail), "0", "addCardToServer-onSuccess-deleteCardResult=null");
                } else {
                    informResultToLock(deleteCardResult.getDevice_id());
                }
            }

            @Override
            public void onError(String code, String message) {
                super.onError(code, message);
                reportFailure(null, String.valueOf(code), message);
            }
        });
    }

    /**
     * Sends the server-issued card-number command to the lock. If the lock answers with an ack of
     * command type 8197 and status 0, the card is registered on the server with this manager's
     * deviceId and no ack, and the server's device id is reported as success. Any other answer,
     * including a null ack, reports the error-dialog message.
     */
    private void addDoorCardByCardNoBle(byte[] commandData) {

        BleCommandCallback callback = new BleCommandCallback() {
            @Override
            public void onDataReceived(String dataStr, byte[] data, BleCmdAck ack) {
                if (ack != null && ack.getCmdType() == 8197 && ack.getStatus() == 0) {
                    LockDeviceRequest.authDeviceWithKey(lock, deviceId, pwdNo, userId, null, new DefaultHttpRequest<DeleteCardResult>(DeleteCardResult.class, null) {
                        @Override
                        public void onSuccess(DeleteCardResult deleteCardResult) {
                            if (deleteCardResult == null) {
                                reportFailure(ResourceUtils.getString(R.string.add_card_fail), "0", "addDoorCarByCardNoBle--onDataReceived-onSuccess--deleteCardResult=null");
                            } else {
                                reportSuccess(deleteCardResult.getDevice_id());
                            }
                        }

                        @Override
                        public void onError(String code, String message) {
                            super.onError(code, message);
                            reportFailure(null, code, message);
                        }
                    });
                } else {
                    reportFailure(ResourceUtils.getString(R.string.add_door_card_error_dialog), "0", "addDoorCarByCardNoBle--onDataReceived-ack=null");
                }

            }

            @Override
            public void onFailure(ErrorType errorType, BleException exception, String errorMsg) {
                super.onFailure(errorType, exception, errorMsg);
                int error = BleErrors.toErrorCode(errorType, exception);
                errorMsg = BleErrors.toErrorMessage(error, errorMsg);
                reportFailure(null, String.valueOf(error), errorMsg);
            }
        };

        BleManager.sendData(lock, commandData, callback);
    }

    /**
     * Sends the command that starts a swipe session. A CardSwipeAck with status 0 starts the timed
     * polling loop; any other ack fails at once.
     */
    private void addDoorCardBySwipingCardBle(byte[] commandData) {

        BleCommandCallback callback = new BleCommandCallback() {
            @Override
            public void onDataReceived(String dataStr, byte[] data, BleCmdAck ack) {
                if (ack instanceof CardSwipeAck && ack.getStatus() == 0) {
                    // The timeout is set to 15 × 1000 = 15,000 ms, and the flag is cleared before
                    // the first poll is posted, so a flag left true by an earlier session cannot
                    // end this one on its first answer.
                    handler.postDelayed(timeoutRunnable, 15 * 1000);
                    timedOut = false;
                    handler.post(queryCardRunnable);
                } else {
                    reportFailure(ResourceUtils.getString(R.string.add_door_card_error_dialog), "0", "addDoorCarBySwipingCardBle-onDataReceived-ack is wrong");
                }

            }

            @Override
            public void onFailure(ErrorType errorType, BleException exception, String errorMsg) {
                super.onFailure(errorType, exception, errorMsg);
                int error = BleErrors.toErrorCode(errorType, exception);
                errorMsg = BleErrors.toErrorMessage(error, errorMsg);
                reportFailure(null, String.valueOf(error), errorMsg);
            }
        };

        BleManager.sendData(lock, commandData, callback);
    }

    /**
     * The deviceId parameter comes from the server's unauth response, not from the field of the
     * same name, and is what deleteCardOnServer confirms.
     */
    private void deleteDoorCardByBle(byte[] commandData, final String deviceId) {
        BleCommandCallback callback = new BleCommandCallback() {
            @Override
            public void onDataReceived(String dataStr, byte[] data, BleCmdAck ack) {
                // Either a BleAckDelateDoorAck or a generic ack of type 8197, with status 0, counts as
                // a lock-side delete.
                if (ack != null && ((ack instanceof BleAckDelateDoorAck) || ack.getCmdType() == 8197) && ack.getStatus() == 0) {
                    deleteCardOnServer(deviceId);
                } else {
                    reportFailure(ResourceUtils.getString(R.string.lock_delete_fail_retry), "0", "deleteDoorCardByBle-onDataReceived-ack is wrong");
                }
            }

            @Override
            public void onFailure(ErrorType errorType, BleException exception, String errorMsg) {
                super.onFailure(errorType, exception, errorMsg);
                int error = BleErrors.toErrorCode(errorType, exception);
                errorMsg = BleErrors.toErrorMessage(error, errorMsg);
                reportFailure(null, String.valueOf(error), errorMsg);
            }
        };

        BleManager.sendData(lock, commandData, callback);
    }

    /**
     * Tells the lock the server accepted the card. Any BleSetAddDoorAck counts as success, whatever
     * its status.
     */
    private void informResultToLock(final String deviceId) {

        BleCommandCallback callback = new BleCommandCallback() {
            @Override
            public void onDataReceived(String dataStr, byte[] data, BleCmdAck ack) {

                if (ack instanceof BleSetAddDoorAck) {
                    reportSuccess(deviceId);
                } else {
                    reportFailure(ResourceUtils.getString(R.string.add_card_fail), "0", "informResultToLock-onDataReceived-ack is wrong");
                }
            }

            @Override
            public void onFailure(ErrorType errorType, BleException exception, String errorMsg) {
                super.onFailure(errorType, exception, errorMsg);
                int error = BleErrors.toErrorCode(errorType, exception);
                errorMsg = BleErrors.toErrorMessage(error, errorMsg);
                reportFailure(null, String.valueOf(error), errorMsg);
            }
        };

        // Unlike the add and delete commands, this one is chosen by command type and does not use
        // server-issued bytes; deviceId is only carried through to reportSuccess.
        BleManager.sendCommand(lock, GoBleCmdType.SET_DOOR_CARD_RESULT, callback);
    }

    /**
     * errMsg is the text handed to the listener and is null for server and BLE errors; errCode and
     * logMsg go only to Logger.reportError. The error is logged even when no listener is set.
     */
    private void reportFailure( String errMsg, String errCode, String logMsg) {
        Logger.reportError(String.format("doorCard failed! logCode=%s,logMsg=%s", errCode, logMsg));
        if (listener == null) {
            return;
        }
        listener.onFailure(errMsg);
    }

    /**
     * deviceId is null for deletes and is the server-issued id for adds.
     */
    private void reportSuccess(String deviceId) {
        if (listener == null) {
            return;
        }
        listener.onSuccess(deviceId);
    }

    /**
     * Starts a card-number add. The server's command_val must be present and must decode to at
     * least one byte; pwdNo is stored before the bytes are sent, so the later registration uses
     * it.
     */
    public void setDoorCardByCardNo() {
        LockDeviceRequest.getAuthCommand(lock, deviceId, new DefaultHttpRequest<CommandResult>(CommandResult.class, null) {
            @Override
            public void onSuccess(CommandResult commandResult) {
                if (commandResult == null || commandResult.getCommand_val() == null) {
                    reportFailure(ResourceUtils.getString(R.string.add_card_fail), "0", "setDoorCardByCardNo--commandResult=null");
                    return;
                }
                String value = commandResult.getCommand_val();
                byte[] data = ByteUtils.base64Decode(value);
                if (data == null || data.length == 0) {
                    reportFailure(ResourceUtils.getString(R.string.add_card_fail), "0", "setDoorCardByCardNo--data=null");
                } else {
                    pwdNo = commandResult.getPwd_no();
                    addDoorCardByCardNoBle(data);
                }
            }

            @Override
            public void onError(String code, String message) {
                super.onError(code, message);
                reportFailure(null, code, message);
            }
        });

    }

    /**
     * Starts a swipe add. It runs the same fetch, decode and pwdNo steps as setDoorCardByCardNo,
     * then hands the bytes to the swipe flow instead.
     */
    public void setDoorCardBySwipingCard() {
        LockDeviceRequest.getAuthCommand(lock, deviceId, new DefaultHttpRequest<CommandResult>(CommandResult.class, null) {
            @Override
            public void onSuccess(CommandResult commandResult) {
                if (commandResult == null || commandResult.getCommand_val() == null) {
                    reportFailure(ResourceUtils.getString(R.string.add_card_fail), "0", "setDoorCardBySwipingCard-commandResult=null");
                    return;
                }
                String value = commandResult.getCommand_val();
                byte[] data = ByteUtils.base64Decode(value);
                if (data == null || data.length == 0) {
                    reportFailure(ResourceUtils.getString(R.string.add_card_fail), "0", "setDoorCardBySwipingCard-data=null");
                } else {
                    pwdNo = commandResult.getPwd_no();
                    addDoorCardBySwipingCardBle(data);
                }
            }

            @Override
            public void onError(String code, String message) {
                super.onError(code, message);
                reportFailure(null, code, message);
            }
        });
    }

    /**
     * Starts a delete. The server's unauth response must hold both a del_command that decodes to a
     * non-empty byte array and a non-empty device_id; the device_id is carried through the lock
     * step to the server confirmation.
     */
    public void deleteDoorCard(String doorCardId) {
        LockDeviceRequest.unauthDevice(lock, doorCardId, new DefaultHttpRequest<DeleteCardResult>(DeleteCardResult.class, null) {
            @Override
            public void onSuccess(DeleteCardResult deleteCardResult) {
                if (deleteCardResult == null || TextUtils.isEmpty(deleteCardResult.getDel_command())) {
                    reportFailure(ResourceUtils.getString(R.string.add_card_fail), "0", "deleteDoorCard-deleteCardResult=null");
                    return;
                }
                String value = deleteCardResult.getDel_command();
                byte[] data = ByteUtils.base64Decode(value);
                String deviceId = deleteCardResult.getDevice_id();
                if (data == null || data.length == 0 || TextUtils.isEmpty(deviceId)) {
                    reportFailure(ResourceUtils.getString(R.string.add_card_fail), "0", "deleteDoorCard-data=null");
                } else {
                    deleteDoorCardByBle(data, deviceId);
                }
            }

            @Override
            public void onError(String code, String message) {
                super.onError(code, message);
                reportFailure(null, code, message);
            }
        });
    }

}
