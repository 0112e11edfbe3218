// Stand-in for log4android (com.github.lisicnu.log4android, not on Maven Central): LogManager, one logger writing to files/log4android.log.
package com.github.lisicnu.log4android;

import android.content.Context;

import com.github.lisicnu.log4android.appender.FileAppender;

import java.io.File;

public class LogManager {

    private static Logger logger;

    /** Sets up the logger with a FileAppender on the app's files/log4android.log; later calls keep it. */
    public static synchronized void init(Context context) {
        if (logger == null) {
            logger = new Logger();
            logger.addAppender(new FileAppender(new File(context.getFilesDir(), "log4android.log")));
        }
    }

    /** Null before init. */
    public static Logger getLogger() {
        return logger;
    }

    public static void d(String tag, String msg) {
        log("D", tag, msg);
    }

    private static void log(String level, String tag, String msg) {
        Logger current = logger;
        if (current != null) {
            current.log(level, tag, msg);
        }
    }
}
