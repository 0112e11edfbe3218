package cn.lorbevio.locker.ble.cmd.ack;

/**
 * A reply whose cmdType or extra does not fit the ack class built from it.
 */
public class BleAckException extends Exception {

    public BleAckException() {
        super();
    }

    public BleAckException(String message) {
        super(message);
    }
}
