package cn.lorbevio.locker.ble.cmd.ack;

import java.util.ArrayList;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.first.wifi.WiFiInfo;

/**
 * Reply 0x2010 to QUERY_WIFI_SSID: the networks the lock sees, as BleAckSelectWifiAck reads them.
 */
public class WifiListAck extends BleAckSelectWifiAck {

    public WifiListAck(BleCmdAck ack) {
        super(ack);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<WiFiInfo> getWifiList() {
        return getStep();
    }
}
