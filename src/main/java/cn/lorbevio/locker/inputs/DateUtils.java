/*
 * Converts between the text forms the app handles and the bytes the lock protocol sends. Dotted
 * lock numbers are packed into one 32-bit int written low byte first, server commands are
 * base64-decoded, and hex and MD5 digests are turned to and from text. Most public methods are
 * one-line aliases that forward unchanged to a worker in the same section, so changing a worker
 * changes every alias. toBytes and hexToBytes choose a worker by testing the text against the two
 * patterns.
 */
package cn.lorbevio.locker.inputs;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Times as text and millis, and the bytes of the lock protocol: lock numbers ("a.b.c.d", sent as
 * the little-endian int a<<24|b<<16|c<<8|d), little-endian integers, hex, and the server's lock
 * commands (command_val, base64).
 */
public class DateUtils {

    private static final Pattern DOTTED = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    /**
     * Needs at least one whole pair, so odd lengths and the empty string fail and hexToBytes sends
     * them to base64 decoding.
     */
    private static final Pattern HEX = Pattern.compile("([0-9a-fA-F]{2})+");

    // ---- time ----

    /** Millis of the text in that format; 0 when it does not parse. */
    public static long parse(String text, String format) {
        try {
            // No time zone is set, so the text is read in the device's default zone; a pattern
            // SimpleDateFormat rejects throws IllegalArgumentException, which this catch does not
            // cover.
            return new SimpleDateFormat(format, Locale.CHINA).parse(text).getTime();
        } catch (ParseException | NullPointerException e) {
            // Reached when the text does not fit the pattern or either argument is null.
            return 0;
        }
    }

    /**
     * This and the four methods below forward to parse unchanged.
     */
    public static long parseTime(String text, String format) {
        return parse(text, format);
    }

    public static long parseToMillis(String text, String format) {
        return parse(text, format);
    }

    public static long parseMillis(String text, String format) {
        return parse(text, format);
    }

    public static long parseDate(String text, String format) {
        return parse(text, format);
    }

    public static long toMillis(String text, String format) {
        return parse(text, format);
    }

    public static boolean isToday(long millis) {
        Calendar day = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        day.setTimeInMillis(millis);
        // Both calendars use the default zone, and a match needs the same year as well as the same
        // day of the year, so the same day one year earlier is not today.
        return day.get(Calendar.YEAR) == now.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    // ---- lock numbers ----

    /** The 4 bytes a command carries for the lock "a.b.c.d". */
    public static byte[] lockerNoToBytes(String lockerNo) {
        String[] parts = lockerNo == null ? new String[0] : lockerNo.trim().split("\\.");
        int no = 0;
        // Only exactly four parts are packed; any other count leaves no at 0, so "1.2.3" yields
        // four zero bytes, and a non-numeric part makes parseInt throw NumberFormatException out
        // of this method.
        if (parts.length == 4) {
            for (String part : parts) {
                no = no << 8 | (Integer.parseInt(part) & 0xFF);
            }
        }
        return intToBytes(no);
    }

    /**
     * The twelve methods from here through formatDate all forward to lockerNoToBytes unchanged and
     * return the same four lock bytes.
     */
    public static byte[] parseLockerNo(String lockerNo) {
        return lockerNoToBytes(lockerNo);
    }

    public static byte[] convertLockerNo(String lockerNo) {
        return lockerNoToBytes(lockerNo);
    }

    public static byte[] toLockerBytes(String lockerNo) {
        return lockerNoToBytes(lockerNo);
    }

    public static byte[] toLockerNoBytes(String lockerNo) {
        return lockerNoToBytes(lockerNo);
    }

    public static byte[] encodeLockerNo(String lockerNo) {
        return lockerNoToBytes(lockerNo);
    }

    public static byte[] decodeLockerNo(String lockerNo) {
        return lockerNoToBytes(lockerNo);
    }

    public static byte[] formatLockNo(String lockerNo) {
        return lockerNoToBytes(lockerNo);
    }

    public static byte[] fromLockerNo(String lockerNo) {
        return lockerNoToBytes(lockerNo);
    }

    public static byte[] stringToBytes(String lockerNo) {
        return lockerNoToBytes(lockerNo);
    }

    public static byte[] encode(String lockerNo) {
        return lockerNoToBytes(lockerNo);
    }

    public static byte[] encodeLockId(String lockerNo) {
        return lockerNoToBytes(lockerNo);
    }

    public static byte[] formatDate(String lockerNo) {
        return lockerNoToBytes(lockerNo);
    }

    /** A lock number's bytes, or else a command's bytes. */
    public static byte[] toBytes(String text) {
        // Null or any other text goes to parseCommand, so the result is four lock bytes, decoded
        // command bytes, or null.
        return text != null && DOTTED.matcher(text.trim()).matches() ? lockerNoToBytes(text) : parseCommand(text);
    }

    /** The sequence number commands to that lock carry: the last part of its number. */
    public static short getSequenceNo(String lockerNo) {
        return (short) (lockerNoToBytes(lockerNo)[0] & 0xFF);
    }

    // ---- commands ----

    /** A server command (command_val, base64); null when it does not decode. */
    public static byte[] parseCommand(String command) {
        if (command == null || command.isEmpty()) {
            return null;
        }
        try {
            // Malformed base64 makes Android's decoder throw IllegalArgumentException, which
            // becomes null below.
            return Base64.decode(command, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * convertCommand, decode and toByteArray all forward to parseCommand.
     */
    public static byte[] convertCommand(String command) {
        return parseCommand(command);
    }

    public static byte[] decode(String command) {
        return parseCommand(command);
    }

    public static byte[] toByteArray(String command) {
        return parseCommand(command);
    }

    // ---- hex ----

    public static boolean isHexString(String text) {
        return text != null && HEX.matcher(text).matches();
    }

    /** Hex text as bytes; a server command (base64, never hex) decodes as a command. */
    public static byte[] hexToBytes(String text) {
        // Null, empty or odd-length text is tried as base64 instead, so this can return null or
        // command bytes.
        if (!isHexString(text)) {
            return parseCommand(text);
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // "0A1b" gives {0x0A, 0x1B}; parsed values 128..255 become negative bytes through the
            // cast.
            bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static byte[] hexStringToBytes(String text) {
        return hexToBytes(text);
    }

    public static byte[] parseHex(String text) {
        return hexToBytes(text);
    }

    public static byte[] fromHex(String text) {
        return hexToBytes(text);
    }

    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            // %02X prints a byte's unsigned value as two upper-case digits, so -1 becomes "FF".
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    public static String bytesToHex(byte[] data) {
        return toHexString(data);
    }

    public static String toHex(byte[] data) {
        return toHexString(data);
    }

    public static String bytesToString(byte[] data) {
        return toHexString(data);
    }

    // ---- little-endian integers ----

    public static byte[] intToBytes(int value) {
        // Low byte first: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] encodeInt(int value) {
        return intToBytes(value);
    }

    public static byte[] shortToBytes(int value) {
        // Only the low 16 bits are kept, so 0x12345 gives the same {0x45, 0x23} as 0x2345.
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static byte[] encodeCmd(int value) {
        return shortToBytes(value);
    }

    public static byte[] charToBytes(char value) {
        // Only the char's low 8 bits survive the cast.
        return new byte[]{(byte) value};
    }

    public static byte[] encodeCount(char value) {
        return charToBytes(value);
    }

    // ---- MD5 ----

    /** MD5 of the file's bytes as lower-case hex; null when it cannot be read. */
    public static String fileMd5(File file) {
        // A null or unreadable file throws into the catch and yields null, and the stream is
        // closed on every path.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            // The digest is fed one 8192-byte chunk at a time until read returns -1.
            while ((read = in.read(buffer)) > 0) {
                md5.update(buffer, 0, read);
            }
            // toHexString writes upper case, so this lowers the 32 digits.
            return toHexString(md5.digest()).toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }

    /** MD5 of the text's bytes as lower-case hex. */
    public static String parseMd5(String text) {
        try {
            // The text is hashed as UTF-8; null text throws NullPointerException and yields null.
            return toHexString(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))).toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }
}
