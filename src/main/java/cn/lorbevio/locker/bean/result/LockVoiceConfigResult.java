/*
 * Holds only operation and lock_no_close, two of the fields LockerVoiceConfigResult carries; both
 * are plain strings set and read unchanged.
 */
package cn.lorbevio.locker.bean.result;

/**
 * Reply of lock/lock_voice_config_list.do for the reminders.
 */
public class LockVoiceConfigResult {

    private String operation;
    private String lock_no_close;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getLock_no_close() {
        return lock_no_close;
    }

    public void setLock_no_close(String lock_no_close) {
        this.lock_no_close = lock_no_close;
    }
}
