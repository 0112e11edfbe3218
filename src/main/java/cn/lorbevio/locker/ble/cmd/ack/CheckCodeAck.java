/*
 * Adds nothing to BleCmdAck; callers read its status and extra directly.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x200F to CHECK_CODE.
 */
public class CheckCodeAck extends BleCmdAck {

    public CheckCodeAck(BleCmdAck ack) {
        super(ack);
    }
}
