/*
 * Removes a member's access to a lock in a fixed chain of stages: password, then fingerprint, then
 * card, then a final server request. A stage runs only when its flag from the AuthInfoResult is
 * "Y". Each stage asks the server for a base64 delete command, sends the decoded bytes to the lock
 * over BLE, and confirms the result to the server. On success the stage clears its flag and calls
 * the next enabled stage. Server request failures, and failures in the finger and card stages, go
 * to reportError and nothing further is called. The last step, finishDelete, either exits the lock
 * for the current user or cancels the member's authorisation, depending on fromServer.
 */
package cn.lorbevio.locker.addlock;

import android.text.TextUtils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.AuthInfoResult;
import cn.lorbevio.locker.bean.result.DoorManagerResult;
import cn.lorbevio.locker.bean.result.GetDeleteFingerCmdResult;
import cn.lorbevio.locker.bean.result.GetDeletePwdCmdResult;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckDelateDoorAck;
import cn.lorbevio.locker.ble.cmd.ack.DeleteFingerAck;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.event.IdleEvent;
import cn.lorbevio.locker.net.api.DeviceFingerRequest;
import cn.lorbevio.locker.net.api.LockAuthRequest;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.net.api.PwdRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.log.Logger;
import cn.lorbevio.locker.net.cache.LockManager;

import com.blankj.utilcode.util.Utils;
import com.clj.fastble.exception.BleException;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AuthInfoDeleteOperator {

    /**
     * Target lock; its id is passed to every server request, and it is the BLE destination for
     * every command.
     */
    private Lock lock;
    /**
     * Source of the stage flags and ids, and of the user id that cancelAuthUser sends in the final
     * step.
     */
    private AuthInfoResult authInfo;
    /**
     * Set when is_lock_pwd is "Y". Cleared once the password stage ends, either because the server
     * returned no commands or because deleted ids were confirmed.
     */
    private boolean pwdDeletePending;
    /**
     * Password number passed to disablePwd; stays null when authInfo carries no lock_pwd.
     */
    private String lockPwdNo;
    private String fingerId;
    /**
     * Cleared by onFingerDeleted once the server has confirmed the fingerprint removal.
     */
    private boolean fingerEnabled;
    private String cartId;
    /**
     * Cleared by onCardDeleted after the server confirms the card removal; cartId is the id sent
     * to authDevice.
     */
    private boolean cartEnabled;
    /**
     * reportError and the cancel-auth success path check this for null, but the exitLock success
     * path and onFingerDeleted's error path call it directly.
     */
    private AuthDeleteCallback callback;
    /**
     * Chooses the final request in finishDelete: exitLock with local cache removal when true,
     * cancelAuthUser for authInfo's user when false.
     */
    private boolean fromServer;

    private static final String TAG = Logger.appTag;

    /**
     * Only the exact string "Y" turns a stage on, so null, "N" or "y" all leave it off. For
     * example, is_lock_pwd "Y", is_open_finger "N" and is_open_cart "Y" give the stages password,
     * then card, then finish.
     */
    public AuthInfoDeleteOperator(Lock lock, AuthInfoResult authInfo, boolean fromServer, AuthDeleteCallback callback) {
        this.lock = lock;
        this.authInfo = authInfo;
        this.fromServer = fromServer;
        pwdDeletePending = "Y".equals(authInfo.getIs_lock_pwd());
        fingerEnabled = "Y".equals(authInfo.getIs_open_finger());
        cartEnabled = "Y".equals(authInfo.getIs_open_cart());
        cartId = authInfo.getOpen_cart_id();
        fingerId = authInfo.getOpen_finger_id();
        if (authInfo.getLock_pwd() != null) {
            this.lockPwdNo = String.valueOf(authInfo.getLock_pwd().getPwdNo());
        }
        this.callback = callback;
    }

    /**
     * Fetches the lock's pending password-delete commands after disablePwd has succeeded; the list
     * overload of onSuccess decides what happens next.
     */
    private void fetchDeletePwdList() {
        PwdRequest.getDeletePwdCmds(lock.getLockId(), new DefaultHttpRequest<GetDeletePwdCmdResult>(GetDeletePwdCmdResult.class, null) {

            // Only the list overload below advances the chain; this single-object variant does
            // nothing.
            @Override
            public void onSuccess(GetDeletePwdCmdResult response) {

            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                reportError(errorMsg);
            }

            @Override
            public void onStart(Disposable d) {
            }

            @Override
            public void onSuccess(List<GetDeletePwdCmdResult> response) {
                // An empty list means there is nothing to remove on the lock, so the chain skips
                // both the BLE sends and the confirm request and goes straight to the next enabled
                // stage.
                if (response.isEmpty()) {
                    pwdDeletePending = false;
                    if (fingerEnabled) {
                        deleteFingerFlow();
                    } else if (cartEnabled) {
                        deleteCardFlow();
                    } else {
                        finishDelete();
                    }
                    return;
                }
                // Maps each server record id to its decoded command bytes. If an id repeats, only
                // its last command is kept. Hashtable iteration does not follow the server's
                // order, so commands may reach the lock in any order.
                Hashtable<String, byte[]> ids = new Hashtable<>();
                for (int i = 0; i < response.size(); i++) {
                    GetDeletePwdCmdResult result = response.get(i);
                    ids.put(result.getId(), ByteUtils.base64Decode(result.getCommand_val()));
                }
                deletePwdsOnLock(ids);
            }
        });
    }

    /**
     * Sends one fingerprint delete command. A DeleteFingerAck with status 0 leads to server
     * confirmation for deviceId; a DeleteFingerAck with any other status is reported as an error.
     * Replies of other types are ignored, so the chain does not move on.
     */
    private void deleteFingerOnLock(byte[] command, final String deviceId) {
        BleManager.sendData(lock, command, new BleCommandCallback() {
            @Override
            public void onDataReceived(String deviceMac, byte[] data, BleCmdAck parsedData) {
                if (parsedData instanceof DeleteFingerAck) {
                    if (parsedData.getStatus() == 0) {
                        Logger.debug("删除指纹成功");
                        onFingerDeleted(deviceId);
                    } else {
                        Logger.debug("删除指纹失败 门锁应答解析失败" + BleCmd.setOpCardResult(0));
                        reportError(Utils.getApp().getString(R.string.ble_error_finger_delete));
                    }
                }
            }

            @Override
            public void onFailure(ErrorType errorType, BleException e, String deviceMac) {
                super.onFailure(errorType, e, deviceMac);
                reportError(Utils.getApp().getString(R.string.ble_error_finger_delete));
            }
        });
    }

    /**
     * Unlike the fingerprint path, any reply that is not a BleAckDelateDoorAck, including null,
     * counts as a card delete failure.
     */
    private void deleteCardOnLock(byte[] command, final String deviceId) {
        BleManager.sendData(lock, command, new BleCommandCallback() {
            @Override
            public void onDataReceived(String deviceMac, byte[] data, BleCmdAck parsedData) {
                if (parsedData != null && parsedData instanceof BleAckDelateDoorAck) {
                    if (parsedData.getStatus() == 0) {
                        onCardDeleted(deviceId);
                    } else {
                        reportError(Utils.getApp().getString(R.string.ble_error_delete_card));
                    }
                } else {
                    reportError(Utils.getApp().getString(R.string.ble_error_delete_card));
                }
            }

            @Override
            public void onFailure(ErrorType errorType, BleException e, String deviceMac) {
                super.onFailure(errorType, e, deviceMac);
                reportError(Utils.getApp().getString(R.string.ble_error_delete_card));
            }
        });
    }

    /**
     * Last step of the chain, reached only after every enabled stage has cleared its flag, or
     * directly from startDelete when none was enabled.
     */
    private void finishDelete() {
        if (fromServer) {

            LockRequest.exitLock(lock.getLockId(), new DefaultHttpRequest<Object>(Object.class, null) {

                @Override
                public void onError(String errorCode, String errorMsg) {
                    super.onError(errorCode, errorMsg);
                    reportError(errorMsg);
                }

                @Override
                public void onStart(Disposable d) {
                }

                @Override
                public void onSuccess(Object response) {
                    // Drops the lock from the local cache and posts IdleEvent before telling the
                    // caller it succeeded.
                    LockManager.deleteLock(lock.getLockNo());
                    EventBus.getDefault().post(new IdleEvent());
                    callback.onSuccess();
                }
            });
        } else {
            LockAuthRequest.cancelAuthUser(lock.getLockId(), authInfo.getUser_id(), new DefaultHttpRequest(null, null) {
                @Override
                public void onError(String errorCode, String errorMsg) {
                    super.onError(errorCode, errorMsg);
                    reportError(errorMsg);
                }

                @Override
                public void onStart(Disposable d) {
                }

                @Override
                public void onSuccess(Object response) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            });
        }
    }

    /**
     * Runs on the worker thread started by deletePwdsOnLock. It receives only the ids the lock
     * acknowledged with status 0, joins them with commas and asks the server to mark them deleted.
     */
    private void deletePwdIds(ArrayList<String> ids) {
        Logger.debug(TAG, "上传密码删除成功信息");
        // With an empty list no confirm request is sent; each failed id was already reported.
        if (ids.size() > 0) {
            String idArray = "";
            for (String id : ids) {
                idArray = idArray + id + ",";
            }
            // Removes the trailing comma, so ["7", "9"] becomes "7,9". Because the list is
            // non-empty, the string always has at least one character to cut.
            idArray = idArray.substring(0, idArray.length() - 1);
            if (!TextUtils.isEmpty(idArray)) {
                PwdRequest.confirmPwdsDeleted(idArray, new DefaultHttpRequest<Object>(Object.class, null) {
                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        reportError(errorMsg);
                    }

                    @Override
                    public void onStart(Disposable d) {
                    }

                    @Override
                    public void onSuccess(Object response) {
                        // The password stage is complete, so the chain passes to the fingerprint
                        // or card stage, or to finishDelete.
                        pwdDeletePending = false;
                        if (fingerEnabled) {
                            deleteFingerFlow();
                        } else if (cartEnabled) {
                            deleteCardFlow();
                        } else {
                            finishDelete();
                        }
                    }
                });
            }
        }
    }

    /**
     * Single error sink for the chain. It can fire several times in one run, for example once for
     * each password the lock rejects.
     */
    private void reportError(String errorMsg) {
        if (callback != null) {
            callback.onError(errorMsg);
        }
    }

    /**
     * Asks the server for the card delete command via authDevice with cartId, then sends the
     * decoded del_command to the lock along with the response's device_id.
     */
    private void deleteCardFlow() {
        DeviceFingerRequest.authDevice(lock.getLockId(), "1", cartId, new DefaultHttpRequest<DoorManagerResult>(DoorManagerResult.class, null) {
            @Override
            public void onSuccess(DoorManagerResult response) {
                byte[] command = ByteUtils.base64Decode(response.getDel_command());
                final String deviceId = response.getDevice_id();
                deleteCardOnLock(command, deviceId);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                reportError(errorMsg);
            }

            @Override
            public void onStart(Disposable d) {
            }
        });
    }

    /**
     * Same pattern as the card stage, using authFinger with fingerId. A null response is reported
     * as a fingerprint delete error and no BLE send is made.
     */
    private void deleteFingerFlow() {
        DeviceFingerRequest.authFinger(lock.getLockId(), "1", fingerId, new DefaultHttpRequest<GetDeleteFingerCmdResult>(GetDeleteFingerCmdResult.class, null) {
            @Override
            public void onSuccess(GetDeleteFingerCmdResult response) {
                if (response != null) {
                    byte[] command = ByteUtils.base64Decode(response.getCommand_val());
                    final String deviceId = response.getDevice_id();
                    deleteFingerOnLock(command, deviceId);
                } else {
                    reportError(Utils.getApp().getString(R.string.ble_error_finger_delete));
                }
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                reportError(errorMsg);
            }

            @Override
            public void onStart(Disposable d) {
            }
        });
    }

    /**
     * Confirms the fingerprint removal to the server, then runs the card stage if it is enabled;
     * otherwise it finishes.
     */
    private void onFingerDeleted(String deviceId) {
        DeviceFingerRequest.confirmDeviceDeleted(deviceId, new DefaultHttpRequest<Object>(Object.class, null) {
            @Override
            public void onError(String errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                callback.onError(errorMsg);
            }

            @Override
            public void onStart(Disposable d) {
            }

            @Override
            public void onSuccess(Object response) {
                fingerEnabled = false;
                if (cartEnabled) {
                    deleteCardFlow();
                } else {
                    finishDelete();
                }
            }
        });
    }

    /**
     * Uses a new thread because latch.await blocks until each reply arrives. A rejected or failed
     * command is reported, but the loop still sends the remaining commands; afterwards only the
     * ids that succeeded are passed to deletePwdIds.
     */
    private void deletePwdsOnLock(final Hashtable<String, byte[]> pwds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList pwdIds = new ArrayList();
                // Sends the delete commands one by one, waiting for each reply before the next
                for (final String id : pwds.keySet()) {
                    // A fresh latch for each command makes the loop wait for that command's reply
                    // before it sends the next one.
                    final CountDownLatch latch = new CountDownLatch(1);
                    BleManager.sendData(lock, pwds.get(id), new BleCommandCallback() {
                        @Override
                        public void onDataReceived(String deviceMac, byte[] data, BleCmdAck parsedData) {
                            // Only replies of command type 0x200E or 0x2005 release the latch. Any
                            // other reply is ignored, and the loop keeps waiting.
                            if (parsedData != null && (parsedData.getCmdType() == 0x200E || parsedData.getCmdType() == 0x2005)) {
                                if (parsedData.getStatus() == 0) {
                                    Logger.debug(TAG, "删除成员密码成功 Id = " + id);
                                    pwdIds.add(id);
                                } else {
                                    reportError("删除成员密码失败");
                                }
                                latch.countDown();
                            }
                        }

                        @Override
                        public void onFailure(ErrorType errorType, BleException e, String deviceMac) {
                            super.onFailure(errorType, e, deviceMac);
                            Logger.debug(TAG, "删除成员密码失败 Id = " + id);
                            // A failed send also releases the latch so the loop can go on to the
                            // next id; that id is not added to pwdIds.
                            latch.countDown();
                            reportError("删除成员密码失败");
                        }
                    });
                    // If the wait is interrupted, the stack trace is printed and the loop moves on
                    // to the next id without knowing the result.
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                deletePwdIds(pwdIds);
            }
        }).start();
    }

    /**
     * Disables the member's password on the server first; the delete commands are fetched only
     * after that request succeeds.
     */
    private void deletePwdFlow() {
        PwdRequest.disablePwd(lock.getLockId(), lockPwdNo, new DefaultHttpRequest<Object>(Object.class, null) {
            @Override
            public void onError(String errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                reportError(errorMsg);
            }

            @Override
            public void onStart(Disposable d) {
            }

            @Override
            public void onSuccess(Object response) {
                fetchDeletePwdList();
            }
        });
    }

    /**
     * The card is the last device stage, so a confirmed card removal always leads to finishDelete.
     */
    public void onCardDeleted(String deviceId) {
        DeviceFingerRequest.confirmDeviceDeleted(deviceId, new DefaultHttpRequest<Object>(Object.class, null) {
            @Override
            public void onError(String errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                reportError(errorMsg);
            }

            @Override
            public void onStart(Disposable d) {
            }

            @Override
            public void onSuccess(Object response) {
                cartEnabled = false;
                finishDelete();
            }
        });
    }

    /**
     * Entry point. It starts at the first enabled stage in the order password, fingerprint, card.
     * With no stage enabled it goes straight to finishDelete.
     */
    public void startDelete() {
        if (pwdDeletePending) {
            deletePwdFlow();
        } else if (fingerEnabled) {
            deleteFingerFlow();
        } else if (cartEnabled) {
            deleteCardFlow();
        } else {
            finishDelete();
        }
    }

    /**
     * onSuccess fires at most once, at the end of the chain. onError can fire more than once, such
     * as for each rejected password command.
     */
    public interface AuthDeleteCallback {
        void onSuccess();

        void onError(String errorMsg);
    }

}
