package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x2022 to the server's finger command (activate a new finger or delete one).
 */
public class DeleteFingerAck extends BleCmdAck {

    public DeleteFingerAck(BleCmdAck ack) {
        super(ack);
    }
}
