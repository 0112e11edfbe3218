package cn.lorbevio.locker.ble.exception;

import com.clj.fastble.exception.BleException;

/**
 * The link dropped while a command waited for its reply; isActive when the app closed it.
 */
public class DisconnectException extends BleException {

    private boolean isActive;

    public DisconnectException(boolean isActive, String message) {
        super(ERROR_CODE_OTHER, message);
        this.isActive = isActive;
    }

    public boolean isActive() {
        return isActive;
    }
}
