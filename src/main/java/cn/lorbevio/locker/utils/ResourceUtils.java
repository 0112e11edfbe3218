/*
 * Resolves colors and strings by resource id through the utility library's application object, so
 * callers need no Context. getFormattedString fills the string's format placeholders from its
 * arguments.
 */
package cn.lorbevio.locker.utils;

import com.blankj.utilcode.util.Utils;

public class ResourceUtils {


    public static int getColor(int id) {
        return Utils.getApp().getResources().getColor(id);
    }

    public static String getString(int id) {
        return Utils.getApp().getString(id);
    }

    public static String getFormattedString(int id, Object... formatArgs) {
        return Utils.getApp().getString(id, formatArgs);
    }
}
