/*
 * Wraps Pattern.matches, which must match the whole input, so that null or empty input is always
 * false, and offers three fixed character-class tests.
 */
package cn.lorbevio.locker.utils;

import java.util.regex.Pattern;

/**
 * 正则处理类
 */
public class RegexUtils {

    public static boolean matches(String pattern, CharSequence str) {
        return str != null && str.length() > 0 && Pattern.matches(pattern, str);
    }

    /**
     * 是否只含数字和小数点
     */
    public static boolean isNumeric(CharSequence str) {
        // 允许有小数点
        String pattern = "^[.\\d]+$";
        // Dots may appear anywhere and any number of times, so "1.2.3" and "." both pass.
        return matches(pattern, str);
    }

    /**
     * 是否只含字母和数字
     */
    public static boolean isAlphaNumeric(CharSequence str) {
        // Only ASCII letters and digits match, since Java's \d covers 0-9 by default.
        String pattern = "^[a-zA-Z0\\d]+$";
        return matches(pattern, str);
    }

    /**
     * 可见ASCII字符或汉字组成时返回true
     */
    public static boolean isPrintableOrChinese(CharSequence str) {
        // 允许有小数点
        String pattern = "^[!-~\\u4E00-\\u9FA5]+$";
        // '!' to '~' is printable ASCII without the space, so "a b" fails. U+4E00 to U+9FA5 covers
        // common CJK ideographs.
        return matches(pattern, str);
    }
}
