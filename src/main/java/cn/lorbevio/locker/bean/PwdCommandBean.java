/*
 * An ApiResult response for a passcode command, holding the record id, pwd_no and command_val.
 * pwd_no is a boxed Integer, so an absent value stays null rather than 0, and auto-unboxing it in
 * that state throws.
 */
package cn.lorbevio.locker.bean;

import cn.lorbevio.locker.api.http.ApiResult;

public class PwdCommandBean extends ApiResult {

    private String id;
    private Integer pwd_no;
    private String command_val;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPwd_no(Integer pwd_no) {
        this.pwd_no = pwd_no;
    }

    public Integer getPwd_no() {

        return pwd_no;
    }

    public String getCommand_val() {
        return command_val;
    }

    public void setCommand_val(String command_val) {
        this.command_val = command_val;
    }

}
