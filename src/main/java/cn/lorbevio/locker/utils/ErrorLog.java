package cn.lorbevio.locker.utils;

import android.content.Context;

import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.AppContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The log of failed lock operations: each message goes to the debug log and, with its time, to
 * error.log in the app's files folder.
 */
public class ErrorLog {

    private static final String FILE_NAME = "error.log";

    public static synchronized void record(String message) {
        LogUtils.d(message);
        Context context = AppContext.getAppContext();
        if (context == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true)) {
            writer.write(time + " " + message + "\n");
        } catch (IOException e) {
            LogUtils.d("error log: " + e.getMessage());
        }
    }

    public static void log(String message) {
        record(message);
    }

    public static void write(String message) {
        record(message);
    }
}
