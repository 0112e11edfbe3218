/*
 * Stateless static helpers for converting data. They turn dotted IPv4 text into a packed int and
 * back, byte arrays into hex text, and date text into epoch milliseconds. They also decode Base64
 * command text, check the locker ID format, give MD5 hex digests of strings and files, and split
 * ints and chars into little-endian bytes. Hex from bytesToHexString feeds both md5 methods, and
 * byteArrayToHex logs decoded commands.
 */
package cn.lorbevio.locker.utils;

import android.text.TextUtils;
import android.util.Base64;

import cn.lorbevio.base.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 该类为所有数据处理工具类总类
 */
public class DataUtils {
    /**
     * ip地址转为Int类型
     *
     * @param strIp
     * @return
     */
    public static int ipToInt(final String strIp) {
        // Parts that fail to parse stay 0 because the catch swallows the error: "10.0.1" has no
        // third dot, so parts 2 and 3 stay 0 and the result is 10 << 24, while a null string gives
        // 0.
        int[] ip = new int[4];
        try {
            int position1 = strIp.indexOf(".");
            int position2 = strIp.indexOf(".", position1 + 1);
            int position3 = strIp.indexOf(".", position2 + 1);
            ip[0] = Integer.parseInt(strIp.substring(0, position1));
            ip[1] = Integer
                    .parseInt(strIp.substring(position1 + 1, position2));
            ip[2] = Integer
                    .parseInt(strIp.substring(position2 + 1, position3));
            ip[3] = Integer.parseInt(strIp.substring(position3 + 1));
        } catch (Exception e) {
        }
        return (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
    }

    /**
     * 该方法为int类型转为Ip地址
     *
     * @param ipInt
     * @return
     */
    public static String intToIp(final int ipInt) {
        return ((ipInt >> 24) & 0xFF) + "." + ((ipInt >> 16) & 0xFF) + "."
                + ((ipInt >> 8) & 0xFF) + "." + (ipInt & 0xFF);
    }

    /**
     * 该方法为ByteArrayToHex
     *
     * @param array
     * @return
     */
    public static String byteArrayToHex(byte[] array) {
        String result = "";
        if (array == null || array.length == 0) return result;

        StringBuilder buffer = new StringBuilder(array.length);
        for (int i = 0; i < array.length; i++) {
            // Each byte becomes two uppercase digits plus a space, trailing one included: {0x0A,
            // 0xFF} gives "0A FF ", and a null or empty array gives an empty string.
            buffer.append(String.format("%02X ", array[i]));
        }

        result = buffer.toString();
        return result;
    }

    // 转换字节数组为16进制字串
    public static String bytesToHexString(byte[] src, boolean bSpace) {
        String stmp;
        String stringValue = null;
        if (src != null && src.length > 0) {
            StringBuffer stringBuffer = new StringBuffer(src.length);
            for (int n = 0; n < src.length; n++) {
                // Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
                // "ffffffff", and single digits get a leading 0; output is lowercase, and null or
                // empty input returns null, unlike byteArrayToHex.
                stmp = Integer.toHexString(src[n] & 0xFF);
                if (stmp.length() < 2) {
                    stringBuffer.append(0);
                }
                stringBuffer.append(stmp);
                if (bSpace) {
                    stringBuffer.append(" ");
                }
            }
            stringValue = stringBuffer.toString();
        }
        return stringValue;
    }

    public static long strToDate(String str, String format) {
        long ts = 0;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            Date date = sdf.parse(str);
            ts = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A parse failure returns 0, which is also the epoch itself, so the two cannot be told
        // apart; parsing uses the default locale and time zone.
        return ts;
    }

    public static byte[] command2Bytes(String cmd) {
        byte[] data = null;
        try {
            if (!TextUtils.isEmpty(cmd)) {
                LogUtils.d("Command:" + cmd);
                // Text that cannot be decoded as Base64 is caught and yields null, as does null or
                // empty text.
                data = Base64.decode(cmd, Base64.DEFAULT);
                LogUtils.d(DataUtils.byteArrayToHex(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public static boolean isValidLockerId(String macAdress) {
        boolean success = false;
        if (!TextUtils.isEmpty(macAdress)) {
            int startIndex = 0;
            // Needs at least three dot-ended parts, each a number from 0 to 999: "12.3.45." and
            // "12.3.45.x" pass, but "12.3.45" fails because no third dot is found; text after the
            // third dot is never checked.
            int endIndex = macAdress.indexOf(".");
            if (endIndex > startIndex) {
                try {
                    int part1 = Integer.parseInt(macAdress.substring(startIndex, endIndex));
                    if (part1 < 0 || part1 > 999) {
                        return success;
                    }
                } catch (Exception e) {
                    return success;
                }

                startIndex = endIndex + 1;
                endIndex = macAdress.indexOf(".", startIndex);
                if (endIndex > startIndex) {
                    try {
                        int part2 = Integer.parseInt(macAdress.substring(startIndex, endIndex));
                        if (part2 < 0 || part2 > 999) {
                            return success;
                        }
                    } catch (Exception e) {
                        return success;
                    }

                    startIndex = endIndex + 1;
                    endIndex = macAdress.indexOf(".", startIndex);
                    if (endIndex > startIndex) {
                        try {
                            int part3 = Integer.parseInt(macAdress.substring(startIndex, endIndex));
                            if (part3 >= 0 && part3 <= 999) {
                                success = true;
                            }
                        } catch (Exception e) {
                            return success;
                        }
                    }
                }
            }
        }
        return success;
    }

    public static String md5(String key) {
        String cacheKey;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII keys hash differently if
            // that charset differs; the digest comes out as 32 lowercase hex digits, and if MD5 is
            // unavailable the key's hashCode in decimal is returned instead.
            mDigest.update(key.getBytes());
            cacheKey = DataUtils.bytesToHexString(mDigest.digest(), false);
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    public static String md5(File file) {
        if (file == null || !file.isFile()) return null;
        String md5 = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[1024];
                int len;
                // Reads in 1 KB chunks until read returns -1; the finally closes the stream even
                // when a read fails, and any error makes the method return null.
                while ((len = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            md5 = DataUtils.bytesToHexString(digest.digest(), false);
        } catch (Exception e) {
        }
        return md5;
    }

    /**
     * int到byte[]
     *
     * @param res
     * @return
     */
    public static byte[] intByte(int res) {
        // Little-endian order: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
        byte[] targets = new byte[4];

        targets[0] = (byte) (res & 0xff);// 最低位
        targets[1] = (byte) ((res >> 8) & 0xff); //
        targets[2] = (byte) ((res >> 16) & 0xff);//
        targets[3] = (byte) (res >>> 24);// 最高位,无符号右移。
        return targets;
    }

    /**
     * int到byte[]
     *
     * @param res
     * @return
     */
    public static byte[] shortByte(int res) {
        // Keeps only the low 16 bits, low byte first: 0x12345 becomes {0x45, 0x23}.
        byte[] targets = new byte[2];

        targets[0] = (byte) (res & 0xff);// 最低位
        targets[1] = (byte) ((res >> 8) & 0xff); // 次低位

        return targets;
    }

    /**
     * char 转换成byte
     *
     * @param data
     * @return
     */
    public static byte[] getBytes(char data) {
        byte[] bytes = new byte[1];
        // The cast keeps the low 8 bits of the char: 'A' gives 0x41, and a char above 0xFF loses
        // its high byte.
        bytes[0] = (byte) data;
        return bytes;
    }

}
