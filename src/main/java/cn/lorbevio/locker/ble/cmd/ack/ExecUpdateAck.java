package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x200D to one OTA packet; extra = the packet's sequence number (u16 LE).
 */
public class ExecUpdateAck extends BleUpdateAck {

    public ExecUpdateAck(BleCmdAck ack) throws BleAckException {
        super(ack);
    }

    public short getPacketIndex() {
        return getSeq();
    }
}
