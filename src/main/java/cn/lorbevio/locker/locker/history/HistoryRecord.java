package cn.lorbevio.locker.locker.history;

/**
 * One notification of a lock's history: when it happened, its text and the name of its event.
 */
public class HistoryRecord {
    public long opTime;
    public String message;
    private String eventName;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
