/*
 * Sends debug messages both to log4android's LogManager, which init must set up first, and to
 * logcat under the tag LogUtils. getLogFile expects the logger's first appender to be a
 * FileAppender. reset takes the file before closing the logger and then deletes it; if close
 * throws, the file is left in place.
 */
package cn.lorbevio.locker.utils;

import android.content.Context;
import android.util.Log;

import com.github.lisicnu.log4android.LogManager;
import com.github.lisicnu.log4android.appender.FileAppender;

import java.io.File;
import java.io.IOException;

/**
 * 该类为log java层日志打印代码
 */
public class LogUtils {

    private static final String TAG = "LogUtils";

    public static void init(Context context) {
        LogManager.init(context);
    }

    public static void d(String msg) {
        LogManager.d("", msg);
        Log.d(TAG, msg);
    }

    public static File getLogFile() {
        FileAppender appender = (FileAppender) LogManager.getLogger().getAppender(0);
        return appender.getLogFile();
    }

    public static final void reset() {
        try {
            File file = getLogFile();
            LogManager.getLogger().close();
            file.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
