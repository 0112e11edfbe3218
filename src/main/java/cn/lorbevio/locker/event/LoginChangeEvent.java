/*
 * Carries the new login state, set once in the constructor, which always replaces the false
 * initializer. toString prints that state.
 */
package cn.lorbevio.locker.event;

/**
 * 登录态变化事件
 */
public class LoginChangeEvent {
    private boolean isLogin = false;

    public LoginChangeEvent(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public boolean isLogin() {
        return isLogin;
    }

    @Override
    public String toString() {
        return "LoginChangeEvent{" +
                "isLogin=" + isLogin +
                '}';
    }
}
