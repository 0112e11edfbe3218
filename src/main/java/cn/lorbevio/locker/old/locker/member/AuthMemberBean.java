/*
 * Serializable record of one authorised member of a lock, made of plain getters and setters.
 * Several field names match the query parameters the add-member screen sends. The data field holds
 * more beans of the same type, so an instance can also serve as a container for a member list.
 */
package cn.lorbevio.locker.old.locker.member;

import java.io.Serializable;
import java.util.List;

public class AuthMemberBean implements Serializable {
    private String allow_auth;
    private String allow_custom_pwd; // 是否允许自定义密码
    private String allow_operate_pwd; //是否允许操作密码
    /**
     * Unset times stay 0. The add screen sends its start time as milliseconds from
     * System.currentTimeMillis and copies the end time from the key.
     */
    private long auth_time_end;
    private long auth_time_start;
    private String auth_type;//授权类型
    /**
     * Kept as a String flag rather than a boolean, so callers compare text values.
     */
    private String child_flag; //	是否有下级
    private String from_user_id;
    private String mobile;
    private String name;
    private String remark_user_name;
    private String user_id;
    /**
     * Nested beans of this same class, so one instance can carry a whole list. It may be null when
     * no list was set.
     */
    private List<AuthMemberBean> data;
    private String from_user_name;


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

    public long getAuth_time_end() {
        return auth_time_end;
    }

    public void setAuth_time_end(long auth_time_end) {
        this.auth_time_end = auth_time_end;
    }

    public long getAuth_time_start() {
        return auth_time_start;
    }

    public void setAuth_time_start(long auth_time_start) {
        this.auth_time_start = auth_time_start;
    }

    public String getAuth_type() {
        return auth_type;
    }

    public void setAuth_type(String auth_type) {
        this.auth_type = auth_type;
    }

    public String getChild_flag() {
        return child_flag;
    }

    public void setChild_flag(String child_flag) {
        this.child_flag = child_flag;
    }

    public String getFrom_user_id() {
        return from_user_id;
    }

    public void setFrom_user_id(String from_user_id) {
        this.from_user_id = from_user_id;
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

    public String getRemark_user_name() {
        return remark_user_name;
    }

    public void setRemark_user_name(String remark_user_name) {
        this.remark_user_name = remark_user_name;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public List<AuthMemberBean> getData() {
        return data;
    }

    public void setData(List<AuthMemberBean> data) {
        this.data = data;
    }

    public String getFrom_user_name() {
        return from_user_name;
    }

    public void setFrom_user_name(String from_user_name) {
        this.from_user_name = from_user_name;
    }
}
