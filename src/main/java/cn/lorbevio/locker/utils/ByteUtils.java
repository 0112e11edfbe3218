/*
 * Byte and string conversions for commands and display: hex text in both directions, little-endian
 * packing of shorts and ints, packed version and IPv4 formatting, plus a file MD5 and a date
 * parse. Most methods catch failures and return 0, null or an empty string instead of throwing.
 */
package cn.lorbevio.locker.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import cn.lorbevio.locker.utils.log.Logger;

public class ByteUtils {


    /**
     * Expects space-separated tokens, each with a two-character prefix: "0x1A 0x02" gives {0x1A,
     * 0x02}. The prefix is removed by substring(2) and is not checked. A trailing space, as in
     * formatHexWithPrefix output, is harmless because split drops trailing empty strings. A
     * malformed token throws NumberFormatException.
     */
    public static byte[] hexStringToBytes(String hexString) {
        String[] strs = hexString.split(" ");

        byte[] bRet = new byte[strs.length];

        for (int i = 0; i < strs.length; i++) {
            bRet[i] = (byte) Integer.parseInt(strs[i].substring(2), 16);
        }
        return bRet;
    }

    /**
     * Output is uppercase with two digits per byte, each followed by a space, so {0x0A, 0xFF}
     * gives "0A FF " with a trailing space. Null or empty input gives "".
     */
    public static String bytesToHexString(byte[] src) {
        if (src == null || src.length == 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder(src.length);
        for (byte anSrc : src) {
            String hv = String.format("%02X ", anSrc);
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Masking with 0xFF turns a negative byte such as -1 into "ff" rather than a sign-extended
     * string, and a single digit gets a leading 0. The output is lowercase, and null or empty
     * input returns null, not "".
     */
    public static String bytesToHex(byte[] bytes, boolean space) {
        if (bytes != null && bytes.length > 0) {
            StringBuffer sb = new StringBuffer(bytes.length);
            // 把密文转换成十六进制的字符串形式
            for (byte aByte : bytes) {
                String hex = Integer.toHexString(aByte & 0xFF);
                if (hex.length() < 2) {
                    sb.append(0);
                }
                sb.append(hex);
                if (space) {
                    sb.append(" ");
                }
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Decodes with Android's default Base64 flags and logs both the input and the decoded bytes.
     * Returns null for empty input or on a decode error.
     */
    public static byte[] base64Decode(String string) {
        byte[] res = null;
        try {
            if (!TextUtils.isEmpty(string)) {
                Logger.debug("Command:" + string);
                res = Base64.decode(string, Base64.DEFAULT);
                Logger.debug(bytesToHexString(res));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Groups characters in pairs: "1a02" becomes "0x1A 0x02 ". An odd last character is dropped
     * because size is length / 2.
     */
    public static String formatHexWithPrefix(String hex) {
        if (hex == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder("");
        int size = hex.length() / 2;
        for (int i = 0; i < size; i++) {
            String command = hex.substring(i * 2, i * 2 + 2);
            sb.append("0x");
            sb.append(command.toUpperCase(Locale.CHINESE));
            sb.append(" ");
        }
        return sb.toString();
    }

    // 字转字节
    public static byte[] charToBytes(char c) {
        // Only the low 8 bits survive, so a char above 0xFF loses its high byte.
        byte[] byteArray = {(byte) c};
        return byteArray;
    }

    /**
     * Little-endian, low byte first: 0x1234 gives {0x34, 0x12}. Bits above 16 are ignored.
     */
    public static byte[] shortToBytes(int v) {
        byte[] byteArray = new byte[2];
        byteArray[0] = (byte) (v & 0xFF);
        byteArray[1] = (byte) ((v >> 8) & 0xFF);
        return byteArray;
    }

    /**
     * Little-endian: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}. The unsigned shift leaves just 8
     * bits for the last byte, so no mask is needed.
     */
    public static byte[] intToBytes(int v) {
        byte[] byteArray = new byte[4];
        byteArray[0] = (byte) (v & 0xFF);
        byteArray[1] = (byte) ((v >> 8) & 0xFF);
        byteArray[2] = (byte) ((v >> 16) & 0xFF);
        byteArray[3] = (byte) (v >>> 24);
        return byteArray;
    }

    /**
     * "版本V-I-D" 整型的version, 每位一个单位, 如256 表示版本 1.0.0
     */
    public static String formatVersion(short version) {
        StringBuilder sb = new StringBuilder();
        // The high byte is the first part and the next two nibbles are the others: 0x0123 gives
        // "1.2.3". Masking keeps a negative short from printing a negative first part.
        sb.append((version >> 8) & 0xFF);
        sb.append(".");
        sb.append((version >> 4) & 0xF);
        sb.append(".");
        sb.append(version & 0xF);
        return sb.toString();
    }


    public static String intToIp(int ip) {
        return (ip >> 24 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip & 0xff);
    }

    /**
     * ip转成整形数字，没有验证
     */
    public static int ipToInt(String ip) {
        // If parsing fails, the octets not yet parsed stay 0 and a partial value is returned. For
        // "10.1", only the first octet parses, giving 10 << 24 = 167772160.
        int[] ips = new int[4];
        try {
            // 先找到IP地址字符串中.的位置
            int position1 = ip.indexOf(".");
            int position2 = ip.indexOf(".", position1 + 1);
            int position3 = ip.indexOf(".", position2 + 1);
            // 将每个.之间的字符串转换成整型
            ips[0] = Integer.parseInt(ip.substring(0, position1));
            ips[1] = Integer.parseInt(ip.substring(position1 + 1, position2));
            ips[2] = Integer.parseInt(ip.substring(position2 + 1, position3));
            ips[3] = Integer.parseInt(ip.substring(position3 + 1));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (ips[0] << 24) + (ips[1] << 16) + (ips[2] << 8) + ips[3];
    }

    /**
     * Requires four dot-separated integers, each in the range 0 to 999, with the first part
     * non-empty. Any parse failure returns false, including an extra dot in the last part such as
     * "1.2.3.4.5".
     */
    public static boolean isValidIp(String ipStr) {
        if (TextUtils.isEmpty(ipStr)) {
            return false;
        }
        boolean result = false;
        int position1 = ipStr.indexOf(".");
        if (position1 > 0) {
            try {
                String ips0 = ipStr.substring(0, position1);
                int i = Integer.parseInt(ips0);
                if (i < 0 || i > 999) {
                    return false;
                }

                int position2 = ipStr.indexOf(".", position1 + 1);
                // Both a dot directly after the previous one (an empty part) and no further dot
                // (indexOf returns -1) fail this test.
                if (position2 <= position1 + 1) {
                    return false;
                }
                String ips1 = ipStr.substring(position1 + 1, position2);
                i = Integer.parseInt(ips1);
                if (i < 0 || i > 999) {
                    return false;
                }

                int position3 = ipStr.indexOf(".", position2 + 1);
                if (position3 <= position2 + 1) {
                    return false;
                }
                String ips2 = ipStr.substring(position2 + 1, position3);
                i = Integer.parseInt(ips2);
                if (i < 0 || i > 999) {
                    return false;
                }

                String ips3 = ipStr.substring(position3 + 1);
                i = Integer.parseInt(ips3);
                if (i < 0 || i > 999) {
                    return false;
                }
                result = true;
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * 取文件的MD5值
     */
    public static String getFileMd5(File file) {
        // Streams the file into the digest in 1 KB chunks and returns the 16-byte hash as 32
        // lowercase hex characters with no spaces. Returns null for anything that is not a regular
        // file, or on any error.
        if (file != null && file.isFile()) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                try (FileInputStream in = new FileInputStream(file)) {
                    int len;
                    byte[] buf = new byte[1024];
                    while ((len = in.read(buf)) > 0) {
                        md.update(buf, 0, len);
                    }
                }
                return bytesToHex(md.digest(), false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }


    /**
     * 格式为 2018-11-12 或2018-11-12 21:12:09 字符转毫秒, 失败返回 0
     */
    public static long parseDateMillis(String strDate, String pattern) {
        // Parsing uses the device's default time zone; DateFormat.parse must match from the start
        // of the text but accepts trailing characters.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.CHINESE);
        long millis = 0;
        try {
            millis = simpleDateFormat.parse(strDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }


}
