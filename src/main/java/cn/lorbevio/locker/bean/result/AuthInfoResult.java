/*
 * Holds one lock member's details as a Serializable bean, so the whole object, with its nested
 * LockPwd and LockFinger, can be put in a Bundle or Intent extra. Every field is a plain
 * getter/setter pair with no checks or conversion.
 */
package cn.lorbevio.locker.bean.result;

import java.io.Serializable;

/**
 * A member of a lock (lock/auth_user.do, lock/auth_info.do).
 */
public class AuthInfoResult implements Serializable {

    private String user_id;
    private String auth_type;
    private String header_img;
    private String remark_user_name;
    private String mobile;
    /**
     * auth_time_start and auth_time_end are primitive longs, so a missing value reads as 0 rather
     * than null; an absent bound cannot be told apart from a zero one.
     */
    private long auth_time_start;
    private long auth_time_end;
    /**
     * Flag-like values such as is_lock_pwd, is_open_finger and is_open_cart are kept as strings,
     * so any check against them compares text, not booleans.
     */
    private String is_lock_pwd;
    /**
     * lock_pwd and lock_finger are nested objects that stay null when not set, so a call like
     * getLock_pwd().getName() needs a null check first.
     */
    private LockPwd lock_pwd;
    private String is_open_finger;
    private LockFinger lock_finger;
    private String open_finger_id;
    /**
     * finger_count is an int stored on its own and is not derived from open_finger_id; it reads 0
     * when never set.
     */
    private int finger_count;
    private String is_open_cart;
    private String open_cart_id;
    private String software_version;
    private String hardware_version;
    private String wifi_name;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getAuth_type() {
        return auth_type;
    }

    public void setAuth_type(String auth_type) {
        this.auth_type = auth_type;
    }

    public String getHeader_img() {
        return header_img;
    }

    public void setHeader_img(String header_img) {
        this.header_img = header_img;
    }

    public String getRemark_user_name() {
        return remark_user_name;
    }

    public void setRemark_user_name(String remark_user_name) {
        this.remark_user_name = remark_user_name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public long getAuth_time_start() {
        return auth_time_start;
    }

    public void setAuth_time_start(long auth_time_start) {
        this.auth_time_start = auth_time_start;
    }

    public long getAuth_time_end() {
        return auth_time_end;
    }

    public void setAuth_time_end(long auth_time_end) {
        this.auth_time_end = auth_time_end;
    }

    public String getIs_lock_pwd() {
        return is_lock_pwd;
    }

    public void setIs_lock_pwd(String is_lock_pwd) {
        this.is_lock_pwd = is_lock_pwd;
    }

    public LockPwd getLock_pwd() {
        return lock_pwd;
    }

    public void setLock_pwd(LockPwd lock_pwd) {
        this.lock_pwd = lock_pwd;
    }

    public String getIs_open_finger() {
        return is_open_finger;
    }

    public void setIs_open_finger(String is_open_finger) {
        this.is_open_finger = is_open_finger;
    }

    public LockFinger getLock_finger() {
        return lock_finger;
    }

    public void setLock_finger(LockFinger lock_finger) {
        this.lock_finger = lock_finger;
    }

    public String getOpen_finger_id() {
        return open_finger_id;
    }

    public void setOpen_finger_id(String open_finger_id) {
        this.open_finger_id = open_finger_id;
    }

    public int getFinger_count() {
        return finger_count;
    }

    public void setFinger_count(int finger_count) {
        this.finger_count = finger_count;
    }

    public String getIs_open_cart() {
        return is_open_cart;
    }

    public void setIs_open_cart(String is_open_cart) {
        this.is_open_cart = is_open_cart;
    }

    public String getOpen_cart_id() {
        return open_cart_id;
    }

    public void setOpen_cart_id(String open_cart_id) {
        this.open_cart_id = open_cart_id;
    }

    public String getSoftware_version() {
        return software_version;
    }

    public void setSoftware_version(String software_version) {
        this.software_version = software_version;
    }

    public String getHardware_version() {
        return hardware_version;
    }

    public void setHardware_version(String hardware_version) {
        this.hardware_version = hardware_version;
    }

    public String getWifi_name() {
        return wifi_name;
    }

    public void setWifi_name(String wifi_name) {
        this.wifi_name = wifi_name;
    }

    /**
     * Implements Serializable because AuthInfoResult holds it as a field; without that,
     * serializing a member whose lock_pwd is set would throw NotSerializableException.
     */
    public static class LockPwd implements Serializable {

        private String name;
        /**
         * pwdNo is an int and reads 0 when never set, so 0 cannot be told apart from a missing
         * number.
         */
        private int pwdNo;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getPwdNo() {
            return pwdNo;
        }

        public void setPwdNo(int pwdNo) {
            this.pwdNo = pwdNo;
        }
    }

    /**
     * Serializable for the same reason as LockPwd; it carries only a name.
     */
    public static class LockFinger implements Serializable {

        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
