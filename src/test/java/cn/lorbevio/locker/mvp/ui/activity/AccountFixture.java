package cn.lorbevio.locker.mvp.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import org.litepal.LitePal;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.utils.log.AliLogUploader;
import cn.lorbevio.stub.server.LockServer;

/**
 * The lock-server stand-in with one user signed in on the phone, and waiting for answers that
 * come back on the main thread.
 */
final class AccountFixture {
    static final String PHONE = "13812345678";
    static final String PASSWORD = "abc123";

    final LockServer server = LockServer.start();
    final String userId;
    final String token;

    private AccountFixture(boolean signedIn) {
        LitePal.initialize(RuntimeEnvironment.getApplication());
        // A database an earlier test left open belongs to that test's app: reopen on this one.
        LitePal.getDatabase().close();
        // The log queue is the process's and outlives a test: logs another test queued are not this one's.
        ReflectionHelpers.setStaticField(AliLogUploader.class, "pendingLogs", new java.util.ArrayList<>());
        // So is the BLE library's manager: a scan another test left running (its time-out went with
        // that test's messages) would refuse every scan of this one.
        ReflectionHelpers.setStaticField(com.clj.fastble.BleManager.class, "instance", null);
        userId = server.state().registerUser(PHONE, PASSWORD);
        if (signedIn) {
            token = server.state().signIn(userId, "phone-sn");
            LockManager.saveLoginInfo(PHONE, token, userId);
        } else {
            token = null;
        }
    }

    static AccountFixture signedIn() {
        return new AccountFixture(true);
    }

    static AccountFixture signedOut() {
        return new AccountFixture(false);
    }

    /** Closes the screens this test opened (OldFixture.closeScreens), then stops the server (the next test's top screen is its own). */
    void stop() {
        cn.lorbevio.locker.old.OldFixture.closeScreens();
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds, for up to about 10 s (requests run on other
     * threads; the test clock is Robolectric's, so real time is counted in sleeps).
     */
    static void await(Callable<Boolean> condition) {
        try {
            for (int tries = 0; !condition.call(); tries++) {
                assertTrue("timed out", tries < 500);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The intent that opened the screen, from whichever of the activities started it (waits). */
    static Intent awaitStarted(final Activity activity, final Class<?> screen, final Activity... others) {
        final Intent[] started = new Intent[1];
        await(() -> {
            for (Activity from : asList(activity, others)) {
                for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity()) {
                    if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                        started[0] = next;
                        return true;
                    }
                }
            }
            return false;
        });
        return started[0];
    }

    private static java.util.List<Activity> asList(Activity first, Activity... others) {
        java.util.List<Activity> all = new java.util.ArrayList<>();
        all.add(first);
        all.addAll(java.util.Arrays.asList(others));
        return all;
    }

    /**
     * Taps the view, then lets the main looper run: the bound click handlers ignore a second tap
     * until a posted message re-enables them.
     */
    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The content of the popup window shown last, once one is showing. */
    static View awaitPopup() {
        await(() -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing();
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The image code the server drew for the sign the app holds (the one issued last). */
    String lastImageCode() {
        String code = null;
        for (String value : server.state().imageCodes.values()) {
            if (value != null && !value.isEmpty()) {
                code = value;
            }
        }
        return code;
    }

    String smsCode(String mobile) {
        return server.state().smsCodes.get(mobile);
    }
}
