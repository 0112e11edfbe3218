/*
 * Drives the nine-dot gesture pad with synthetic touch events. It covers setting a gesture from
 * the settings screen, the check GestureVerifier asks for at start, and sign-out after five wrong
 * drawings. Each case starts logged in. openGesture drains the started intents until one targets
 * GestureActivity, then builds that activity from it. draw turns a digit string into one down
 * event, a move over each dot and one up event, all at dot centres, and then lets the main looper
 * run on.
 */
package cn.lorbevio.locker.setting.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.text.TextUtils;

import cn.lorbevio.base.widget.SwitchButton;
import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.account.LoginActivity;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.setting.GestureVerifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The gesture check at start, setting a gesture, and the five-misses rule. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    /**
     * Index i holds the view id of dot i, so a digit in a gesture string picks its dot directly.
     */
    private static final int[] DOTS = {R.id.zero, R.id.first, R.id.second, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight};

    @Before
    public void logIn() throws Exception {
        G1Start.logIn(G1Start.newUser());
    }

    /** Opens the gesture screen the app asked for, laid out and focused so its dots can be hit. */
    private static GestureActivity openGesture() throws Exception {
        // The one-slot array lets the lambda report the intent it found.
        final Intent[] found = new Intent[1];
        G1Start.waitFor(() -> {
            Intent intent;
            // Drains every queued start and keeps the last GestureActivity intent, since other
            // activities may have been started before it.
            while ((intent = G1Start.nextStarted()) != null) {
                if (intent.getComponent() != null && GestureActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(GestureActivity.class, found[0]).setup().windowFocusChanged(true).get();
    }

    /** Drags a finger over the dots in order, e.g. "0124". */
    private static void draw(GestureActivity screen, String dots) {
        // All the events share one timestamp, so the stroke has no duration.
        long time = SystemClock.uptimeMillis();
        Rect first = rect(screen, dots.charAt(0));
        // The down lands on the first dot, and the loop below then moves over that dot again, so
        // the first dot gets both a down and a move.
        screen.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, first.centerX(), first.centerY(), 0));
        for (char dot : dots.toCharArray()) {
            Rect r = rect(screen, dot);
            screen.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, r.centerX(), r.centerY(), 0));
        }
        Rect last = rect(screen, dots.charAt(dots.length() - 1));
        screen.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, last.centerX(), last.centerY(), 0));
        // a wrong drawing blocks the pad for a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static Rect rect(Activity screen, char dot) {
        Rect rect = new Rect();
        // dot - '0' turns '7' into 7, so only the characters '0' to '8' are valid dots.
        screen.findViewById(DOTS[dot - '0']).getGlobalVisibleRect(rect);
        return rect;
    }

    @Test
    public void setsAGestureFromTheSettings() throws Exception {
        GestureSettingActivity settings = Robolectric.buildActivity(GestureSettingActivity.class).setup().get();
        ((SwitchButton) settings.findViewById(R.id.toggle_gesture_password)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        GestureActivity pad = openGesture();
        // The three-dot 036 gets gesture_length_too_short, while the four-dot 0367 drawn next is
        // accepted.
        draw(pad, "036");
        assertEquals(pad.getString(R.string.gesture_length_too_short),
                ((TextView) pad.findViewById(R.id.hint)).getText().toString());
        // Drawn twice: the first drawing enters the gesture and the second confirms it.
        draw(pad, "0367");
        draw(pad, "0367");
        assertEquals(257, shadowOf(pad).getResultCode());
        assertTrue(GestureVerifier.isEnabled());
        assertEquals("0367", GestureVerifier.getGesture());
    }

    @Test
    public void startCheckPassesToTheLockList() throws Exception {
        GestureVerifier.saveGesture("01258");
        GestureVerifier.setEnabled(true);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // needVerify returns false here, yet the gesture screen is still started for this caller,
        // and openGesture picks that screen up.
        assertFalse(GestureVerifier.needVerify(caller, 2));
        GestureActivity pad = openGesture();
        draw(pad, "01258");
        G1Start.open(LockerListActivity.class);
    }

    @Test
    public void fiveMissesSignOut() throws Exception {
        GestureVerifier.saveGesture("01258");
        GestureVerifier.setEnabled(true);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GestureVerifier.needVerify(caller, 2);
        GestureActivity pad = openGesture();
        // Four misses leave one try, as the hint shows, and the token is still present until the
        // fifth miss.
        for (int i = 0; i < 4; i++) {
            draw(pad, "3456");
        }
        assertEquals("手势错误，还可以再试1次", ((TextView) pad.findViewById(R.id.other_hint)).getText().toString());
        assertFalse(TextUtils.isEmpty(AccountManager.getToken()));
        // The fifth miss shows gesture_is_out_of_used; confirming it clears the token and returns
        // to LoginActivity.
        draw(pad, "3456");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(pad.getString(R.string.gesture_is_out_of_used),
                ((TextView) dialog.findViewById(R.id.dialog_text_content)).getText().toString());
        dialog.findViewById(R.id.confirm).performClick();
        G1Start.open(LoginActivity.class);
        assertTrue(TextUtils.isEmpty(AccountManager.getToken()));
    }
}
