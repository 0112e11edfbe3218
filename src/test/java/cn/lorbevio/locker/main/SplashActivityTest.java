/*
 * Starts SplashActivity under Robolectric in several stored states and checks where it goes. With
 * no login it calls system/app/ad_list and opens LoginActivity. An entry ad from the server makes
 * it show the ad layout and hide the default one before moving on. A stored phone and password
 * lead to the lock list and a server token for that user. A logged-in user with an enabled gesture
 * is sent to GestureActivity in login mode.
 */
package cn.lorbevio.locker.main;

import static cn.lorbevio.locker.G1Start.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.LoginActivity;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.setting.SecuritySetting;
import cn.lorbevio.locker.setting.gesture.GestureActivity;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = G1Start.SANDBOX)
public class SplashActivityTest {

    @Before
    public void noAds() {
        // The ad list lives in the shared server state, so clearing it before each test keeps an
        // ad added in one test from showing in another.
        SERVER.state().ads.clear();
    }

    /** The start: Splash asks the server for its ad and, with no stored login, opens the login screen. */
    @Test
    public void startAsksForTheAdThenOpensLogin() throws Exception {
        // Only calls made after this index count, because the server's call log may already hold
        // calls from earlier work.
        int before = SERVER.calls().size();
        Robolectric.buildActivity(SplashActivity.class).setup();
        LoginActivity login = G1Start.open(LoginActivity.class);
        assertTrue(SERVER.calls().subList(before, SERVER.calls().size()).contains("system/app/ad_list"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_new_login_login).getVisibility());
    }

    /** The server's entry ad shows with its countdown, then the next screen opens. */
    @Test
    public void showsTheServersAdThenMovesOn() throws Exception {
        JSONObject ad = new JSONObject();
        ad.put("type", "entry");
        // Both URLs point at the test server's base URL, so the ad image and its link resolve
        // against the same server.
        ad.put("url", SERVER.baseUrl() + "flm/share/app_logo.png");
        ad.put("link_url", SERVER.baseUrl() + "qa/flock.html");
        SERVER.state().ads.add(ad);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        G1Start.waitFor(() -> splash.findViewById(R.id.ad_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, splash.findViewById(R.id.default_layout).getVisibility());
        G1Start.open(LoginActivity.class);
    }

    /** Stored credentials log in again in the background and open the lock list. */
    @Test
    public void storedCredentialsLogInAndOpenTheLockList() throws Exception {
        String phone = G1Start.newUser();
        // Writes a previous login straight into preferences so Splash finds it; the password must
        // match what the server holds for the new user.
        PreferenceUtils.setString("KEY_LAST_LOGIN_USERNAME", phone);
        PreferenceUtils.setString("KEY_LAST_LOGIN_PASSWORD", "123456");
        Robolectric.buildActivity(SplashActivity.class).setup();
        G1Start.open(LockerListActivity.class);
        final String userId = G1Start.userId(phone);
        // The token table is read under the server state's lock because the background login may
        // write to it concurrently.
        G1Start.waitFor(() -> {
            synchronized (SERVER.state()) {
                return SERVER.state().tokens.values().stream().anyMatch(t -> userId.equals(t.getString("user_id")));
            }
        });
    }
    /** A logged-in user with a gesture set is asked for it first. */
    @Test
    public void loggedInWithGestureAsksForIt() throws Exception {
        String phone = G1Start.newUser();
        G1Start.logIn(phone);
        SecuritySetting.setGesture("0124");
        SecuritySetting.enableGesture(true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        GestureActivity gesture = G1Start.open(GestureActivity.class);
        // Mode and login type travel in the "extra" bundle; a value of 1 is what this
        // gesture-login path must pass as LOGIN_TYPE.
        assertEquals("GestureActivity.MODE_LOGIN", gesture.getIntent().getBundleExtra("extra").getString("GestureActivity.KEY_MODE"));
        assertEquals(1, gesture.getIntent().getBundleExtra("extra").getInt("LOGIN_TYPE"));
    }
}
