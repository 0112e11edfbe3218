/*
 * Holds the two strings of the bind reply, lock_id and func_pwd_command, with plain getters and
 * setters and no checks; both stay null until set.
 */
package cn.lorbevio.locker.bean.result;

/**
 * Reply of lock/add.do.
 */
public class BindLockResult {

    private String lock_id;
    private String func_pwd_command;

    public String getLock_id() {
        return lock_id;
    }

    public void setLock_id(String lock_id) {
        this.lock_id = lock_id;
    }

    public String getFunc_pwd_command() {
        return func_pwd_command;
    }

    public void setFunc_pwd_command(String func_pwd_command) {
        this.func_pwd_command = func_pwd_command;
    }
}
