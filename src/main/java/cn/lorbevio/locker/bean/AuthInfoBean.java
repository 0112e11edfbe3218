/*
 * Holds one user's unlock authorisation for a lock: whether card, passcode and fingerprint
 * unlocking are on, the card and fingerprint IDs, and a nested passcode record. It extends
 * ApiResult, and every flag is kept as a string rather than a boolean, so callers must compare
 * text values. The nested LockPwdBean stays null until it is set, and it exposes its number under
 * a different name than the field that stores it.
 */
package cn.lorbevio.locker.bean;

import cn.lorbevio.locker.api.http.ApiResult;

/**
 * 门锁密码、指纹开启及cart_id信息
 */

public class AuthInfoBean extends ApiResult {
    private String user_id;                 // 用户id
    private String mobile;                  // 用户手机号码
    private String name;                    // 用户注册的昵称
    private String remark_user_name;        // 用户备注昵称
    /**
     * The three is_* flags are free strings, and this class accepts any value for them without
     * checking.
     */
    private String is_open_cart;            // 是否开启IC卡
    private String is_lock_pwd;             // 是否开启口令密码解锁
    private String is_open_finger;          // 是否开启指纹解锁
    private String open_cart_id;            // 用户的卡id
    private String open_finger_id;          // 用户指纹id
    /**
     * This is null until it is set, so check it before reading pwd_no or id.
     */
    private LockPwdBean lock_pwd;           // 口令密码解锁 pwd_no 用户密码id，id 用户密码标识


    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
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

    public String getIs_open_cart() {
        return is_open_cart;
    }

    public void setIs_open_cart(String is_open_cart) {
        this.is_open_cart = is_open_cart;
    }

    public String getIs_lock_pwd() {
        return is_lock_pwd;
    }

    public void setIs_lock_pwd(String is_lock_pwd) {
        this.is_lock_pwd = is_lock_pwd;
    }

    public String getIs_open_finger() {
        return is_open_finger;
    }

    public void setIs_open_finger(String is_open_finger) {
        this.is_open_finger = is_open_finger;
    }

    public String getOpen_cart_id() {
        return open_cart_id;
    }

    public void setOpen_cart_id(String open_cart_id) {
        this.open_cart_id = open_cart_id;
    }

    public String getOpen_finger_id() {
        return open_finger_id;
    }

    public void setOpen_finger_id(String open_finger_id) {
        this.open_finger_id = open_finger_id;
    }

    public LockPwdBean getLock_pwd() {
        return lock_pwd;
    }

    public void setLock_pwd(LockPwdBean lock_pwd) {
        this.lock_pwd = lock_pwd;
    }

    /**
     * It is a non-static inner class, so creating one with new needs an enclosing AuthInfoBean
     * (outer.new LockPwdBean()).
     */
    public class LockPwdBean {
        /**
         * It is stored as pwdNo but exposed through getPwd_no and setPwd_no, so mapping by field
         * name gives pwdNo while mapping by property name gives pwd_no.
         */
        private String pwdNo;
        private String id;

        public String getPwd_no() {
            return pwdNo;
        }

        public void setPwd_no(String pwdNo) {
            this.pwdNo = pwdNo;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
