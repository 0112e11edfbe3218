package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x2003 to an unlock command; 0 (or 0x8006, low power) = the door opened.
 */
public class UnlockAck extends BleUnlockAck {

    public UnlockAck(BleCmdAck ack) {
        super(ack);
    }
}
