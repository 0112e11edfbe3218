/*
 * Record stored through LitePal that keeps a tag, a saved timestamp and a count; being
 * Serializable, it can be passed whole between components.
 */
package cn.lorbevio.locker.bean;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

/**
 * 定时器或者计数器bean
 */
public class TimerCounterBean extends LitePalSupport implements Serializable {

    /**
     * LitePal treats a long field named id as the primary key it fills on save, so callers
     * normally leave it unset.
     */
    private long id;
    private String tag;
    private long saveTimestamp;
    private int desCount;

    public int getDesCount() {
        return desCount;
    }

    public long getId() {
        return id;
    }

    public long getSaveTimestamp() {
        return saveTimestamp;
    }

    public String getTag() {
        return tag;
    }

    public void setDesCount(int desCount) {
        this.desCount = desCount;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSaveTimestamp(long saveTimestamp) {
        this.saveTimestamp = saveTimestamp;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "TimerCounterBean{" +
                "id=" + id +
                ", tag='" + tag + '\'' +
                ", saveTimestamp=" + saveTimestamp +
                ", desCount=" + desCount +
                '}';
    }
}
