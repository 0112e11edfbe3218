/*
 * Logs varargs as one line. join turns each part into text with StringBuilder.append, separated by
 * single spaces, and each level method sends that line to android.util.Log under TAG. debug, log
 * and info only forward to d or i.
 */
package cn.lorbevio.base.utils;

import android.util.Log;

/**
 * The app's debug log. Each call joins its parts with " " into one line under the tag "GoPlus".
 */
public class LogUtils {

    public static final String TAG = "GoPlus";

    private static String join(Object... messages) {
        StringBuilder builder = new StringBuilder();
        for (Object message : messages) {
            // The space goes in only once the builder holds text, so join("", "x") gives "x". A
            // null part prints as "null", and no parts give an empty line.
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(message);
        }
        return builder.toString();
    }

    public static void d(Object... messages) {
        Log.d(TAG, join(messages));
    }

    public static void debug(Object... messages) {
        d(messages);
    }

    public static void log(Object... messages) {
        d(messages);
    }

    public static void i(Object... messages) {
        Log.i(TAG, join(messages));
    }

    public static void info(Object... messages) {
        i(messages);
    }

    public static void warn(Object... messages) {
        Log.w(TAG, join(messages));
    }

    public static void e(Object... messages) {
        Log.e(TAG, join(messages));
    }
}
