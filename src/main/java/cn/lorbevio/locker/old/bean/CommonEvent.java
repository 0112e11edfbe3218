package cn.lorbevio.locker.old.bean;

/**
 * An EventBus event named by its type string ("KEY_AUTH_QUIT_BROADCAST", "refreshMemberList").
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
