package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x2016 to SET_DOOR_CARD_RESULT.
 */
public class CardResultAck extends BleSetAddDoorAck {

    public CardResultAck(BleCmdAck ack) {
        super(ack);
    }
}
