/*
 * Event carrying one boolean flag, fixed at construction.
 */
package cn.lorbevio.locker.event;

public class BooleanEvent {
    private boolean enabled;

    public BooleanEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
