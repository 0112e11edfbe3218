/*
 * Event type built from a count; it exposes no readable state.
 */
package cn.lorbevio.locker.event;

public class CountEvent {
    public CountEvent(int count) {

    }
}
