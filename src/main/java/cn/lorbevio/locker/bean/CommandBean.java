/*
 * A plain holder for a lock command: the command value, the target device ID and the key ID it
 * uses. Unlike the ApiResult beans it does not extend ApiResult, and all three values are strings
 * with no checks.
 */
package cn.lorbevio.locker.bean;

/**
 * 开关锁命令返回
 */

public class CommandBean {
    private String command_val;       // 开关锁的指令
    private String device_id;         // 锁的设备id
    private String pwd_no;            // 密码秘钥id

    public String getCommand_val() {
        return command_val;
    }

    public void setCommand_val(String command_val) {
        this.command_val = command_val;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getPwd_no() {
        return pwd_no;
    }

    public void setPwd_no(String pwd_no) {
        this.pwd_no = pwd_no;
    }
}
