package cn.lorbevio.locker.ble.exception;

import com.clj.fastble.exception.BleException;

/**
 * A scan is already running.
 */
public class ScaningException extends BleException {

    public ScaningException() {
        super(ERROR_CODE_OTHER, "Already scanning!");
    }
}
