/*
 * Wraps android.util.Log and prefixes each message with the calling thread's name and the caller's
 * file and line. The local logging methods write only when enabled is true. reportError and
 * reportInfo ignore that flag and pass the formatted text to AliLogUploader.logAndQueue under
 * appTag for remote upload. Each tagged variant falls back to defaultTag when its tag is empty.
 */
package cn.lorbevio.locker.utils.log;

import android.text.TextUtils;
import android.util.Log;

import cn.lorbevio.locker.utils.AppVersion;

public class Logger {

    public static String appTag = "BLE_LOCK";
    public static String defaultTag = "GoLocker";
    /**
     * Read from AppVersion.isAllowed() once, when the class is initialized.
     */
    protected static boolean enabled = AppVersion.isAllowed();

    private static String buildMessage(Throwable e, Object... msgs) {
        // Frame 0 is buildMessage and frame 1 the public Logger method, so frame 2 is the code
        // that called Logger.
        StackTraceElement caller = new Throwable().fillInStackTrace().getStackTrace()[2];
        StringBuffer sb = new StringBuffer();

        sb.append("(");
        String name = Thread.currentThread().getName();
        // Thread names longer than 20 characters are cut to their first 20 plus "...", while a
        // name like "main" stays whole.
        if (!TextUtils.isEmpty(name) && name.length() > 20) {
            sb.append(name.substring(0, 20)).append("...");
        } else {
            sb.append(name);
        }
        sb.append(")");

        sb.append("( ");
        sb.append(caller.getFileName());
        sb.append(": ");
        sb.append(caller.getLineNumber());
        sb.append(")");

        sb.append(" : ");
        // Message parts are joined with no separator, e.g. reportError("code ", 5) gives "code 5".
        for (Object m : msgs) {
            sb.append(m);
        }

        if (e != null) {
            // A throwable's full stack trace goes on a new line after the message.
            sb.append(System.getProperty("line.separator"));
            sb.append(Log.getStackTraceString(e));
        }

        return sb.toString();
    }

    public static void debug(Object message) {
        if (enabled) {
            Log.d(defaultTag, buildMessage(null, message.toString()));
        }
    }

    public static void debug(String tag, String message) {
        if (!enabled) {
            return;
        }

        if (TextUtils.isEmpty(tag)) {
            debug(message);
        } else {
            Log.d(tag, buildMessage(null, message));
        }

    }

    public static void debug(String message, Throwable t) {
        if (enabled) {
            Log.d(defaultTag, buildMessage(t, message), t);
        }
    }

    public static void error(String message) {
        if (enabled) {
            Log.e(defaultTag, buildMessage(null, message));
        }
    }

    public static void error(String tag, String message) {
        if (!enabled) {
            return;
        }

        if (TextUtils.isEmpty(tag)) {
            error(message);
        } else {
            Log.e(tag, buildMessage(null, message));
        }
    }

    public static void info(String message) {
        if (enabled) {
            Log.i(defaultTag, buildMessage(null, message));
        }
    }

    public static void info(String tag, String message) {
        if (!enabled) {
            return;
        }

        if (TextUtils.isEmpty(tag)) {
            info(message);
        } else {
            Log.i(tag, buildMessage(null, message));
        }
    }

    public static void reportError(Object... msgs) {
        AliLogUploader.logAndQueue(appTag, buildMessage(null, msgs), true);
    }

    public static void reportInfo(Object... msgs) {
        AliLogUploader.logAndQueue(appTag, buildMessage(null, msgs), false);
    }

    public static void verbose(String message) {
        if (enabled) {
            Log.v(defaultTag, buildMessage(null, message));
        }
    }

    public static void warn(String message) {
        if (enabled) {
            Log.w(defaultTag, buildMessage(null, message));
        }
    }
}
