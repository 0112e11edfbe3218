/*
 * Carries the result of setting a password: the command value to pass on, the password's number
 * and text, and the end of its validity. Unlike PwdResult it is not Serializable, so it cannot
 * travel as a Serializable extra.
 */
package cn.lorbevio.locker.bean.result;

/**
 * Reply of pwd/multiple_edit.do and the set-password command.
 */
public class SetPwdCommandResult {

    private String command_val;
    private int pwd_no;
    private String pwd_text;
    /**
     * Held as a string here, while Pwd keeps its valid_time_end as a long, so callers convert
     * between the two.
     */
    private String valid_time_end;

    public String getCommand_val() {
        return command_val;
    }

    public void setCommand_val(String command_val) {
        this.command_val = command_val;
    }

    public int getPwd_no() {
        return pwd_no;
    }

    public void setPwd_no(int pwd_no) {
        this.pwd_no = pwd_no;
    }

    public String getPwd_text() {
        return pwd_text;
    }

    public void setPwd_text(String pwd_text) {
        this.pwd_text = pwd_text;
    }

    public String getValid_time_end() {
        return valid_time_end;
    }

    public void setValid_time_end(String valid_time_end) {
        this.valid_time_end = valid_time_end;
    }
}
