/*
 * Holds a device-delete command with its device and key IDs, in the same shape as CommandBean and
 * without extending ApiResult.
 */
package cn.lorbevio.locker.bean;

public class DeleteDeviceBean {

    private String del_command;       // 删除设备的指令
    private String device_id;         // 锁的设备id
    private String pwd_no;             // 密码秘钥id

    /**
     * The accessors for del_command are named getCommand_val and setCommand_val, so property-based
     * mapping sees command_val rather than del_command.
     */
    public String getCommand_val() {
        return del_command;
    }

    public void setCommand_val(String del_command) {
        this.del_command = del_command;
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
