package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x2004 to SET_TIME.
 */
public class SetTimeAck extends BleSetTimeAck {

    public SetTimeAck(BleCmdAck ack) {
        super(ack);
    }
}
