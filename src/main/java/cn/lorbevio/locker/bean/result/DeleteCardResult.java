/*
 * Carries del_command and device_id as strings that are set and read unchanged, with no checks;
 * both stay null until set.
 */
package cn.lorbevio.locker.bean.result;

/**
 * The command that deletes a door card.
 */
public class DeleteCardResult {

    private String del_command;
    private String device_id;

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
