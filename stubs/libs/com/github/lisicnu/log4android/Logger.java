// Stand-in for log4android (com.github.lisicnu.log4android, not on Maven Central): Logger, hands each line to its appenders.
package com.github.lisicnu.log4android;

import com.github.lisicnu.log4android.appender.Appender;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logger {

    private final List<Appender> appenders = new CopyOnWriteArrayList<Appender>();

    public void addAppender(Appender appender) {
        appenders.add(appender);
    }

    public Appender getAppender(int index) {
        return appenders.get(index);
    }

    public void log(String level, String tag, String msg) {
        for (Appender appender : appenders) {
            appender.log(level, tag, msg);
        }
    }

    /** Closes every appender; a later line opens them again. */
    public void close() throws IOException {
        for (Appender appender : appenders) {
            appender.close();
        }
    }
}
