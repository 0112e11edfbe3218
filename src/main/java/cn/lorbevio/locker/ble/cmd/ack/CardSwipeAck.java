package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x2005 to the server's add-card (swipe mode) or password command.
 */
public class CardSwipeAck extends BleCmdAck {

    public CardSwipeAck(BleCmdAck ack) {
        super(ack);
    }
}
