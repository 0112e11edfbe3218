package cn.lorbevio.locker.ble.contants;

import java.util.UUID;

/**
 * The lock's GATT service (the 0x6958 of its advert) and its one characteristic, written without
 * response and notifying the replies (G1 sends and receives on it too), with its notification switch.
 */
public class BleUuids {

    public static final UUID SERVICE_UUID = UUID.fromString("00006958-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00006959-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
