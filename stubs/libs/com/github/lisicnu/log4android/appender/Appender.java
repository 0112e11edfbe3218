// Stand-in for log4android (com.github.lisicnu.log4android, not on Maven Central): Appender, where the Logger writes a line.
package com.github.lisicnu.log4android.appender;

import java.io.IOException;

public interface Appender {

    void log(String level, String tag, String msg);

    void close() throws IOException;
}
