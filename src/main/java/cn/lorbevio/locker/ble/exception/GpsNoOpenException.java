package cn.lorbevio.locker.ble.exception;

import com.clj.fastble.exception.BleException;

/**
 * Location is off, so no scan finds a lock.
 */
public class GpsNoOpenException extends BleException {

    public GpsNoOpenException() {
        super(ERROR_CODE_OTHER, "Gps not open!");
    }
}
