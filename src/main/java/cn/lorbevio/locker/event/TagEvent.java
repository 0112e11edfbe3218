/*
 * Event type constructed from a tag string; it offers no getters.
 */
package cn.lorbevio.locker.event;

public class TagEvent {
    public TagEvent(String tag) {

    }
}
