package cn.lorbevio.locker.ble.contants;

/**
 * The step of a BLE command that failed.
 */
public enum ErrorType {
    ScanError, ConnectError, SendDataError, NotifyError, DhError, DisConnectError, OtherError
}
