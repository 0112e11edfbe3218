package cn.lorbevio.locker.ble.cmd;

import android.util.Log;

/**
 * One reply frame from the lock: body = cmdType (u16 LE), status (u16 LE), extra. cmdSize is the
 * number of buffer bytes the frame took, including any noise skipped before its head.
 */
public class BleCmdAck {

    protected short cmdType;
    protected int status;
    protected byte[] extra;
    protected int cmdSize;

    public BleCmdAck(short cmdType, int status, byte[] extra, int cmdSize) {
        this.cmdType = cmdType;
        this.status = status;
        this.extra = extra;
        this.cmdSize = cmdSize;
    }

    public BleCmdAck(BleCmdAck ack) {
        this(ack.cmdType, ack.status, ack.extra, ack.cmdSize);
    }

    /** The reply type, unsigned (0x2007, 0xBE11 ...). */
    public int getCmdType() {
        return cmdType & 0xFFFF;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getExtra() {
        return extra;
    }

    public int getCmdSize() {
        return cmdSize;
    }

    public void print() {
        Log.d("BleCmdAck", toString());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{cmdType=0x" + Integer.toHexString(cmdType & 0xFFFF)
                + ", status=0x" + Integer.toHexString(status) + ", extra=" + BleCmd.toHex(extra) + "}";
    }
}
