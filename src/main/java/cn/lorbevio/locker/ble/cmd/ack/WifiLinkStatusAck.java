package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x2013 to QUERY_WIFI_LINK_STATUS: extra[0] = 0 or 1 when linked, other values while
 * linking.
 */
public class WifiLinkStatusAck extends BleCmdAck {

    public WifiLinkStatusAck(BleCmdAck ack) {
        super(ack);
    }

    public int getLinkStatus() {
        return extra != null && extra.length > 0 ? extra[0] & 0xFF : -1;
    }
}
