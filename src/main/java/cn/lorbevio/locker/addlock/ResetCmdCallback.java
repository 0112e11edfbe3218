/*
 * Handles the lock's reply to the reset command sent by LockKeyResetter. An ack of command type
 * 0x2008 disconnects BLE and posts SuccessDelay to fetch the new key 15 seconds later. A null
 * reply or any other type ends the reset with notifyFailure. A BLE failure is not reported;
 * FailRetry starts the key fetch 3.3 seconds later.
 */
package cn.lorbevio.locker.addlock;

import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.utils.log.Logger;

import com.clj.fastble.exception.BleException;

class ResetCmdCallback extends BleCommandCallback {

    final Lock lock;
    final LockKeyResetter resetter;

    ResetCmdCallback(LockKeyResetter resetter, Lock lock) {
        this.resetter = resetter;
        this.lock = lock;
    }

    @Override
    public void onDataReceived(String deviceMac, byte[] data, BleCmdAck parsedData) {
        if (parsedData == null || parsedData.getCmdType() != 0x2008) {
            Logger.debug("向锁重置密钥失败！");
            resetter.notifyFailure("向锁重置密钥失败");
        } else {
            Logger.debug("向锁重置密钥成功！");
            BleManager.disconnect();
            // 15l * 1000l is 15000 ms, so the key fetch starts 15 seconds after the successful
            // ack.
            resetter.handler.postDelayed(new SuccessDelay(this), 15l * 1000l);
        }
    }

    @Override
    public void onFailure(ErrorType errorType, BleException e, String deviceMac) {
        resetter.handler.postDelayed(new FailRetry(this), 3300l);
    }
}
