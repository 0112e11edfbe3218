/*
 * Runs the steps for adding a Bluetooth lock: a server-side bind-status check, an install-code
 * query and entry for lock types that need it, reading the lock's key over Bluetooth, registering
 * that key with the backend, and confirming back to the lock. Each step starts the next from
 * inside its Bluetooth or HTTP callback, so the flow is asynchronous and results reach the caller
 * only through AddLockCallback. The mac, hwVersion and swVersion fields are shared state, filled
 * by startAddLock or by scan results and read by later steps. After onKeyReady, syncTime starts a
 * second chain that sets the lock time and then the function password, and finally reads and
 * uploads the battery level.
 */
package cn.lorbevio.locker.addlock;

import android.text.TextUtils;

import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.bean.result.BindLockResult;
import cn.lorbevio.locker.bean.LockInstallStatusBean;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeyAck;
import cn.lorbevio.locker.ble.cmd.ack.BleGetLockPowerAck;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.ble.command.GoBleCmdType;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.bluetooth.BleErrors;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.net.api.LockSettingRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.LockHelper;
import cn.lorbevio.locker.utils.log.Logger;

import com.clj.fastble.exception.BleException;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class AddLockHelper {

    /**
     * Hardware and software versions sent with the key in uploadLockKey; startAddLock sets them
     * only when the passed value is positive, and scan results in checkInstallCode and fetchKey
     * overwrite them.
     */
    private short hwVersion;
    private short swVersion;
    /**
     * Bluetooth address of the lock being added. While it is empty, the query and key commands
     * find the lock by its number instead, and notifyKeyResult and setInstallCode fail at once.
     */
    public String mac;
    /**
     * May be null; every listener call in this class checks it first, so steps still run but
     * report nothing.
     */
    private AddLockCallback listener;

    /**
     * onKeyReady receives the function-password command returned by the server, the value syncTime
     * takes as its string argument.
     */
    public interface AddLockCallback {
        //检查绑定状态的回调
        void onBindStatus(List<LockInstallStatusBean> statusBeans, String errMsg, String lockNo, int lockType, String installCode);

        //是否需要安装码
        void onInstallCodeRequired(boolean required, String lockNo, int lockType);

        //添加锁错误
        void onError(String lockNo, String errInfo);

        //已通知门锁获取密钥成功
        void onKeyReady(Lock lock, String funcPwd);
    }

    public AddLockHelper(AddLockCallback listener) {
        this.listener = listener;
    }

    /**
     * 上传时间信息
     */
    private void uploadTimeInfo(final String lockId) {
        Logger.info("添加门锁-上传门锁添加时校准时间失败的信息");
        // Records with the backend that time calibration failed (false) for this lock; the outcome
        // is only logged and does not change the flow.
        LockSettingRequest.editAlineTimeStatus(lockId, false, new DefaultHttpRequest(null, null) {
            @Override
            public void onError(String code, String message) {
                Logger.error("添加门锁-上传同步时间信息失败: " + message);
            }

            @Override
            public void onSuccess(Object data) {
                Logger.info("添加门锁-上传同步时间信息成功");
            }
        });
    }

    /**
     * Uploads the battery level without reporting back; start and error handlers are empty.
     */
    private static void uploadPower(String lockId, int power) {
        LockRequest.uploadPowerHistory(lockId, power, new DefaultHttpRequest<Object>(Object.class, null) {
            @Override
            public void onStart(Disposable disposable) {

            }

            @Override
            public void onSuccess(Object data) {
                Logger.info("添加门锁-上传电量到后台成功");
            }

            @Override
            public void onError(String code, String message) {

            }
        });
    }

    /**
     * 上传门锁的秘钥数据
     */
    private void uploadLockKey(final String lockNo, final int lockType, short hwVersion, short swVersion, byte[] keys) {
        Logger.info("添加门锁-上传门锁密钥");
        // The backend response supplies the lock id and the function-password command that is
        // later handed to onKeyReady.
        LockRequest.addLock(lockNo, hwVersion, swVersion, lockType, keys, new DefaultHttpRequest<BindLockResult>(BindLockResult.class, null) {
            @Override
            public void onSuccess(BindLockResult data) {
                // Builds a fresh Lock from the server id, the lock number and type, and the mac
                // field as it stands when the response arrives, which a scan in fetchKey may have
                // updated.
                Lock lock = new Lock();
                lock.setLock_id(data.getLock_id());
                lock.setLock_no(lockNo);
                lock.setType((short) lockType);
                lock.setMac(mac);
                LockManager.saveLock(lock);
                // The lock is told its key was accepted only after the record is saved; if that
                // confirmation fails, notifyKeyResult deletes the backend record again.
                notifyKeyResult(lock, data.getFunc_pwd_command());
                Logger.info("添加门锁-上传门锁密钥成功" + lock);
            }

            @Override
            public void onError(String code, String message) {
                Logger.error("添加门锁-上传门锁密钥失败：" + message);
                if (listener != null) {
                    listener.onError(lockNo, message);
                }
            }
        });
    }

    /**
     * 取出错误的提示信息
     */
    private void notifyError(String lockNo, ErrorType type, BleException exception, String errInfo) {
        // BleErrors turns the error type, exception and extra info into the user-facing message
        // passed to onError.
        String errorMsg = BleErrors.getErrorMessage(type, exception, errInfo);
        if (listener != null) {
            listener.onError(lockNo, errorMsg);
        }
    }

    /**
     * 检查连接锁之后是否需要确认安装码
     */
    private void checkInstallCode(final String lockNo, final int lockType, final String installCode) {
        BleCommandCallback callbackforInstallCode = new BleCommandCallback() {
            @Override
            public void onDataReceived(String mac, byte[] source_data, BleCmdAck ack) {
                if (listener != null) {
                    // The listener hears whether a code is needed for every reply, before the next
                    // step is chosen; any status other than 0x01 is reported as not required.
                    listener.onInstallCodeRequired(ack.getStatus() == 0x01, lockNo, lockType);
                }
                if (ack.getStatus() == 0x01) {
                    Logger.info("添加门锁-需要安装码");
                    // With status 0x01 but no install code at hand, the flow stops here until the
                    // caller calls setInstallCode.
                    if (!TextUtils.isEmpty(installCode)) {
                        setInstallCode(lockNo, lockType, installCode);
                    }
                } else if (ack.getStatus() == 0x00) {
                    Logger.info("添加门锁-不需要安装码");
                    fetchKey(lockNo, lockType);
                }
            }

            @Override
            public void onFailure(ErrorType type, BleException exception, String errInfo) {
                Logger.error("添加门锁-检查安装码初始失败: " + exception);
                notifyError(lockNo, type, exception, errInfo);
            }

            @Override
            public void onLeScan(com.clj.fastble.data.BleDevice scanResult, BleDevice bleLockDevice) {
                // Keeps the address and versions of the lock found by scanning, so setInstallCode
                // and uploadLockKey can use them.
                mac = bleLockDevice.getMac();
                hwVersion = bleLockDevice.getHwVersion();
                swVersion = bleLockDevice.getSwVersion();
            }
        };
        Logger.info("添加门锁-检查是否需要安装码");
        // Without a known address the lock is located by its number, which can trigger onLeScan;
        // otherwise it is addressed directly.
        if (TextUtils.isEmpty(mac)) {
            BleManager.sendCmdByLockNo(lockNo, lockType, GoBleCmdType.QUERY_PROJECT_PWD, callbackforInstallCode);
        } else {
            BleManager.sendCmdByMac(mac, lockType, lockNo, GoBleCmdType.QUERY_PROJECT_PWD, callbackforInstallCode);
        }
    }

    /**
     * 删除锁后台数据
     */
    private void removeLock(String lockId) {

        // Drops the Bluetooth connection first, then deletes the backend record; only success is
        // handled, by logging.
        disconnectBle();
        LockRequest.deleteLock(lockId, "0", "Y", new DefaultHttpRequest<Object>(Object.class, null) {
            @Override
            public void onSuccess(Object data) {
                Logger.reportError("添加门锁-因通知失败执行删除门锁");
                Logger.info("添加门锁-删除门锁成功");
            }
        });
    }

    /**
     * Last step of the syncTime chain, run only after the function password was set.
     */
    private static void fetchPower(Lock lock) {
        Logger.info("添加门锁-从锁获取电量");
        BleManager.sendCommand(lock, GoBleCmdType.GET_POWER, new BleCommandCallback() {
            @Override
            public void onDataReceived(String mac, byte[] source_data, BleCmdAck ack) {
                Logger.info("添加门锁-从锁获取电量 status：" + ack.getStatus());
                if (ack instanceof BleGetLockPowerAck) {
                    // Battery level is uploaded only for a successful BleGetLockPowerAck; failures are
                    // silent.
                    if (ack.getStatus() == 0) {
                        uploadPower(lock.getLockId(), ((BleGetLockPowerAck) ack).getPower());
                    }
                }
            }

            @Override
            public void onFailure(ErrorType type, BleException exception, String errInfo) {
                super.onFailure(type, exception, errInfo);
            }
        });
    }

    /**
     * 通知门锁秘钥下载结果
     */
    private void notifyKeyResult(Lock lock, String s) {
        Logger.info("添加门锁-通知门锁获取密钥结果");
        // The confirmation can only be sent by address; with no address, the add fails here
        // without deleting the backend record.
        if (TextUtils.isEmpty(mac)) {
            if (listener != null) {
                listener.onError(lock.getLockNo(), "通知门锁获取密钥结果失败");
            }
            Logger.error("添加门锁-通知门锁添加完成失败");
            return;
        }
        // FETCH_KEY_SUC tells the lock its key is registered; status 0x00 completes the add, while
        // any other status deletes the backend record and reports an error.
        BleManager.sendCmdByMac(mac, lock.getLockType(), lock.getLockNo(), GoBleCmdType.FETCH_KEY_SUC, new BleCommandCallback() {
            @Override
            public void onDataReceived(String mac, byte[] source_data, BleCmdAck ack) {
                if (ack.getStatus() == 0x00) {
                    Logger.info("添加门锁-通知门锁获取密钥结果成功");
                    if (listener != null) {
                        listener.onKeyReady(lock, s);
                    }
                } else {
                    Logger.reportError("添加门锁-通知门锁获取密钥结果status: " + ack.getStatus());
                    // The error text carries the formatted command type from the ack.
                    String errorMsg = String.format("添加门锁失败（0，%s）", BleErrors.formatCmdType(ack.getCmdType()));
                    removeLock(lock.getLockId());
                    if (listener != null) {
                        listener.onError(lock.getLockNo(), errorMsg);
                    }
                }
            }

            @Override
            public void onFailure(ErrorType type, BleException exception, String errInfo) {
                Logger.reportError("添加门锁-通知门锁获取密钥结果exception: " + exception);
                removeLock(lock.getLockId());
                // Only simple locks report a transport failure to the listener; for other lock
                // types the backend record is still deleted, but onError is not called.
                if (LockHelper.isSimpleLock(lock)) {
                    notifyError(lock.getLockNo(), type, exception, errInfo);
                }
            }
        });
    }

    private void disconnectBle() {
        BleManager.disconnect();
    }

    /**
     * 设置功能密码
     */
    private void setFunctionPassword(final Lock lock, final String s) {
        Logger.info("添加门锁-设置功能密码");
        // Uses the lock's own mac, not the mac field; this guard and every failure below are only
        // logged and never reach the listener.
        if (TextUtils.isEmpty(lock.getMac())) {
            Logger.error("添加门锁-设置功能密码初始化失败");
            return;
        }
        // The password string is attached to the SET_FUNCTION_PWD constant itself, which
        // sendCommand then sends.
        GoBleCmdType type = GoBleCmdType.SET_FUNCTION_PWD;
        type.setParam(s);
        BleManager.sendCommand(lock, type, new BleCommandCallback() {
            @Override
            public void onDataReceived(String mac, byte[] source_data, BleCmdAck ack) {
                if (ack.getStatus() == 0x00) {
                    Logger.info("添加门锁-设置功能密码成功");
                    // Only a successful password set moves on to the battery read.
                    fetchPower(lock);
                } else {
                    Logger.error("添加门锁-设置功能密码失败：" + ack.getStatus());
                }
            }

            @Override
            public void onFailure(ErrorType type, BleException exception, String errInfo) {
                Logger.error("添加门锁-设置功能密码初始化失败:" + BleErrors.getErrorMessage(type, exception, errInfo));
            }
        });
    }

    /**
     * 同步锁的时间信息
     */
    private void syncLockTime(final Lock lock, final String s) {
        Logger.info("添加门锁-同步时间 " + lock.getMac());
        // Same guard as setFunctionPassword: without the lock's own mac the chain stops with only
        // a log entry.
        if (TextUtils.isEmpty(lock.getMac())) {
            Logger.error("添加门锁-同门锁时间初始化失败");
            return;
        }
        BleManager.sendCmdByMac(lock.getMac(), lock.getLockType(), lock.getLockNo(), GoBleCmdType.SET_TIME, new BleCommandCallback() {
            @Override
            public void onDataReceived(String mac, byte[] source_data, BleCmdAck ack) {
                // Success moves on to the function password; a bad status or a transport failure
                // ends the chain and records the failed calibration with the backend.
                if (ack.getStatus() == 0x00) {
                    Logger.debug("添加门锁-同步门锁时间成功");
                    setFunctionPassword(lock, s);
                } else {
                    Logger.error("添加门锁-同门锁时间失败：" + ack.getStatus());
                    uploadTimeInfo(lock.getLockId());
                }
            }

            @Override
            public void onFailure(ErrorType type, BleException exception, String errInfo) {
                Logger.error("添加门锁-同门锁时间初始化失败：" + exception);
                uploadTimeInfo(lock.getLockId());
            }
        });
    }

    /**
     * 检查绑定状态
     */
    public void checkBindStatus(String lockNo, int lockType, String installCode) {
        // Only the list overload of onSuccess reports to the listener; this single-object overload
        // does nothing.
        LockRequest.getLockInstallStatus(lockNo, new DefaultHttpRequest<LockInstallStatusBean>(LockInstallStatusBean.class, null) {
            @Override
            public void onSuccess(LockInstallStatusBean data) {
            }

            @Override
            public void onError(String code, String message) {
                if (listener != null) {
                    listener.onBindStatus(null, message, lockNo, lockType, installCode);
                }
            }

            @Override
            public void onSuccess(List<LockInstallStatusBean> data) {
                if (listener != null) {
                    // A null or empty list is reported as a null list with a fixed error message.
                    if (data != null && !data.isEmpty()) {
                        listener.onBindStatus(data, null, lockNo, lockType, installCode);
                    } else {
                        listener.onBindStatus(null, "检查绑定状态失败", lockNo, lockType, installCode);
                    }
                }
            }
        });
    }

    /**
     * Public entry into the post-key chain: set time, then function password, then battery level.
     */
    public void syncTime(final Lock lock, final String s) {
        syncLockTime(lock, s);
    }

    /**
     * 开始添加门锁的流程
     */
    public void startAddLock(String mac, final String lockNo, final int lockType, final String funcPwd, short hwVersion, short swVersion) {
        Logger.info("添加门锁-开始：" + lockNo + " * " + lockType + " * " + hwVersion + " * " + swVersion);
        // A local Lock with number, type and optional mac is stored only if none exists for this
        // number yet.
        if (LockManager.getLockByNo(lockNo) == null) {
            Lock lock = new Lock();
            lock.setLock_no(lockNo);
            lock.setType((short) lockType);
            if (!TextUtils.isEmpty(mac)) {
                lock.setMac(mac);
            }
            LockManager.insertLock(lock);
        }
        // The mac field is overwritten even with an empty value, which makes later steps find the
        // lock by number; non-positive versions keep the previous values.
        this.mac = mac;
        if (hwVersion > 0)
            this.hwVersion = hwVersion;
        if (swVersion > 0)
            this.swVersion = swVersion;
        // These four types skip the install-code check and read the key directly; every other type
        // is first asked whether a code is required, with funcPwd used as that code.
        switch (lockType) {
            case Constants.LOCKER_TYPE_BLE:
            case Constants.LOCKER_TYPE_BLE_INSIDE:
            case Constants.LOCKER_TYPE_F1:
            case Constants.LOCKER_TYPE_F0:
                fetchKey(lockNo, lockType);
                break;
            default:
                checkInstallCode(lockNo, lockType, funcPwd);
                break;
        }
    }

    /**
     * 获取门锁密钥
     */
    public void fetchKey(final String lockId, final int lockType) {
        Logger.info("添加门锁-获取门锁密钥");
        BleCommandCallback callback = new BleCommandCallback() {
            @Override
            public void onDataReceived(String mac, byte[] source_data, BleCmdAck ack) {
                // The ack is cast to BleFetchKeyAck before its status is checked; the key bytes
                // are used only on status 0x00.
                byte[] key = ((BleFetchKeyAck) ack).getPassword();
                if (ack.getStatus() == 0x00) {
                    Logger.info("添加门锁-获取密钥成功");
                    // hwVersion and swVersion are read when the reply arrives, so versions learned
                    // in onLeScan are the ones uploaded.
                    uploadLockKey(lockId, lockType, hwVersion, swVersion, key);
                } else {
                    Logger.error("添加门锁-获取密钥失败：" + ack.getStatus());
                    if (listener != null)
                        listener.onError(lockId, "添加门锁失败（000，" + BleErrors.formatCmdType(ack.getCmdType()) + "）");
                }
            }

            @Override
            public void onFailure(ErrorType type, BleException exception, String errInfo) {
                Logger.error("添加门锁-获取门锁密钥初始化失败: " + exception);
                notifyError(lockId, type, exception, errInfo);
            }

            @Override
            public void onLeScan(com.clj.fastble.data.BleDevice scanResult, BleDevice bleLockDevice) {
                Logger.info("添加门锁-软硬版本：" + bleLockDevice.getHwVersion() + " * " + bleLockDevice.getSwVersion());
                // A scanned lock's address replaces the mac field and is also written to the
                // stored lock record.
                mac = bleLockDevice.getMac();
                hwVersion = bleLockDevice.getHwVersion();
                swVersion = bleLockDevice.getSwVersion();
                LockManager.updateLockMac(lockId, String.valueOf(lockType), mac);
            }
        };
        if (TextUtils.isEmpty(mac)) {
            BleManager.sendCmdByLockNo(lockId, lockType, GoBleCmdType.FETCH_KEY, callback);
        } else {
            BleManager.sendCmdByMac(mac, lockType, lockId, GoBleCmdType.FETCH_KEY, callback);
            // With a known address the stored record gets it right after the send is started.
            LockManager.updateLockMac(lockId, String.valueOf(lockType), mac);
        }
    }

    /**
     * 设置安装码的信息
     */
    public void setInstallCode(final String lockId, final int lockType, final String funcPwd) {
        Logger.info("添加门锁-设置安装码");
        // This command is sent only by address, so it needs a mac from startAddLock or from the
        // scan in checkInstallCode.
        if (TextUtils.isEmpty(mac)) {
            if (listener != null) {
                listener.onError(lockId, "设置安装码失败");
            }
            Logger.error("添加门锁-设置安装码初始化失败");
            return;
        }
        // getBytes uses the platform default charset; the byte count and bytes are attached to the
        // SET_LOCK_INSTALLPWD constant before sending.
        byte[] code = funcPwd.getBytes();
        // Reads the field once for the send; inside the callback the parameter named mac shadows
        // it.
        String mac = this.mac;
        GoBleCmdType type = GoBleCmdType.SET_LOCK_INSTALLPWD;
        type.setData(code.length, code);
        BleManager.sendCmdByMac(mac, lockType, lockId, type, new BleCommandCallback() {
            @Override
            public void onDataReceived(String mac, byte[] source_data, BleCmdAck ack) {
                if (ack.getStatus() == 0x00) {
                    Logger.info("添加门锁-设置安装码成功");
                    fetchKey(lockId, lockType);
                } else {
                    Logger.error("添加门锁-设置安装码失败: " + ack.getStatus());
                    if (listener != null) {
                        // Status 0x01 gets the message asking for the correct install code and any
                        // other non-zero status a generic failure; the caller can retry by calling
                        // setInstallCode again.
                        listener.onError(lockId, 0x01 == ack.getStatus() ? "请输入正确的安装码" : "设置安装码失败");
                    }
                }
            }

            @Override
            public void onFailure(ErrorType type, BleException exception, String errInfo) {
                Logger.error("添加门锁-设置安装码初始化失败: " + exception);
                notifyError(lockId, type, exception, errInfo);
            }
        });
    }
}
