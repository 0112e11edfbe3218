package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x2021 to the server's delete-card command.
 */
public class CardDeleteAck extends BleAckDelateDoorAck {

    public CardDeleteAck(BleCmdAck ack) {
        super(ack);
    }
}
