package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x2001 to FETCH_KEY: extra = the lock's 16-byte key; status 0x8002 = the key was already
 * fetched by a bound owner.
 */
public class FetchKeyAck extends BleFetchKeyAck {

    public FetchKeyAck(BleCmdAck ack) throws BleAckException {
        super(ack);
    }

    public byte[] getKey() {
        return getPassword();
    }
}
