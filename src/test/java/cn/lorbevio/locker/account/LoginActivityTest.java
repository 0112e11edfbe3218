/*
 * Drives LoginActivity through its views against the shared stub server and checks the result both
 * in AccountManager and in the server's state. Fields are filled with type and the button pressed
 * with tapLogin. tokenOf and currentImageCode iterate server maps while holding the state object's
 * monitor. Each test creates a new user, so failed-login counts and tokens from earlier tests do
 * not interfere.
 */
package cn.lorbevio.locker.account;

import static cn.lorbevio.locker.G1Start.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.locker.manager.LockerListActivity;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = G1Start.SANDBOX)
public class LoginActivityTest {

    /**
     * Screen under test; each test sets it before calling type or tapLogin.
     */
    private LoginActivity login;

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void tapLogin() throws Exception {
        Thread.sleep(1100); // the button ignores taps within a second of the last one
        login.findViewById(R.id.btn_new_login_login).performClick();
    }

    private String tokenOf(String phone) {
        synchronized (SERVER.state()) {
            for (JSONObject token : SERVER.state().tokens.values()) {
                // Both the user and an active status must match, so a timed-out or logged-out
                // token of the same user is skipped; null comes back when none is active.
                if (G1Start.userId(phone).equals(token.getString("user_id")) && "active".equals(token.getString("status"))) {
                    return token.getString("access_token");
                }
            }
        }
        return null;
    }

    /** Phone and password sign in; the token is kept and the lock list opens. */
    @Test
    public void logsInAndOpensTheLockList() throws Exception {
        String phone = G1Start.newUser();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(R.id.et_new_login_phone, phone);
        type(R.id.et_new_login_password, "123456");
        tapLogin();
        G1Start.open(LockerListActivity.class);
        // The stored token and user id must both equal what the server issued.
        assertEquals(tokenOf(phone), AccountManager.getToken());
        assertEquals(G1Start.userId(phone), AccountManager.currentUserId());
    }

    /** A wrong password shows the server's message and keeps no token. */
    @Test
    public void wrongPasswordIsRefused() throws Exception {
        String phone = G1Start.newUser();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(R.id.et_new_login_phone, phone);
        type(R.id.et_new_login_password, "654321");
        tapLogin();
        G1Start.waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The refused login must leave the user without any active token on the server.
        assertNull(tokenOf(phone));
    }

    /** After repeated wrong passwords the server asks for an image captcha; with it the login passes. */
    @Test
    public void captchaDemandedAfterFailuresThenAccepted() throws Exception {
        String phone = G1Start.newUser();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(R.id.et_new_login_phone, phone);
        for (int i = 0; i < 3; i++) {
            type(R.id.et_new_login_password, "654321");
            tapLogin();
            // Copied into an effectively final local because the lambda cannot capture the loop
            // counter.
            final int failures = i + 1;
            // Each failure must be counted before the next tap, so the three taps end with a count
            // of exactly 3.
            G1Start.waitFor(() -> SERVER.state().failedLogins.getOrDefault(phone, 0) == failures);
        }
        // The captcha row must be visible and its picture loaded before the code is read from the
        // server.
        G1Start.waitFor(() -> login.findViewById(R.id.rl_new_login_picture).getVisibility() == View.VISIBLE
                && ((ImageView) login.findViewById(R.id.iv_new_login_picture)).getDrawable() != null);
        type(R.id.et_new_login_password, "123456");
        type(R.id.et_new_login_picture, currentImageCode());
        tapLogin();
        G1Start.open(LockerListActivity.class);
        assertEquals(tokenOf(phone), AccountManager.getToken());
    }

    /** The password goes to the server in the request's body, never in its address. */
    @Test
    public void passwordStaysOutOfTheAddress() throws Exception {
        G1Start.logIn(G1Start.newUser());
        // get() fails the test if no login address with a query string was recorded.
        String login = SERVER.addresses().stream().filter(address -> address.contains("common/user/login?")).findFirst().get();
        assertFalse(login, login.contains("password="));
    }

    /**
     * Returns the last non-empty code met while iterating; entries still empty are skipped, and
     * null comes back if none has a value.
     */
    private static String currentImageCode() {
        String code = null;
        synchronized (SERVER.state()) {
            for (Map.Entry<String, String> entry : SERVER.state().imageCodes.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    code = entry.getValue();
                }
            }
        }
        return code;
    }
}
