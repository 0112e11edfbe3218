/*
 * Handles the lock's reply to the FETCH_KEY command sent by LockKeyResetter.fetchNewKey. A status
 * 0 reply that carries a password passes the key to uploadNewKey; any other status ends the reset
 * through notifyFailure. A BLE failure is retried once: the first time it disconnects and posts
 * RetryFetchTask on the resetter's handler for 3.3 seconds later, and that task sets retried. A
 * second failure is reported to the caller.
 */
package cn.lorbevio.locker.addlock;

import cn.lorbevio.locker.bluetooth.BleErrors;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeyAck;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.utils.log.Logger;

import com.clj.fastble.exception.BleException;

class FetchKeyCallback extends BleCommandCallback {

    final LockKeyResetter resetter;
    final Lock lock;

    FetchKeyCallback(LockKeyResetter resetter, Lock lock) {
        this.resetter = resetter;
        this.lock = lock;
    }

    @Override
    public void onDataReceived(String deviceMac, byte[] data, BleCmdAck parsedData) {
        // The cast requires the reply to be a BleFetchKeyAck; a reply of any other type throws
        // ClassCastException here.
        BleFetchKeyAck ack = (BleFetchKeyAck) parsedData;
        byte[] unlockPwd = ack.getPassword();
        if (ack.getStatus() == 0 && unlockPwd != null) {
            Logger.info("获取门锁新密钥成功");
            resetter.uploadNewKey(lock, unlockPwd);
        } else {
            Logger.error("获取新密钥失败：" + ack.getStatus());
            resetter.notifyFailure("获取新密钥失败");
            Logger.reportError("获取新密钥失败");
        }
    }

    @Override
    public void onFailure(ErrorType errorType, BleException e, String deviceMac) {
        super.onFailure(errorType, e, deviceMac);
        Logger.debug("获取新密钥失败，" + BleErrors.getErrorMessage(errorType, e, deviceMac));
        Logger.reportError(BleErrors.getErrorMessage(errorType, e, deviceMac));
        // retried becomes true only once RetryFetchTask has started the single retry, so this
        // branch reports the failure of the second attempt.
        if (resetter.retried) {
            resetter.notifyFailure(BleErrors.getErrorMessage(errorType, e, deviceMac));
        } else {
            BleManager.disconnect();
            resetter.handler.postDelayed(new RetryFetchTask(this), 3300l);
        }
    }
}
