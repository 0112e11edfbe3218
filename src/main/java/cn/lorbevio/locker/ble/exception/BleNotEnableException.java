/*
 * Reports Bluetooth being off as a BleException with the generic other-error code.
 */
package cn.lorbevio.locker.ble.exception;

import com.clj.fastble.exception.BleException;

/**
 * Bluetooth is off.
 */
public class BleNotEnableException extends BleException {

    public BleNotEnableException() {
        super(ERROR_CODE_OTHER, "Bluetooth not enable!");
    }
}
