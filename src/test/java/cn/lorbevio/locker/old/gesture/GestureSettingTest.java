/*
 * Robolectric tests of the gesture-password settings screen, run against a fresh LockServer and a
 * signed-in account. Before each test, signIn sets the stored gesture to an empty string and turns
 * the gesture off; tearDown turns it off again and stops the server. The helpers pad, draw and
 * answer take the intent the screen under test started for a result, build a GestureActivity from
 * it, drag a finger across its dots and pass the pad's result code and data back to the asking
 * activity. Each test then checks SecuritySetting, the shared state every flow writes to.
 */
package cn.lorbevio.locker.old.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import cn.lorbevio.base.widget.SwitchButton;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.activity.MainActivity;
import cn.lorbevio.locker.mvp.ui.activity.SplashActivity;
import cn.lorbevio.locker.mvp.ui.activity.TransparentActivity;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.old.locker.setting.SecuritySetting;
import cn.lorbevio.locker.setting.gesture.GestureActivity;
import cn.lorbevio.stub.server.LockServer;

/**
 * The gesture password switch of the profile screen: turning it on sets a new gesture on
 * the gesture screen, turning it off cancels it there, modifying asks for the old one first; a set
 * gesture guards the start.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureSettingTest {
    /**
     * Maps each digit of a drawing string to its dot view, so '0' gives R.id.zero and '8' gives
     * R.id.eight; only digits 0 to 8 have an entry.
     */
    private static final int[] DOTS = {R.id.zero, R.id.first, R.id.second, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight};
    /**
     * Started anew in signIn for every test and stopped in tearDown.
     */
    private LockServer server;

    @Before
    public void signIn() {
        server = LockServer.start();
        // Registers the account, then saves the sign-in result together with the user id, so the
        // screens under test run as a logged-in user.
        String userId = server.state().registerUser("13812340000", "abc123");
        LockManager.saveLoginInfo("13812340000", server.state().signIn(userId, "phone-sn"), userId);
        // Every test starts with no gesture and the switch state off; the modify and start tests
        // set their own gesture first.
        SecuritySetting.setGesture("");
        SecuritySetting.enableGesture(false);
    }

    @After
    public void tearDown() {
        // Turned off again so that a gesture enabled by one test does not guard the start of the
        // next one.
        SecuritySetting.enableGesture(false);
        server.stop();
    }

    /** The gesture screen an intent asks for, laid out and focused so its dots can be hit. */
    private static GestureActivity pad(Intent intent) {
        // setup takes the activity through create, start and resume, so the dot views exist before
        // draw reads their screen rectangles.
        return Robolectric.buildActivity(GestureActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    /** Drags a finger over the dots in order, e.g. "0124". */
    private static void draw(GestureActivity pad, String dots) {
        // All events share one timestamp: one down, one move per dot, then one up, so "0124" sends
        // six events.
        long time = SystemClock.uptimeMillis();
        pad.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (char dot : dots.toCharArray()) {
            Rect rect = new Rect();
            // The digit indexes DOTS by its distance from '0', so '4' picks R.id.four, and the
            // move lands on the centre of that dot's visible rectangle.
            pad.findViewById(DOTS[dot - '0']).getGlobalVisibleRect(rect);
            pad.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, rect.centerX(), rect.centerY(), 0));
        }
        // The up ends the drawing, and the pad then judges the dots it has collected.
        pad.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
        // a wrong drawing blocks the pad for a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** Draws on the screen opened for a result, then hands its answer back. */
    private static void answer(GestureSettingActivity activity, ShadowActivity.IntentForResult asked, String... drawings) {
        // Every drawing goes to the same pad in order: setting mode gets the pattern and then a
        // repeat of it, while cancel mode gets only one drawing.
        GestureActivity pad = pad(asked.intent);
        for (String dots : drawings) {
            draw(pad, dots);
        }
        // The result goes back with the same intent that was asked for, so the activity handles it
        // as the answer to its own request.
        shadowOf(activity).receiveResult(asked.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
    }

    @Test
    public void switchSetsAndCancelsTheGesture() {
        GestureSettingActivity activity = Robolectric.setupActivity(GestureSettingActivity.class);
        SwitchButton toggle = activity.findViewById(R.id.toggle_gesture);
        // Off at first because signIn disabled the gesture.
        assertFalse(toggle.isChecked());

        // Checking the switch opens a confirm dialog, and only its confirm button starts the
        // gesture screen.
        toggle.setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        ShadowActivity.IntentForResult setting = shadowOf(activity).getNextStartedActivityForResult();
        // The mode travels inside the bundle extra named "extra", not as a plain intent extra.
        assertEquals("GestureActivity.MODE_SETTING", setting.intent.getBundleExtra("extra").getString("GestureActivity.KEY_MODE"));
        answer(activity, setting, "1478", "1478");
        // After the answer the switch stays on, the flag is set and the drawn pattern is stored.
        assertTrue(toggle.isChecked());
        assertTrue(SecuritySetting.getGestureState());
        assertEquals("1478", SecuritySetting.getGesture());

        // Turning the switch off needs no dialog; it goes straight to the gesture screen in cancel
        // mode.
        toggle.setChecked(false);
        ShadowActivity.IntentForResult cancel = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("GestureActivity.MODE_CANCEL", cancel.intent.getBundleExtra("extra").getString("GestureActivity.KEY_MODE"));
        // One drawing of the stored pattern is enough to cancel it, and the switch then turns off.
        answer(activity, cancel, "1478");
        assertFalse(SecuritySetting.getGestureState());
        assertFalse(toggle.isChecked());
    }

    @Test
    public void modifyChecksTheOldGestureThenStoresTheNewOne() {
        // A gesture must already be stored and enabled before the screen opens, so that there is
        // an old one to check.
        SecuritySetting.setGesture("0124");
        SecuritySetting.enableGesture(true);
        GestureSettingActivity activity = Robolectric.setupActivity(GestureSettingActivity.class);
        activity.findViewById(R.id.modify_gesture).performClick();
        ShadowActivity.IntentForResult modify = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("GestureActivity.MODE_MODIFY", modify.intent.getBundleExtra("extra").getString("GestureActivity.KEY_MODE"));
        // Takes the next started intent off the activity's queue without using it.
        shadowOf(activity).getNextStartedActivity();

        // The modify pad checks the old pattern and, when it matches, starts a second pad on its
        // own instead of returning a result.
        GestureActivity old = pad(modify.intent);
        draw(old, "0124");
        GestureActivity fresh = pad(shadowOf(old).getNextStartedActivity());
        // The new pattern is drawn twice on the second pad, and it is stored without any result
        // going back to the settings screen.
        draw(fresh, "3678");
        draw(fresh, "3678");
        assertEquals("3678", SecuritySetting.getGesture());
        assertTrue(SecuritySetting.getGestureState());
    }

    @Test
    public void setGestureGuardsTheStart() {
        SecuritySetting.setGesture("0124");
        SecuritySetting.enableGesture(true);
        // Splash is started with a gesture already enabled.
        Robolectric.setupActivity(SplashActivity.class);
        // Runs whatever the splash posted within 2.6 s of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));

        // Not the main screen yet: the gesture screen first, hosted by TransparentActivity.
        Intent guard = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The first start after the splash is TransparentActivity, not the main screen.
        assertEquals(TransparentActivity.class.getName(), guard.getComponent().getClassName());
        // Once set up, the host starts the gesture screen for a result.
        TransparentActivity host = Robolectric.buildActivity(TransparentActivity.class, guard).setup().get();
        ShadowActivity.IntentForResult verify = shadowOf(host).getNextStartedActivityForResult();
        GestureActivity pad = pad(verify.intent);
        draw(pad, "0124");
        // The pad's answer goes to the host, which then opens the next screens through the
        // application.
        shadowOf(host).receiveResult(verify.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Skips any other starts; the loop stops at MainActivity or when the queue runs dry.
        while (next != null && !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
