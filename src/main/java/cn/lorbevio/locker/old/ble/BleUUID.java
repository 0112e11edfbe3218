package cn.lorbevio.locker.old.ble;

import java.util.UUID;

import cn.lorbevio.locker.ble.contants.BleUuids;

/**
 * The GATT UUIDs the old BLE core talks on. The lock sends and receives on one characteristic
 * (ble/contants/BleUuids); the tree names no other service for the gateway, so it uses the same.
 */
public class BleUUID {
    public static final UUID UUID_HOLLO_SERVICE = BleUuids.SERVICE_UUID;
    public static final UUID UUID_HOLLO_DATA_SEND = BleUuids.CHARACTERISTIC_UUID;
    public static final UUID UUID_HOLLO_DATA_RECEIVE = BleUuids.CHARACTERISTIC_UUID;
    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = BleUuids.CLIENT_CHARACTERISTIC_CONFIG;
    public static final UUID UUID_HOLLO_GATEWAY_SERVICE = BleUuids.SERVICE_UUID;
    public static final UUID UUID_HOLLO_GATEWAY_DATA_SEND = BleUuids.CHARACTERISTIC_UUID;
    public static final UUID UUID_HOLLO_GATEWAYDATA_RECEIVE = BleUuids.CHARACTERISTIC_UUID;
}
