/*
 * Unlocks a Bluetooth lock and then syncs the lock's battery level and opening history with the
 * server. unlock reloads the saved lock, refuses a repeat attempt within 4 seconds and drops a
 * cached unlock command older than two hours. When no command is cached it fetches one over HTTP,
 * and it then sends the command over BLE through unlockWithCommand. A confirmed unlock stamps the
 * lock, reports success and starts syncAfterUnlock, which may query power and then asks the lock
 * for its history. History records go to the server in one or two requests, after which the lock
 * is told they were received; the class keeps no state of its own and reads and saves locks
 * through LockManager.
 */
package cn.lorbevio.locker.addlock;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.CommandResult;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.HistoryAck;
import cn.lorbevio.locker.ble.cmd.ack.BleGetLockPowerAck;
import cn.lorbevio.locker.ble.cmd.ack.BleUnlockAck;
import cn.lorbevio.locker.ble.command.GoBleCmdType;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.ble.exception.PermissionDeniedException;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.api.CommandRequest;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.ResourceUtils;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.log.Logger;

import com.clj.fastble.exception.BleException;
import com.clj.fastble.exception.TimeoutException;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, and each operation takes its Lock and its callback as arguments.
 */
public class LockController {
    private static final String TAG = Logger.appTag;

    /**
     * Sends keyBytes to the lock over BLE and turns the outcome into callback calls. Each failure
     * type becomes unLockFail with a numeric code. A success ack also stamps the lock and starts
     * the post-unlock sync.
     */
    private static void unlockWithCommand(final Lock currentLock, byte[] keyBytes, final UnlockCallback callback) {
        BleCommandCallback bleCallback = new BleCommandCallback() {
            @Override
            public void onFailure(ErrorType errorType, BleException exception, String message) {
                // The base failure handling runs first for every error type, before the code
                // chosen below is reported.
                super.onFailure(errorType, exception, message);
                switch (errorType) {
                    case ScanError:
                        callback.unLockFail(2, ResourceUtils.getString(R.string.scan_to_lock_no_find));
                        break;
                    case ConnectError:
                        // A connection timeout gets its own code, 7; any other connect failure
                        // falls back to the generic retry code, 3.
                        if (exception instanceof TimeoutException) {
                            callback.unLockFail(7, ResourceUtils.getString(R.string.lock_connect_timeout));
                        } else {
                            callback.unLockFail(3, ResourceUtils.getString(R.string.unlock_fail_retry));
                        }
                        break;
                    case SendDataError:
                        boolean isTimeout = exception instanceof TimeoutException;
                        if (isTimeout) {
                            callback.unLockFail(6, ResourceUtils.getString(R.string.unlock_fail_timeout));
                            // After a send timeout the cached command is cleared and saved, so the
                            // next unlock fetches a new command from the server instead of
                            // resending this one.
                            currentLock.setUnlockData(null);
                            LockManager.saveLock(currentLock);
                        } else {
                            callback.unLockFail(5, ResourceUtils.getString(R.string.unlock_fail_recheck_network));
                        }
                        break;
                    case OtherError:
                        // Missing location permission reports code 5, the same code as a
                        // non-timeout send error, but with a different message.
                        if (exception instanceof PermissionDeniedException) {
                            callback.unLockFail(5, ResourceUtils.getString(R.string.location_permission));
                        } else {
                            callback.unLockFail(3, ResourceUtils.getString(R.string.unlock_fail_retry));
                        }
                        break;
                    case DisConnectError:
                        callback.unLockFail(3, ResourceUtils.getString(R.string.unlock_fail_retry));

                        // A disconnect also discards the cached command, as a send timeout does.
                        currentLock.setUnlockData(null);
                        LockManager.saveLock(currentLock);
                        break;
                    // Notify and DH failures share code 4.
                    case NotifyError:
                    case DhError:
                        callback.unLockFail(4, ResourceUtils.getString(R.string.unlock_fail));
                        break;
                    default:
                        callback.unLockFail(3, ResourceUtils.getString(R.string.unlock_fail_retry));
                        break;
                }
            }

            @Override
            public void onDataReceived(String macAddress, byte[] value, BleCmdAck ack) {
                // Acks of any other type are ignored, and the callback hears nothing for them.
                if (ack instanceof BleUnlockAck) {
                    // Status 0 is the only success; any other status reports code 1.
                    if (ack.getStatus() == 0) {
                        // 开门成功
                        currentLock.setLastUnlockTime(System.currentTimeMillis());
                        // The saved unlock time is what lets unlock refuse a second attempt within
                        // the next 4 seconds.
                        LockManager.saveLock(currentLock);
                        callback.unLockSuc();

                        // The sync starts after the caller has already heard of success, so sync
                        // failures never reach this callback.
                        LockController.syncAfterUnlock(currentLock);
                    } else {
                        callback.unLockFail(1, ResourceUtils.getString(R.string.open_door_fail));
                    }
                }
            }
        };
        BleManager.sendData(currentLock, keyBytes, bleCallback);

    }

    /**
     * Builds a record for the unlock the app just made: the current time in whole seconds, opWay 0
     * and pwdNo 0xFF. opWay 0 makes uploadRecordBatch attach the current user's id.
     */
    private static HistoryAck.HistoryRecord buildUnlockRecord() {
        // HistoryRecord is a non-static inner class, so a throwaway HistoryAck instance is needed
        // to create it.
        HistoryAck.HistoryRecord newRecord = new HistoryAck().new HistoryRecord();
        // Seconds match uploadRecordBatch, which multiplies opTime by 1000 to get back to
        // milliseconds.
        newRecord.opTime = (int) (System.currentTimeMillis() / 1000);
        newRecord.opWay = 0;
        newRecord.pwdNo = 0xFF;
        return newRecord;
    }

    private static void requestUnlockCommand(final Lock lock, DefaultHttpRequest<CommandResult> callback) {
        CommandRequest.getCommandBySource(lock.getLockId(), "1", "21", callback);
    }

    private static void syncAfterUnlock(Lock lock) {
        // Reloads the lock by its number, so the sync works on the saved copy that carries the new
        // unlock time.
        lock = LockManager.getLockByNo(lock.getLockNo());

        // checkStatus is true here, so power is queried only if it was last uploaded more than 120
        // minutes ago.
        queryPowerIfStale(true, lock, null);
        syncRecords(lock);
    }

    /**
     * Tells the lock that its history reached the server; success and failure are only logged.
     */
    private static void sendHistorySucCmd(final Lock currentLock) {
        Logger.debug(TAG, "发送获取开门历史记录成功消息");
        BleManager.sendCommand(currentLock, GoBleCmdType.GET_HISTORY_SUC, new BleCommandCallback() {
            @Override
            public void onDataReceived(String macAddress, byte[] value, BleCmdAck ack) {
                Logger.debug(TAG, "发送获取开门历史记录成功消息 onDataReceived ack = " + ack);
            }

            @Override
            public void onFailure(ErrorType errorType, BleException exception, String message) {
                super.onFailure(errorType, exception, message);
                Logger.error(TAG, "发送获取开门历史记录成功消息 onFailure");
            }
        });
    }


    /**
     * fromUnlock true adds the app's own unlock record for the supported lock types. needNotify
     * false keeps the base failure handling silent, and no callback is given.
     */
    private static void syncRecords(Lock lock) {
        syncHistory(true, false, lock, null);
    }

    /**
     * Asks the lock for its stored opening history and passes any HistoryAck on to uploadRecords.
     * needNotify decides whether the base failure handling runs. A non-null callback hears of a
     * BLE failure here or of the upload result later, at most once per call.
     */
    public static void syncHistory(final boolean fromUnlock, final boolean needNotify, final Lock lock, final SyncCallback callback) {
        Logger.debug(TAG, "同步开门记录");
        BleManager.sendCommand(lock, GoBleCmdType.GET_HISTORY, new BleCommandCallback() {
            @Override
            public void onFailure(ErrorType errorType, BleException exception, String message) {
                if (needNotify) {
                    super.onFailure(errorType, exception, message);
                }

                if (callback != null) {
                    callback.onFailure();
                }
                Logger.debug(TAG, "同步开门记录，失败");
            }

            @Override
            public void onDataReceived(String macAddress, byte[] value, BleCmdAck ack) {
                Logger.debug(TAG, "同步开门记录，成功");
                // Any other ack type is dropped without calling callback.
                if (ack instanceof HistoryAck) {
                    LockController.uploadRecords(fromUnlock, lock, ((HistoryAck) ack).getRecords(), callback);
                }
            }
        });
    }

    public static void unlock(final Lock mlock, final UnlockCallback callback) {

        // 获取真正的lock
        Lock lock = LockManager.getLockByNo(mlock.getLockNo());
        if (lock == null) {
            ToastUtils2.showShortToast("数据异常，请重启APP");
            callback.unLockFail(100, "数据异常");
            return;
        }

        // 判断是否在短时间内连续开门
        long currentTime = System.currentTimeMillis();
        long lastUnlockTime = lock.getLastUnlockTime();
        // The gap must be strictly between 0 and 4000 ms, e.g. a last unlock at 10 000 and now 12
        // 500 gives 2 500 and is refused. A last unlock time in the future gives a negative gap
        // and does not block.
        if (currentTime - lastUnlockTime < 4000 && currentTime - lastUnlockTime > 0) {
            // 在短时间内连续开门，不作处理
            callback.unLockFail(100, ResourceUtils.getString(R.string.unlock_warning));
            return;
        }

        // 7 200 000 ms is two hours; a command stored at 1 000 000 expires once the clock passes 8
        // 200 000.
        if (currentTime > (lock.getUnlockDataUpdateTime() + 7200000)) {
            Logger.debug(TAG, "指令过期");
            lock.setUnlockData(null);
            LockManager.saveLock(lock);
        }
        // The lock is read again after the possible save, so the key checked below reflects a
        // cleared command.
        lock = LockManager.getLockByNo(lock.getLockNo());
        if (lock != null) {
            final Lock currentLock = lock;
            final byte[] theKey = currentLock.getUnlockData();
            // With no cached command, one is fetched from the server, cached with a fresh
            // timestamp and then sent; a failed fetch reports code 8.
            if (theKey == null) {
                LockController.requestUnlockCommand(currentLock, new DefaultHttpRequest<CommandResult>(CommandResult.class, null) {
                    @Override
                    public void onStart(Disposable disposable) {

                    }

                    @Override
                    public void onSuccess(CommandResult commandResult) {
                        Logger.debug(TAG, "获取开门指令成功！");
                        // The command arrives base64-encoded and is stored as raw bytes.
                        byte[] keyBytes = ByteUtils.base64Decode(commandResult.getCommand_val());

                        currentLock.setUnlockData(keyBytes);
                        currentLock.setUnlockDataUpdateTime(System.currentTimeMillis());
                        LockManager.saveLock(currentLock);
                        unlockWithCommand(currentLock, currentLock.getUnlockData(), callback);
                    }

                    @Override
                    public void onError(String errCode, String errMsg) {
                        ToastUtils2.showShortToast(errMsg);
                        Logger.debug(TAG, "无法获取开门指令！ getCommand fail");
                        callback.unLockFail(8, ResourceUtils.getString(R.string.unlock_offline_failed));
                    }
                });

            } else {

                // 直接发蓝牙指令
                unlockWithCommand(currentLock, theKey, callback);
            }
        } else {
            // 到最后锁依然不存在
            Logger.debug(TAG, "无法获取开门指令！ theKey is null!!");
            callback.unLockFail(8, ResourceUtils.getString(R.string.error_com_command_null));
        }
    }

    /**
     * Always sends the power command, whenever power was last uploaded.
     */
    public static void queryPower(Lock lock, PowerCallback callback) {
        // 这个方法里面 不去实时的判断时候应该去更新电量
        queryPowerIfStale(false, lock, callback);
    }

    /**
     * With checkStatus, the query is skipped when the last upload is less than 120 minutes old.
     * The default failure handling runs only for an explicit query that has a callback.
     */
    public static void queryPowerIfStale(final boolean checkStatus, final Lock lock, final PowerCallback callback) {
        long lastUploadPowerTime = lock.getLastUploadPowerTime();
        // 120 * 60 * 1000 is 7 200 000 ms. E.g. a last upload at 0 and now 3 600 000 returns with
        // no BLE traffic and no callback.
        if (checkStatus && System.currentTimeMillis() - lastUploadPowerTime < (120 * 60 * 1000)) {
            return;
        }
        Logger.debug(TAG, "send get power cmd!");
        BleManager.sendCommand(lock, GoBleCmdType.GET_POWER, new BleCommandCallback() {
            @Override
            public void onFailure(ErrorType errorType, BleException exception, String message) {
                Logger.debug(TAG, "updatePower onFailure!");
                if (!checkStatus && null != callback) {
                    super.onFailure(errorType, exception, message);
                }

                // The callback hears of a failure even when checkStatus is true.
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onDataReceived(String macAddress, byte[] value, BleCmdAck ack) {
                Logger.debug(TAG, "updatePower onDataReceived!");
                if (ack instanceof BleGetLockPowerAck) {
                    Logger.debug(TAG, "updatePower onDataReceived ack.getStatus() = " + ack.getStatus());
                    // On status 0 the level goes to the server and to callback, and is cached with
                    // a new upload time that restarts the 120-minute window. A non-zero status or
                    // another ack type calls neither callback method.
                    if (ack.getStatus() == 0) {
                        // 成功
                        LockController.uploadPower(lock.getLockId(), ((BleGetLockPowerAck) ack).getPower());

                        if (callback != null) {
                            callback.onSuccess(((BleGetLockPowerAck) ack).getPower());
                        }
                        lock.setPower(((BleGetLockPowerAck) ack).getPower());
                        lock.setLastUploadPowerTime(System.currentTimeMillis());
                        LockManager.saveLock(lock);
                    }
                }
            }
        });
    }

    /**
     * After an unlock, appends the app's own unlock record for the three listed lock types, then
     * posts the records. Up to 50 go in one request. More are split into the first 50 and all the
     * rest, and the second request starts only after the first succeeds.
     */
    private static void uploadRecords(boolean fromUnlock, Lock lock, List<HistoryAck.HistoryRecord> uploadRecords, SyncCallback callback) {
        if (lock.getLockType() == Constants.LOCKER_TYPE_F0
                || lock.getLockType() == Constants.LOCKER_TYPE_BLE
                || lock.getLockType() == Constants.LOCKER_TYPE_BLE_INSIDE) {
            if (fromUnlock) {
                if (uploadRecords == null) {
                    // A null list from the ack is replaced, so the unlock record can still be
                    // added.
                    uploadRecords = new ArrayList<>();
                }
                uploadRecords.add(buildUnlockRecord());
            }
        }
        // A null or empty list ends in onFailure, so a lock with nothing to upload reports
        // failure, not success.
        if (uploadRecords != null && uploadRecords.size() > 0) {
            Logger.debug(TAG, "开门记录条数:" + uploadRecords.size());
            // E.g. 30 records go in a single request, while 120 go as 50 and then 70.
            if (uploadRecords.size() <= 50) {
                uploadRecordBatch(lock.getLockId(), uploadRecords, new DefaultHttpRequest<Object>(Object.class,null) {
                    @Override
                    public void onStart(Disposable disposable) {

                    }

                    @Override
                    public void onSuccess(Object object) {
                        Logger.debug(TAG, "上传开门记录（<50）成功");
                        // GET_HISTORY_SUC goes to the lock only after the server has accepted
                        // every record.
                        sendHistorySucCmd(lock);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(String errCode, String errMsg) {
                        Logger.debug(TAG, "上传开门记录（<50）失败");
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });
            } else {
                List<HistoryAck.HistoryRecord> subRecords = new ArrayList<>();
                for (int i = 0; i < 50; i++) {
                    subRecords.add(uploadRecords.get(i));
                }
                // subList is a view backed by the original list, and the second request uses it.
                uploadRecords = uploadRecords.subList(50, uploadRecords.size());
                final List<HistoryAck.HistoryRecord> finalUploadRecords = uploadRecords;
                uploadRecordBatch(lock.getLockId(), subRecords, new DefaultHttpRequest<Object>(Object.class,null) {
                    @Override
                    public void onStart(Disposable disposable) {

                    }

                    @Override
                    public void onSuccess(Object object) {
                        Logger.debug(TAG, "上传前半部分成功");
                        uploadRecordBatch(lock.getLockId(), finalUploadRecords, new DefaultHttpRequest<Object>(Object.class,null) {
                            @Override
                            public void onStart(Disposable disposable) {

                            }

                            @Override
                            public void onSuccess(Object object) {
                                Logger.debug(TAG, "上传后半部分成功");
                                sendHistorySucCmd(lock);
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            }

                            @Override
                            public void onError(String errCode, String errMsg) {
                                // A failed second request reports onFailure to the callback, and
                                // GET_HISTORY_SUC is not sent.
                                Logger.debug(TAG, "上传后半部分失败");
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String errCode, String errMsg) {
                        // If the first request fails, the rest of the records are never sent.
                        Logger.debug(TAG, "上传前半部分失败");
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });
            }
        } else {
            Logger.error(TAG, "没有缓存的开门记录！");
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Turns the records into a JSON array and posts it as one string. Only opWay 0 records carry
     * open_user_id; every record carries pwd_no and op_way. A record whose JSON building throws is
     * left out, and the others are still sent.
     */
    public static void uploadRecordBatch(String lockId, List<HistoryAck.HistoryRecord> records, DefaultHttpRequest<Object> callback) {
        Logger.debug(TAG, "上传开门记录条数:" + records.size());
        JSONArray array = new JSONArray();
        for (HistoryAck.HistoryRecord record : records) {
            try {
                JSONObject recordJson = new JSONObject();
                recordJson.put("lock_id", lockId);
                // 1000L forces long arithmetic, e.g. opTime 1 700 000 000 gives 1 700 000 000 000
                // ms without int overflow.
                recordJson.put("op_time", record.opTime * 1000L);
                if (record.opWay == 0) {
                    // The user id is read at upload time, not when the record was made.
                    recordJson.put("open_user_id", LockManager.getCurrentUser().getUserId());
                    recordJson.put("pwd_no", record.pwdNo);
                } else {
                    recordJson.put("pwd_no", record.pwdNo);
                }
                recordJson.put("op_way", record.opWay);
                array.put(recordJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 通过服务器上传
        LockRequest.uploadOpenHistory(array.toString(), callback);
    }

    /**
     * Errors from the power upload are ignored.
     */
    private static void uploadPower(String lockId, int power) {
        LockRequest.uploadPowerHistory(lockId, power, new DefaultHttpRequest<Object>(Object.class,null) {
            @Override
            public void onStart(Disposable disposable) {

            }

            @Override
            public void onSuccess(Object object) {
                Logger.debug(TAG, "upload power success!");
            }

            @Override
            public void onError(String errCode, String errMsg) {

            }
        });
    }

    /**
     * Receives the result of queryPower and queryPowerIfStale; neither method is called when the
     * check is skipped because power was uploaded recently.
     */
    public interface PowerCallback {

        void onSuccess(int power);

        void onFailure();
    }

    /**
     * unLockFail gets a numeric code and a message for the user; the codes used here are 1 to 8
     * and 100.
     */
    public interface UnlockCallback {

        void unLockSuc();

        void unLockFail(int i, String message);
    }

    /**
     * syncHistory calls this at most once per call, either for a BLE failure or after the upload
     * ends.
     */
    public interface SyncCallback {

        void onSuccess();

        void onFailure();
    }
}
