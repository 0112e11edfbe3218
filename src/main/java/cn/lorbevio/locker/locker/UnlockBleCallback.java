package cn.lorbevio.locker.locker;

import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleGetLockPowerAck;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.network.NetworkUtils;

/**
 * Answers of the connected lock: the unlock answer (0x2003) ends the wait, the power answer
 * (0x2007) is kept for the lock screens and uploaded; a dropped link marks the lock as not
 * connected.
 */
class UnlockBleCallback extends BleCallback {
    private final UnlockActivity activity;

    UnlockBleCallback(UnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataReceived(String address, byte[] data) {
        BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
        if (ack == null) {
            return;
        }
        if (ack.getCmdType() == 0x2003) {
            activity.unlockWaiter.signal(ack.getStatus() == 0);
        } else if (ack instanceof BleGetLockPowerAck) {
            int power = ((BleGetLockPowerAck) ack).getPower();
            PreferenceUtils.put("power", power);
            NetworkUtils.uploadLockerPower(activity.key.getLockerId(), power);
            KeyManager.getInstance().updateLockerPower(activity.key, power);
            activity.powerWaiter.signal(true);
        }
    }

    @Override
    public void onDisconnected(String address) {
        activity.connectState = -1;
    }
}
