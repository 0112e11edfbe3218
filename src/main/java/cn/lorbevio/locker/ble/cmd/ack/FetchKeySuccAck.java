package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x2002 to FETCH_KEY_SUC.
 */
public class FetchKeySuccAck extends BleFetchKeySuccAck {

    public FetchKeySuccAck(BleCmdAck ack) {
        super(ack);
    }
}
