/*
 * Serializable holder for one authorized member record. It holds plain string fields and an int
 * auth_type, each with a getter and setter and no validation, so every field stays null (0 for
 * auth_type) until it is set. A bean can also carry a list of beans of the same type in data, so
 * one instance can wrap a whole list. AuthMemberListAdapter reads the remark name, the name and
 * the mobile to fill its rows.
 */
package cn.lorbevio.locker.newble.manager;

import java.io.Serializable;
import java.util.List;

public class AuthMemberBean implements Serializable {

    private String allow_auth;
    private String allow_custom_pwd;
    private String allow_operate_pwd;
    private String auth_time_end;
    private String auth_time_start;
    private String from_user_id;
    private String from_user_name;
    private String mobile;
    private String name;
    private String user_id;
    private String remark_user_name;
    /**
     * Primitive, so it reads 0 rather than null when the record never set it.
     */
    private int auth_type;

    private String child_flag;
    /**
     * Nested records of the same type, null unless set. Serializing a bean also writes this list,
     * so the list object and each of its elements must be serializable or writing fails with
     * NotSerializableException.
     */
    private List<AuthMemberBean> data;

    public String getAllow_auth() {
        return allow_auth;
    }

    public void setAllow_auth(String allow_auth) {
        this.allow_auth = allow_auth;
    }

    public String getAllow_custom_pwd() {
        return allow_custom_pwd;
    }

    public void setAllow_custom_pwd(String allow_custom_pwd) {
        this.allow_custom_pwd = allow_custom_pwd;
    }

    public String getAllow_operate_pwd() {
        return allow_operate_pwd;
    }

    public void setAllow_operate_pwd(String allow_operate_pwd) {
        this.allow_operate_pwd = allow_operate_pwd;
    }

    public String getAuth_time_end() {
        return auth_time_end;
    }

    public void setAuth_time_end(String auth_time_end) {
        this.auth_time_end = auth_time_end;
    }

    public String getAuth_time_start() {
        return auth_time_start;
    }

    public void setAuth_time_start(String auth_time_start) {
        this.auth_time_start = auth_time_start;
    }

    public String getFrom_user_id() {
        return from_user_id;
    }

    public void setFrom_user_id(String from_user_id) {
        this.from_user_id = from_user_id;
    }

    public String getFrom_user_name() {
        return from_user_name;
    }

    public void setFrom_user_name(String from_user_name) {
        this.from_user_name = from_user_name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    /**
     * AuthMemberListAdapter shows this as the row name when it is non-empty, and falls back to
     * getName otherwise.
     */
    public String getRemark_user_name() {
        return remark_user_name;
    }

    public void setRemark_user_name(String remark_user_name) {
        this.remark_user_name = remark_user_name;
    }

    public int getAuth_type() {
        return auth_type;
    }

    public void setAuth_type(int auth_type) {
        this.auth_type = auth_type;
    }

    public String getChild_flag() {
        return child_flag;
    }

    public void setChild_flag(String child_flag) {
        this.child_flag = child_flag;
    }

    public List<AuthMemberBean> getData() {
        return data;
    }

    public void setData(List<AuthMemberBean> data) {
        this.data = data;
    }
}
