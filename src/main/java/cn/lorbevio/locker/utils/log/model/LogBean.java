package cn.lorbevio.locker.utils.log.model;

import org.litepal.crud.LitePalSupport;

/**
 * One queued log line. Stored with LitePal while it waits for a later upload.
 */
public class LogBean extends LitePalSupport {
    public String tag;
    public String time;
    public String msg;
    public boolean isError;

    public LogBean() {
    }

    public LogBean(String tag, String time, String msg, boolean isError) {
        this.tag = tag;
        this.time = time;
        this.msg = msg;
        this.isError = isError;
    }
}
