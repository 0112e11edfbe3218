/*
 * Event carrying a single message string, fixed at construction.
 */
package cn.lorbevio.locker.event;

public class MessageEvent {
    private String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
