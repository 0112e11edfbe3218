package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x2020 to SET_LOCK_INSTALLPWD: 0 the install code is right, 1 wrong.
 */
public class SetLockInstallPwdAck extends BleCmdAck {

    public SetLockInstallPwdAck(BleCmdAck ack) {
        super(ack);
    }
}
