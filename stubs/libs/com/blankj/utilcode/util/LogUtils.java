// Stand-in for blankj utilcode's LogUtils (com.blankj:utilcode 1.30.7 is served, but its LogUtils
// needs AndroidX's collection classes, which are not here): called members only, to logcat.
package com.blankj.utilcode.util;

import android.util.Log;

public final class LogUtils {

    private LogUtils() {
    }

    /** A debug line under the tag: the contents joined with spaces. */
    public static void dTag(String tag, Object... contents) {
        StringBuilder message = new StringBuilder();
        for (Object content : contents) {
            message.append(message.length() == 0 ? "" : " ").append(content);
        }
        Log.d(tag, message.toString());
    }
}
