/*
 * Holds an id and command_val as plain strings. It has the same fields as DeletePwdResult, but the
 * two are separate types and do not convert into each other.
 */
package cn.lorbevio.locker.bean.result;

/**
 * The command that deletes a password.
 */
public class DeletePwdCommandResult {

    private String id;
    private String command_val;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCommand_val() {
        return command_val;
    }

    public void setCommand_val(String command_val) {
        this.command_val = command_val;
    }
}
