/*
 * Drives the start path end to end. It registers a user with two keys and an entry advert on the
 * server, runs the splash screen, and waits for it to start the login screen. It then fills in and
 * submits the login, and waits for the lock list to hold both keys and show its list area. Each
 * screen's visible texts go to standard error, and collect walks the view tree depth first under
 * the class name that print writes.
 */
package cn.lorbevio.locker;

import static cn.lorbevio.locker.G1Start.SERVER;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.locker.account.LoginActivity;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.main.SplashActivity;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start example: the lock-server stand-in, then GoPlusApplication and
 * main/SplashActivity under Robolectric; each screen that opens is printed with its visible texts.
 * Run: mvn -q -o test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = G1Start.SANDBOX)
public class StartExample {

    @Test
    public void start() throws Exception {
        String phone = G1Start.newUser();
        // Two locks of different types give the user two keys, which the wait for a key count of 2
        // relies on.
        G1Start.addValidKey(phone, "192.0.2.16", 16);
        G1Start.addValidKey(phone, "192.0.2.21", 21);
        JSONObject ad = new JSONObject();
        ad.put("type", "entry");
        // The advert image is served from the same server as the app's API.
        ad.put("url", SERVER.baseUrl() + "flm/share/app_logo.png");
        SERVER.state().ads.add(ad);
        System.err.println("lock server: " + SERVER.baseUrl() + " (user " + phone + ", password 123456)");

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        print(splash.get());
        // open waits for splash to start the login screen, then builds that screen from the
        // recorded intent.
        LoginActivity login = G1Start.open(LoginActivity.class);
        // Robolectric does not drive the lifecycle after finish, so the splash controller is taken
        // through pause, stop and destroy by hand.
        splash.pause().stop().destroy(); // Splash finished itself
        print(login);
        ((EditText) login.findViewById(R.id.et_new_login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_new_login_password)).setText("123456");
        // The click starts the login request, and open then waits for the app to start the lock
        // list screen.
        login.findViewById(R.id.btn_new_login_login).performClick();
        LockerListActivity list = G1Start.open(LockerListActivity.class);
        // Both waits must pass before printing, so the printout includes the loaded keys and the
        // visible list area.
        G1Start.waitFor(() -> KeyManager.getInstance().getKeyCount() == 2);
        G1Start.waitFor(() -> list.findViewById(R.id.locker_list_area).getVisibility() == View.VISIBLE);
        print(list);
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.err.println("screen: " + activity.getClass().getName() + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text wins over hint; a hint is printed in brackets only when the field is empty.
            if (text != null && text.length() > 0) {
                texts.append("\n  ").append(text);
            } else if (hint != null && hint.length() > 0) {
                texts.append("\n  [").append(hint).append("]");
            }
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so texts print in the order the layout holds
            // them.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
