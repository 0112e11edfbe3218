/*
 * Drives a real login through LoginActivity's phone and password fields and its button, then
 * checks that push is running under the JPush alias G1Start maps this phone to. It then checks
 * that AccountManager.logout stops push again.
 */
package cn.lorbevio.locker.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushService;
import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.account.LoginActivity;
import cn.lorbevio.locker.locker.manager.LockerListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A login turns push on under the user's id; a logout stops it. */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    @Test
    public void loginSetsAliasAndLogoutStopsPush() throws Exception {
        String phone = G1Start.newUser();
        // Push starts disabled, so the later assertFalse on isPushStopped can only pass if the
        // login path switched push back on.
        PushManager.enablePush(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_new_login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_new_login_password)).setText("123456");
        // Waits out the login button's one-second guard against quick repeat taps, the same guard
        // ProfileTest.tap sleeps past.
        Thread.sleep(1100);
        login.findViewById(R.id.btn_new_login_login).performClick();
        G1Start.open(LockerListActivity.class);
        // The alias is compared with the server-side id for this phone, not with the phone string
        // that was typed in.
        G1Start.waitFor(() -> G1Start.userId(phone).equals(JPushService.getAlias()));
        assertFalse(JPushInterface.isPushStopped(RuntimeEnvironment.getApplication()));
        AccountManager.logout();
        assertTrue(JPushInterface.isPushStopped(RuntimeEnvironment.getApplication()));
    }
}
