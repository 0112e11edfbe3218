/*
 * Gives the lock's reply to SET_WIFI_RESULT its own type for callers.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x2014 to SET_WIFI_RESULT.
 */
public class SetWifiResultAck extends BleCmdAck {

    public SetWifiResultAck(BleCmdAck ack) {
        super(ack);
    }
}
