/*
 * Event that hands one Lock to receivers by reference, so changes to that Lock are seen on both
 * sides.
 */
package cn.lorbevio.locker.event;

import cn.lorbevio.locker.bean.Lock;

public class LockEvent {
    private Lock lock;

    public LockEvent(Lock lock) {
        this.lock = lock;
    }

    public Lock getLock() {
        return lock;
    }
}
