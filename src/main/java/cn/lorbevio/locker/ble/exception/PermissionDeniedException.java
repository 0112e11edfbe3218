package cn.lorbevio.locker.ble.exception;

import com.clj.fastble.exception.BleException;

/**
 * The location permission a scan needs is not granted.
 */
public class PermissionDeniedException extends BleException {

    public PermissionDeniedException() {
        super(ERROR_CODE_OTHER, "Permission denied!");
    }
}
