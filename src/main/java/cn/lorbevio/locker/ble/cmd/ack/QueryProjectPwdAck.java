package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x201E to QUERY_PROJECT_PWD: 0 no install code needed, 1 the lock asks for one.
 */
public class QueryProjectPwdAck extends BleCmdAck {

    public QueryProjectPwdAck(BleCmdAck ack) {
        super(ack);
    }
}
