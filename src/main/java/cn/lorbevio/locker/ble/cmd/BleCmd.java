/*
 * Builds command bodies and frames for the lock and parses its replies into typed acks. The target
 * lock number, the optional key and the sequence number are static fields shared by every later
 * command, so set the target (and key) before building commands for a lock. command lays out a
 * body and stamps a token when a key is held. frame wraps a body for the air. parseAck finds the
 * first complete frame in a receive buffer, and typed picks the ack subclass from the reply type.
 */
package cn.lorbevio.locker.ble.cmd;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import cn.lorbevio.locker.ble.cmd.ack.AudioModeQueryAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckVoiceStutas;
import cn.lorbevio.locker.ble.cmd.ack.AuthKeyAck;
import cn.lorbevio.locker.ble.cmd.ack.CardSwipeAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckWifiConnect;
import cn.lorbevio.locker.ble.cmd.ack.BleAckDelateDoorAck;
import cn.lorbevio.locker.ble.cmd.ack.BleSetAddDoorAck;
import cn.lorbevio.locker.ble.cmd.ack.CheckCodeAck;
import cn.lorbevio.locker.ble.cmd.ack.DeleteFingerAck;
import cn.lorbevio.locker.ble.cmd.ack.BleUpdateAck;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeyAck;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeySuccAck;
import cn.lorbevio.locker.ble.cmd.ack.HistoryAck;
import cn.lorbevio.locker.ble.cmd.ack.LockInfoAck;
import cn.lorbevio.locker.ble.cmd.ack.BleGetLockPowerAck;
import cn.lorbevio.locker.ble.cmd.ack.QueryFingerStatusAck;
import cn.lorbevio.locker.ble.cmd.ack.QueryProjectPwdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckVoiceChenge;
import cn.lorbevio.locker.ble.cmd.ack.SetLockInstallPwdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleSetTimeAck;
import cn.lorbevio.locker.ble.cmd.ack.SetWifiPasswordAck;
import cn.lorbevio.locker.ble.cmd.ack.SetWifiResultAck;
import cn.lorbevio.locker.ble.cmd.ack.BleUnlockAck;
import cn.lorbevio.locker.ble.cmd.ack.WifiLinkStatusAck;
import cn.lorbevio.locker.ble.cmd.ack.WifiListAck;

/**
 * The lock protocol.
 * <p>
 * A command body: lock number (4 bytes, the int of the dotted lock number, little-endian, as in the
 * advert), time (u32 LE, seconds), token (16 bytes), sequence number (1 byte), command code (u16 LE,
 * 0x60xx; byte 25 is its low byte), parameters. The token is the first 16 bytes of
 * MD5(lock key + the body without the token); a command built without the key carries zeros and
 * the lock answers only the commands that need no key. The server's command_val is such a body.
 * <p>
 * On the air every body travels in a frame: 0xAA 0x55, body length (u16 LE), body, XOR of the body
 * bytes. A reply body: cmdType (u16 LE, the command code XOR 0x4000, e.g. 0x2007 for 0x6007),
 * status (u16 LE, 0 = ok), extra.
 */
public class BleCmd {

    public static final int HEAD_0 = 0xAA;
    public static final int HEAD_1 = 0x55;
    /**
     * 4 + 4 + 16 + 1 = 25: the offset of the command code in a body, with parameters starting two
     * bytes later at 27.
     */
    public static final int BODY_HEADER_SIZE = 25;

    public static final short FETCH_KEY = 0x6001;
    public static final short FETCH_KEY_SUC = 0x6002;
    public static final short UNLOCK = 0x6003;
    public static final short SET_TIME = 0x6004;
    public static final short AUTH = 0x6005;
    public static final short GET_HISTORY = 0x6006;
    public static final short GET_POWER = 0x6007;
    public static final short RESET_KEY = 0x6008;
    public static final short GET_HISTORY_SUC = 0x6009;
    public static final short CONFIRM_UNLOCK = 0x600A;
    public static final short QUERY_HISTORY = 0x600B;
    public static final short BEGIN_UPDATE = 0x600C;
    public static final short EXEC_UPDATE = 0x600D;
    public static final short DELETE_PWD = 0x600E;
    public static final short CHECK_CODE = 0x600F;
    public static final short QUERY_WIFI_SSID = 0x6010;
    public static final short SET_WIFI_PWD = 0x6011;
    public static final short QUERY_WIFI_LINK_STATUS = 0x6013;
    public static final short SET_WIFI_RESULT = 0x6014;
    public static final short QUERY_DOOR_CARD_ADD_STATUS = 0x6015;
    public static final short SET_DOOR_CARD_RESULT = 0x6016;
    public static final short QUERY_ADD_FINGER_STATUS = 0x6017;
    public static final short SET_FUNCTION_PWD = 0x6018;
    public static final short QUERY_VOICE_MODE = 0x6019;
    public static final short SET_VOICE_MODE = 0x601A;
    public static final short QUERY_WIFI_SSID_NOW = 0x601B;
    public static final short ADD_FINGER = 0x601C;
    public static final short SET_AUDIO_SIZE = 0x601D;
    public static final short QUERY_PROJECT_PWD = 0x601E;
    public static final short SET_DISCONNECT_WIFI = 0x601F;
    public static final short SET_LOCK_INSTALLPWD = 0x6020;
    public static final short DELETE_DEVICE = 0x608F;
    /**
     * The two key-exchange codes lie outside 0x60xx and need the (short) cast because they exceed
     * Short.MAX_VALUE; typed has no subclass for their replies 0xBE11 and 0xBE12, so these come
     * back as plain BleCmdAck.
     */
    public static final short START_SECRET_EXCHANGE = (short) 0xFE11;
    public static final short SEND_PUBLIC_KEY = (short) 0xFE12;

    /** The lock the next commands are for: the 4 bytes of its number. */
    private static byte[] lockerNo = new byte[4];
    /** The lock's key, when the app holds it; null builds commands without a token. */
    private static byte[] secret;
    /**
     * Written as one byte per body, so only its low 8 bits count; nothing here increments it, it
     * changes only through setSequenceNo.
     */
    private static int sequenceNo;

    // ---- the target lock ----

    public static void setLockerNo(byte[] no) {
        // Copies the first four bytes, so later changes to the caller's array leave the target
        // alone; null or fewer than four bytes resets it to four zero bytes.
        lockerNo = no != null && no.length >= 4 ? new byte[]{no[0], no[1], no[2], no[3]} : new byte[4];
    }

    public static void setLockerNo(int no) {
        // intToBytes is little-endian, so 0x01020304 becomes 04 03 02 01.
        setLockerNo(intToBytes(no));
    }

    /** The lock number in its dotted form, "a.b.c.d". */
    public static void setLockerNo(String dotted) {
        // A malformed dotted string also ends up as four zero bytes (see lockerNoToBytes).
        setLockerNo(lockerNoToBytes(dotted));
    }

    /**
     * The methods from here down to syncTime(byte[]) are other names for setLockerNo; setKey(int)
     * also sets the lock number, not the key, and only defaultInit additionally drops the key.
     */
    public static void setLockNo(byte[] no) {
        setLockerNo(no);
    }

    public static void setLockNo(int no) {
        setLockerNo(no);
    }

    public static void setLockNo(String dotted) {
        setLockerNo(dotted);
    }

    public static void setLockId(byte[] no) {
        setLockerNo(no);
    }

    public static void setKey(int no) {
        setLockerNo(no);
    }

    public static void setAddress(byte[] no) {
        setLockerNo(no);
    }

    public static void setAddress(String dotted) {
        setLockerNo(dotted);
    }

    public static void setTargetLocker(byte[] no) {
        setLockerNo(no);
    }

    public static void setLockerAddress(byte[] no) {
        setLockerNo(no);
    }

    public static void create(byte[] no) {
        setLockerNo(no);
    }

    public static void init(byte[] no) {
        setLockerNo(no);
    }

    public static void build(byte[] no) {
        setLockerNo(no);
    }

    public static void defaultInit(int no) {
        setLockerNo(no);
        // With the key dropped, the following commands carry a zero token until setSecret is
        // called again.
        secret = null;
    }

    public static void syncTime(byte[] no) {
        setLockerNo(no);
    }

    public static void setSecret(byte[] key) {
        // The array is kept by reference; passing null switches back to zero-token commands.
        secret = key;
    }

    public static void setSequenceNo(int no) {
        sequenceNo = no;
    }

    // ---- commands ----

    public static byte[] fetchKey() {
        return command(FETCH_KEY);
    }

    public static byte[] requestKey() {
        return fetchKey();
    }

    /** success tells the lock whether the app kept the key; false makes it drop it. */
    public static byte[] fetchKeySucc(boolean success) {
        // The parameter byte is the inverse of the flag: 0 for success, 1 for failure.
        return command(FETCH_KEY_SUC, (byte) (success ? 0 : 1));
    }

    public static byte[] unlock() {
        return command(UNLOCK);
    }

    /** Tells the lock that its unlock reply arrived; the lock answers with its LockInfoAck. */
    public static byte[] confirmUnlock() {
        return command(CONFIRM_UNLOCK);
    }

    /** The phone's clock, in seconds. */
    public static byte[] setTime() {
        // The parameter is seconds since the epoch as a little-endian int. command reads the clock
        // a second time for the body's own time field, so the two can differ by a second.
        return command(SET_TIME, intToBytes((int) (System.currentTimeMillis() / 1000)));
    }

    public static byte[] syncTime() {
        return setTime();
    }

    public static byte[] modifyLockerTime(boolean now) {
        // The now flag is ignored; the phone's current time is always sent.
        return setTime();
    }

    public static byte[] getPower() {
        return command(GET_POWER);
    }

    public static byte[] getHistory() {
        return command(GET_HISTORY);
    }

    public static byte[] queryHistory() {
        return command(QUERY_HISTORY);
    }

    /** Tells the lock that the records it sent are stored; it clears them. */
    public static byte[] getHistorySuc() {
        return command(GET_HISTORY_SUC);
    }

    /** Deletes the listed records (data: type(1) position(2 LE) time(4 LE) each) on the lock. */
    public static byte[] getSetCmdSuc(int type, int length, byte[] data) {
        // Parameters are type (1 byte), length (u16 LE), then data, sent under code 0x608F; length
        // is written as passed and is independent of data.length.
        return command(DELETE_DEVICE, concat(new byte[]{(byte) type}, shortToBytes(length), data));
    }

    public static byte[] queryProjectPwd() {
        return command(QUERY_PROJECT_PWD);
    }

    public static byte[] setLockInstallPwd(int length, byte[] pwd) {
        // The length prefix is cast to one byte, so only its low 8 bits go out, followed by the
        // password bytes.
        return command(SET_LOCK_INSTALLPWD, concat(new byte[]{(byte) length}, pwd));
    }

    public static byte[] beginUpdate(short softwareVersion, short hardwareVersion) {
        // Parameters are the software version and then the hardware version, each u16 LE, 4 bytes
        // in all.
        return command(BEGIN_UPDATE, concat(shortToBytes(softwareVersion), shortToBytes(hardwareVersion)));
    }

    public static byte[] execUpdate(short type, short seq, short isLast, short length, byte[] data) {
        // The payload is exactly length bytes: shorter data is zero-padded and longer data is cut,
        // so length 20 with 16 data bytes ends in 4 zeros. A negative short length throws
        // NegativeArraySizeException.
        byte[] payload = new byte[length];
        System.arraycopy(data, 0, payload, 0, Math.min(length, data.length));
        // Parameter layout is type, seq, isLast and length, each u16 LE, then the payload, for 8 +
        // length bytes.
        return command(EXEC_UPDATE, concat(shortToBytes(type), shortToBytes(seq), shortToBytes(isLast),
                shortToBytes(length), payload));
    }

    public static byte[] setCheckCode(int length, byte[] code) {
        // Here the length goes first as u16 LE, unlike the one-byte prefixes of setWifiPwd and
        // setLockInstallPwd.
        return command(CHECK_CODE, concat(shortToBytes(length), code));
    }

    public static byte[] queryWifiSSID() {
        return command(QUERY_WIFI_SSID);
    }

    public static byte[] queryWifiSSIDNow() {
        return command(QUERY_WIFI_SSID_NOW);
    }

    /** text is "ssid,password\r\n". */
    public static byte[] setWifiPwd(int length, byte[] text) {
        // As in setLockInstallPwd, the length is cast to a single byte ahead of the text.
        return command(SET_WIFI_PWD, concat(new byte[]{(byte) length}, text));
    }

    public static byte[] queryWifiLinkStatus() {
        return command(QUERY_WIFI_LINK_STATUS);
    }

    public static byte[] setWifiResult(int result) {
        // The cast keeps only the low 8 bits of result; the other single-byte setters below work
        // the same way.
        return command(SET_WIFI_RESULT, (byte) result);
    }

    public static byte[] setDisconnWifi(int flag) {
        return command(SET_DISCONNECT_WIFI, (byte) flag);
    }

    public static byte[] queryLockAudioMode() {
        return command(QUERY_VOICE_MODE);
    }

    /** 0 voice on, 1 voice off, 2 door-open reminder off, 3 reminder on. */
    public static byte[] setLockAudioMode(int mode) {
        return command(SET_VOICE_MODE, (byte) mode);
    }

    public static byte[] setLockAudioSize(int volume) {
        return command(SET_AUDIO_SIZE, (byte) volume);
    }

    public static byte[] queryOpLockCard() {
        return command(QUERY_DOOR_CARD_ADD_STATUS);
    }

    public static byte[] setOpCardResult(int result) {
        return command(SET_DOOR_CARD_RESULT, (byte) result);
    }

    public static byte[] querySetOpenDoorResult(int param) {
        return command(QUERY_ADD_FINGER_STATUS, (byte) param);
    }

    /** The first key-exchange step; a whole frame, sent undecorated. The lock answers 0xBE11. */
    public static byte[] startSecretExchange() {
        // Built through command, so it carries the current lock number, time, sequence byte and,
        // if a key is set, a token, unlike the bare bodies the other command methods return.
        return frame(command(START_SECRET_EXCHANGE));
    }

    /** The second step; the lock answers 0xBE12 and is then ready for commands. */
    public static byte[] sendPublicKey() {
        return frame(command(SEND_PUBLIC_KEY));
    }

    // ---- framing ----

    public static byte[] buildCommand(short protocolVersion, byte[] body) {
        // buildCommand, cmdDecorator and decorate ignore their first argument and only call frame.
        return frame(body);
    }

    public static byte[] cmdDecorator(short key, byte[] body) {
        return frame(body);
    }

    public static byte[] decorate(short type, byte[] body) {
        return frame(body);
    }

    public static byte[] frame(byte[] body) {
        // A frame is the body plus 5 bytes: two head bytes, two length bytes and one checksum. A
        // 27-byte body gives a 32-byte frame with length bytes 1B 00.
        byte[] out = new byte[body.length + 5];
        out[0] = (byte) HEAD_0;
        out[1] = (byte) HEAD_1;
        // Only the low 16 bits of the length are stored, low byte first, and parseAck reads them
        // back in the same order.
        out[2] = (byte) body.length;
        out[3] = (byte) (body.length >> 8);
        System.arraycopy(body, 0, out, 4, body.length);
        out[out.length - 1] = checksum(body);
        return out;
    }

    /**
     * The first whole reply frame in buf, as the ack class of its cmdType; null while the frame is
     * incomplete or when its checksum is wrong. Bytes before the frame head count in getCmdSize.
     */
    public static BleCmdAck parseAck(short protocolVersion, byte[] buf) {
        if (buf == null) {
            return null;
        }
        int start = 0;
        // Searches for the 0xAA 0x55 head. If none is found, start stops at buf.length - 1 (or 0
        // for an empty buffer), and the check below then returns null.
        while (start + 1 < buf.length && !((buf[start] & 0xFF) == HEAD_0 && (buf[start + 1] & 0xFF) == HEAD_1)) {
            start++;
        }
        // The two head bytes and the two length bytes must all be present before the length can be
        // read.
        if (start + 4 > buf.length) {
            return null;
        }
        // Length bytes 08 00 give 8; with the head at offset 0 the frame then ends at size = 0 + 4
        // + 8 + 1 = 13.
        int length = (buf[start + 2] & 0xFF) | (buf[start + 3] & 0xFF) << 8;
        int size = start + 4 + length + 1;
        // Fewer than 4 body bytes leave no room for cmdType and status; a frame that runs past buf
        // means more bytes have to arrive first.
        if (length < 4 || size > buf.length) {
            return null;
        }
        byte[] body = new byte[length];
        System.arraycopy(buf, start + 4, body, 0, length);
        // The XOR of the body bytes must equal the byte that follows the body.
        if (checksum(body) != buf[size - 1]) {
            return null;
        }
        short cmdType = (short) ((body[0] & 0xFF) | (body[1] & 0xFF) << 8);
        // Status is read unsigned, from 0 to 65535, so any nonzero value counts as not ok.
        int status = (body[2] & 0xFF) | (body[3] & 0xFF) << 8;
        byte[] extra = new byte[length - 4];
        System.arraycopy(body, 4, extra, 0, extra.length);
        // The typed ack keeps these same four values; only its class depends on cmdType.
        return typed(new BleCmdAck(cmdType, status, extra, size));
    }

    /**
     * parse, parseData and parseResponse are aliases, and parseAck does not use the version or
     * type argument.
     */
    public static BleCmdAck parse(short key, byte[] buf) {
        return parseAck(key, buf);
    }

    public static BleCmdAck parseData(short type, byte[] buf) {
        return parseAck(type, buf);
    }

    public static BleCmdAck parseResponse(short type, byte[] buf) {
        return parseAck(type, buf);
    }

    private static BleCmdAck typed(BleCmdAck ack) {
        try {
            // getCmdType masks to 16 bits, so a reply such as 0xBE11 compares as 48657 rather than
            // as a negative short; unlisted types fall to default.
            switch (ack.getCmdType()) {
                case 0x2001:
                    return new BleFetchKeyAck(ack);
                case 0x2002:
                    return new BleFetchKeySuccAck(ack);
                case 0x2003:
                    return new BleUnlockAck(ack);
                case 0x2004:
                    return new BleSetTimeAck(ack);
                case 0x2005:
                    return new CardSwipeAck(ack);
                case 0x2006:
                    return new HistoryAck(ack);
                case 0x2007:
                    return new BleGetLockPowerAck(ack);
                case 0x200A:
                    return new LockInfoAck(ack);
                case 0x200D:
                    return new BleUpdateAck(ack);
                case 0x200F:
                    return new CheckCodeAck(ack);
                case 0x2010:
                    return new WifiListAck(ack);
                case 0x2011:
                    return new SetWifiPasswordAck(ack);
                case 0x2013:
                    return new WifiLinkStatusAck(ack);
                case 0x2014:
                    return new SetWifiResultAck(ack);
                case 0x2015:
                    return new AuthKeyAck(ack);
                case 0x2016:
                    return new BleSetAddDoorAck(ack);
                case 0x2017:
                    return new QueryFingerStatusAck(ack);
                case 0x2019:
                    return new AudioModeQueryAck(ack);
                case 0x201A:
                    return new BleAckVoiceStutas(ack);
                case 0x201B:
                    return new BleAckWifiConnect(ack);
                case 0x201D:
                    return new BleAckVoiceChenge(ack);
                case 0x201E:
                    return new QueryProjectPwdAck(ack);
                case 0x2020:
                    return new SetLockInstallPwdAck(ack);
                case 0x2021:
                    return new BleAckDelateDoorAck(ack);
                case 0x2022:
                    return new DeleteFingerAck(ack);
                default:
                    return ack;
            }
        } catch (Exception e) {
            // A reply too short for its type stays a plain ack.
            return ack;
        }
    }

    // ---- bodies ----

    private static byte[] command(short code, byte... params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The body's time field is seconds since the epoch, cut to int and stored little-endian.
        byte[] time = intToBytes((int) (System.currentTimeMillis() / 1000));
        out.write(lockerNo, 0, 4);
        out.write(time, 0, 4);
        // Sixteen zero bytes hold the token's place, so the body has its final layout before the
        // digest is taken.
        out.write(new byte[16], 0, 16);
        // write(int) keeps only the low byte, so a sequenceNo of 256 goes out as 0.
        out.write(sequenceNo);
        // Code low byte first, then high byte: SET_TIME 0x6004 gives 04 60 at offsets 25 and 26.
        out.write(code);
        out.write(code >> 8);
        // With no params the varargs array is empty, and the body is exactly 27 bytes.
        out.write(params, 0, params.length);
        byte[] body = out.toByteArray();
        if (secret != null) {
            byte[] token = token(secret, body);
            // The digest overwrites offsets 8 to 23, the placeholder written above; without a key
            // those stay zero.
            System.arraycopy(token, 0, body, 8, 16);
        }
        return body;
    }

    /** MD5 of the key followed by the body with its token bytes left out. */
    public static byte[] token(byte[] key, byte[] body) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Hash input is the key, then body bytes 0 to 7 (lock number and time), then
            // everything from 24 on (sequence, code, parameters), leaving out the token's own 16
            // bytes.
            md5.update(key);
            md5.update(body, 0, 8);
            md5.update(body, 24, body.length - 24);
            return md5.digest();
        } catch (Exception e) {
            // If MD5 is unavailable, the token is 16 zeros, the same as a body built without a
            // key.
            return new byte[16];
        }
    }

    public static byte checksum(byte[] body) {
        byte sum = 0;
        // An empty body gives 0, and the order of bytes does not affect the result.
        for (byte b : body) {
            sum ^= b;
        }
        return sum;
    }

    public static byte[] lockerNoToBytes(String dotted) {
        // Exactly four dot-separated parts are needed; null or any other count gives four zero
        // bytes, and a non-numeric part throws NumberFormatException from parseInt.
        String[] parts = dotted == null ? new String[0] : dotted.split("\\.");
        if (parts.length != 4) {
            return new byte[4];
        }
        int no = 0;
        for (String part : parts) {
            no = no << 8 | (Integer.parseInt(part.trim()) & 0xFF);
        }
        return intToBytes(no);
    }

    static byte[] intToBytes(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    static byte[] shortToBytes(int v) {
        // Keeps only the low 16 bits of v, low byte first.
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // Null parts are skipped, so they add no bytes.
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        return out.toByteArray();
    }

    static String toHex(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Two uppercase hex digits per byte with no separators: bytes 0A FF give "0AFF".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
