/*
 * Runs each base-screen rule under Robolectric, with WebViewActivity as the concrete screen. It
 * covers extras passed through ActivityUtils, the app's live-screen list and exitActivitys, and
 * backTo with a class that is not open. It also covers the launcher start after the last screen
 * finishes, and the message dialog's text and confirm button. The launcher class is static state
 * on BaseActivity, so tearDown clears it after every test.
 */
package cn.lorbevio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.lorbevio.base.utils.ActivityUtils;

/**
 * The base rules the G1 screens rest on: extras in the "extra" bundle, the list of live screens
 * that logout closes, the launcher screen that replaces the last closed screen, message dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @After
    public void tearDown() {
        // The static launcher setting outlives a test, so it is cleared here rather than inherited
        // by later tests.
        BaseActivity.setLauncherClass(null);
    }

    private WebViewActivity launch(Intent intent) {
        // setup() drives create, start, resume and visible, so the returned screen is live and
        // registered with the app.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void extrasTravelInTheExtraBundle() {
        AppContext app = AppContext.getApplication();
        Bundle bundle = new Bundle();
        bundle.putString("LOCKER_ID", "L-1");

        ActivityUtils.startActivity(app, WebViewActivity.class, bundle);
        Intent started = shadowOf(app).getNextStartedActivity();
        // Starting from the application context rather than an activity requires
        // FLAG_ACTIVITY_NEW_TASK, and this checks that ActivityUtils adds it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        WebViewActivity activity = launch(started);
        // The bundle arrives whole under getExtra, so values are read by their own keys.
        assertEquals("L-1", activity.getExtra().getString("LOCKER_ID"));
    }

    @Test
    public void exitClosesEveryLiveScreen() {
        AppContext app = AppContext.getApplication();
        Intent intent = new Intent(app, WebViewActivity.class);
        WebViewActivity first = launch(intent);
        WebViewActivity second = launch(intent);
        // Each launch registers one entry, so two launches of the same intent give two.
        assertEquals(2, app.getActivityList().size());
        assertTrue(ActivityUtils.isTopActivity(app, WebViewActivity.class));

        app.exitActivitys();

        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
    }

    @Test
    public void backToAScreenNotOpenClosesNothing() {
        AppContext app = AppContext.getApplication();
        WebViewActivity first = launch(new Intent(app, WebViewActivity.class));
        WebViewActivity second = launch(new Intent(app, WebViewActivity.class));

        // No BaseActivity itself is open, so backTo finds no match and must leave both screens
        // running.
        ActivityUtils.backTo(BaseActivity.class);

        assertFalse(first.isFinishing());
        assertFalse(second.isFinishing());
    }

    @Test
    public void closingTheLastScreenOpensTheLauncherScreen() {
        AppContext app = AppContext.getApplication();
        // The component only has to name a class, because the check looks at the started intent,
        // not at a running LoginActivity.
        ComponentName launcher = new ComponentName(app, "cn.lorbevio.locker.account.LoginActivity");
        BaseActivity.setLauncherClass(launcher);
        WebViewActivity activity = launch(new Intent(app, WebViewActivity.class));

        activity.finish();

        // Finishing the only live screen made that screen start the launcher component.
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void messageDialogShowsTheTextAndClosesOnConfirm() {
        WebViewActivity activity = launch(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class));

        // showDialog returns the shown dialog, which lets the test read its views.
        Dialog dialog = activity.showDialog("门锁已删除");

        assertTrue(dialog.isShowing());
        assertEquals("门锁已删除",
                ((TextView) dialog.findViewById(R.id.dialog_text_content)).getText().toString());
        dialog.findViewById(R.id.confirm).performClick();
        assertFalse(dialog.isShowing());
    }
}
