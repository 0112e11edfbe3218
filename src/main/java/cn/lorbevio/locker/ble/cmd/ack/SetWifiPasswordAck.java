package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x2011 to SET_WIFI_PWD: 0 ok, 1 wrong password, 2 no such SSID, 3 poor signal, 4 no password.
 */
public class SetWifiPasswordAck extends BleCmdAck {

    public SetWifiPasswordAck(BleCmdAck ack) {
        super(ack);
    }
}
