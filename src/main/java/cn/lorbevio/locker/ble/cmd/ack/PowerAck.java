package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x2007 to GET_POWER: extra = power in percent, then the lock's time (u32 LE, seconds).
 */
public class PowerAck extends BleGetLockPowerAck {

    public PowerAck(BleCmdAck ack) {
        super(ack);
    }
}
