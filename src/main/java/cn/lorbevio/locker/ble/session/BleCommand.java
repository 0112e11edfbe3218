/*
 * Holds one pending BLE command: a label, the command type, a timeout, the payload and the
 * callback that receives its result.
 */
package cn.lorbevio.locker.ble.session;

import cn.lorbevio.locker.ble.callback.BleCommandCallback;

public class BleCommand {

    private String name;
    private short type;
    private byte[] data;
    private BleCommandCallback callback;
    private long timeout;

    public BleCommand(String name, int type, long timeout, byte[] data, BleCommandCallback callback) {
        this.name = name;
        // The int type is narrowed to short, so values above 0x7FFF wrap negative; for example,
        // 0x8001 becomes -32767.
        this.type = (short) type;
        this.data = data;
        this.callback = callback;
        this.timeout = timeout;
    }

    public BleCommandCallback getCallback() {
        return callback;
    }

    public byte[] getData() {
        return data;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getName() {
        return name;
    }

    public short getType() {
        return type;
    }
}
