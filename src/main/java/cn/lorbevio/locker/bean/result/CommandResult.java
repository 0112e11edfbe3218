package cn.lorbevio.locker.bean.result;

/**
 * Reply of command/get_command.do and the add commands: the frame to send to the lock.
 */
public class CommandResult {

    private String command_val;
    private String device_id;
    private int pwd_no;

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

    public int getPwd_no() {
        return pwd_no;
    }

    public void setPwd_no(int pwd_no) {
        this.pwd_no = pwd_no;
    }
}
