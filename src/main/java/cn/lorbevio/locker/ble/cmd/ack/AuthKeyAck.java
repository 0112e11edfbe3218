package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x2015 to QUERY_DOOR_CARD_ADD_STATUS: result (0 a card was read, 2 storage full, other =
 * still waiting), password slot, card key (u32 LE), validity start and end (u32 LE, seconds).
 */
public class AuthKeyAck extends BleGetAddDoorAck {

    public AuthKeyAck(BleCmdAck ack) {
        super(ack);
    }

    public long getResult() {
        return getStep_status();
    }

    public long getPwdNo() {
        return pwd_no();
    }

    public long getCardKey() {
        return card_num();
    }

    public long getKey() {
        return card_num();
    }

    /** Milliseconds. */
    public long getValidTimeStart() {
        return start_time();
    }

    /** Milliseconds. */
    public long getValidTimeEnd() {
        return end_time();
    }
}
