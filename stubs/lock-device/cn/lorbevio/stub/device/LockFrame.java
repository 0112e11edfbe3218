// Stand-in for the lock's radio protocol as the lock maker's devices and server speak it: the
// frames the simulated lock reads and writes, and the command bodies the lock-server stand-in issues
// (command_val). Same layout as the app's ble.cmd.BleCmd.
package cn.lorbevio.stub.device;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

/**
 * Frame: 0xAA 0x55, body length (u16 LE), body, XOR of the body. Command body: lock number (4,
 * little-endian int of the dotted number), time (u32 LE s), token (16), sequence (1), code (u16 LE),
 * parameters. Token = MD5(key, body without the token). Reply body: code ^ 0x4000, status, extra.
 */
public final class LockFrame {

    public static final int UNLOCK = 0x6003;
    public static final int AUTH = 0x6005;
    public static final int RESET_KEY = 0x6008;
    public static final int DELETE_PWD = 0x600E;
    public static final int SET_FUNCTION_PWD = 0x6018;
    public static final int ADD_FINGER = 0x601C;
    public static final int DELETE_CARD = 0x6021;
    public static final int FINGER = 0x6022;

    /** AUTH parameter: what it adds. */
    public static final int AUTH_PASSWORD = 1;
    public static final int AUTH_CARD = 2;
    public static final int AUTH_CARD_SWIPE = 3;
    /** AUTH parameter of an F0 lock (type 64): takes the card in the slot back. */
    public static final int AUTH_CARD_DELETE = 4;

    private LockFrame() {
    }

    public static byte[] frame(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(0x55);
        out.write(body.length);
        out.write(body.length >> 8);
        out.write(body, 0, body.length);
        out.write(xor(body));
        return out.toByteArray();
    }

    public static byte xor(byte[] body) {
        byte sum = 0;
        for (byte b : body) {
            sum ^= b;
        }
        return sum;
    }

    /** A signed command body for the lock of that number and key, as the server issues it. */
    public static byte[] command(String lockNo, byte[] key, int code, byte[] params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(lockNo(lockNo), 0, 4);
        out.write(le32((int) (System.currentTimeMillis() / 1000)), 0, 4);
        out.write(new byte[16], 0, 16);
        out.write(0);
        out.write(code);
        out.write(code >> 8);
        out.write(params, 0, params.length);
        byte[] body = out.toByteArray();
        System.arraycopy(token(key, body), 0, body, 8, 16);
        return body;
    }

    public static byte[] token(byte[] key, byte[] body) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(key);
            md5.update(body, 0, 8);
            md5.update(body, 24, body.length - 24);
            return md5.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] lockNo(String dotted) {
        String[] parts = dotted.split("\\.");
        int no = 0;
        for (String part : parts) {
            no = no << 8 | (Integer.parseInt(part) & 0xFF);
        }
        return le32(no);
    }

    public static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    public static byte[] le16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    public static int u16(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8;
    }

    public static int u32(byte[] b, int offset) {
        return u16(b, offset) | u16(b, offset + 2) << 16;
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
