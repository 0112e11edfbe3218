/*
 * Holds the login reply's access_token and user_id as plain strings; it stores neither in
 * AccountManager, which is where HttpClient reads the values it sends.
 */
package cn.lorbevio.locker.bean.result;

/**
 * Reply of common/user/v2/login_with_image and login_with_mobile_code.
 */
public class LoginResult {

    private String access_token;
    private String user_id;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
