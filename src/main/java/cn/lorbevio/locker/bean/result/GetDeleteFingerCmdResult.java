/*
 * Holds command_val, del_command and device_id as strings with no checks. Its shape matches
 * DoorManagerResult field for field, yet each class is its own type, so a reply bound to one
 * cannot be passed where the other is expected.
 */
package cn.lorbevio.locker.bean.result;

/**
 * The command that deletes a fingerprint from the lock.
 */
public class GetDeleteFingerCmdResult {

    private String command_val;
    private String del_command;
    private String device_id;

    public String getCommand_val() {
        return command_val;
    }

    public void setCommand_val(String command_val) {
        this.command_val = command_val;
    }

    public String getDel_command() {
        return del_command;
    }

    public void setDel_command(String del_command) {
        this.del_command = del_command;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }
}
