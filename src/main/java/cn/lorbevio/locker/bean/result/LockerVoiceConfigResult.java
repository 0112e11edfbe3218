/*
 * Holds the voice settings reply as eight plain string fields with getters and setters and no
 * checks. It includes LockVoiceConfigResult's operation and lock_no_close and adds six more, and
 * neither class extends the other.
 */
package cn.lorbevio.locker.bean.result;

/**
 * Reply of lock/lock_voice_config_list.do.
 */
public class LockerVoiceConfigResult {

    private String operation;
    private String lock_no_close;
    /**
     * Each reminder setting is a string, not a boolean, so a toggle check compares text, and a
     * null means the value was never set.
     */
    private String card_add;
    private String pwd_manytimes_error;
    private String lock_broken;
    private String lock_no_power;
    private String finger_procedure_boot;
    /**
     * volume is a string too, so a numeric level must be parsed, and Integer.parseInt would throw
     * on a null or non-numeric value.
     */
    private String volume;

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

    public String getCard_add() {
        return card_add;
    }

    public void setCard_add(String card_add) {
        this.card_add = card_add;
    }

    public String getPwd_manytimes_error() {
        return pwd_manytimes_error;
    }

    public void setPwd_manytimes_error(String pwd_manytimes_error) {
        this.pwd_manytimes_error = pwd_manytimes_error;
    }

    public String getLock_broken() {
        return lock_broken;
    }

    public void setLock_broken(String lock_broken) {
        this.lock_broken = lock_broken;
    }

    public String getLock_no_power() {
        return lock_no_power;
    }

    public void setLock_no_power(String lock_no_power) {
        this.lock_no_power = lock_no_power;
    }

    public String getFinger_procedure_boot() {
        return finger_procedure_boot;
    }

    public void setFinger_procedure_boot(String finger_procedure_boot) {
        this.finger_procedure_boot = finger_procedure_boot;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }
}
