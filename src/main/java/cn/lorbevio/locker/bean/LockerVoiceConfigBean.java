/*
 * A plain holder for a lock's voice settings: the operation sound, the volume and lock_no_close,
 * all kept as strings. Volume is a String, so callers must do any numeric range check themselves.
 */
package cn.lorbevio.locker.bean;

/**
 * desc: 锁的语音配置
 */

public class LockerVoiceConfigBean {
    private String operation;       // 锁的操作音
    private String volume;          // 音量
    private String lock_no_close;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getLock_no_close() {
        return lock_no_close;
    }

    public void setLock_no_close(String lock_no_close) {
        this.lock_no_close = lock_no_close;
    }
}
