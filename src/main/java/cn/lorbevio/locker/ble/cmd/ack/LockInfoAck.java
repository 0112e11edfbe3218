package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x200A to confirmUnlock: extra = the lock's state as text ("key=value" lines).
 */
public class LockInfoAck extends BleCmdAck {

    public LockInfoAck(BleCmdAck ack) {
        super(ack);
    }

    public String getLockInfo() {
        return extra == null ? "" : new String(extra);
    }
}
