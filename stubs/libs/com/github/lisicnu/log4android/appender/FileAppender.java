// Stand-in for log4android (com.github.lisicnu.log4android, not on Maven Central): FileAppender, log lines appended to one file.
package com.github.lisicnu.log4android.appender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Each line: time, level, tag and message. The file is opened on the first line after a close. */
public class FileAppender implements Appender {

    private final File logFile;
    private Writer writer;

    public FileAppender(File logFile) {
        this.logFile = logFile;
    }

    public File getLogFile() {
        return logFile;
    }

    @Override
    public synchronized void log(String level, String tag, String msg) {
        try {
            if (writer == null) {
                if (logFile.getParentFile() != null) {
                    logFile.getParentFile().mkdirs();
                }
                writer = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8);
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
            writer.flush();
        } catch (IOException e) {
            writer = null;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }
}
