package cn.lorbevio.locker.old.bean;

/**
 * An EventBus event named by its type (e.g. "KEY_AUTH_QUIT_BROADCAST"); the member lists refresh on it.
 */
public class CommonEvent {

    private String eventType;

    public CommonEvent(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }
}
