package cn.lorbevio.locker.old;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.mvp.ui.fragment.DeviceFragment;
import cn.lorbevio.stub.device.SimulatedLock;
import cn.lorbevio.stub.server.LockServer;

/**
 * The lock-server stand-in with one user signed in on the phone and one lock of theirs, and the
 * lock home the devices page opens for it (old/ tests).
 */
public final class OldFixture {
    /**
     * The app reads the server's address once, when its URL tables load: the old/ test classes run
     * in a sandbox of their own (@Config(instrumentedPackages = OldFixture.SANDBOX), a package no
     * class is in), whose tables load after their first server starts (each test stops its
     * server, the next takes its port).
     */
    public static final String SANDBOX = "cn.lorbevio.locker.old.sandbox";
    public static final String PHONE = "13812345678";
    public static final long DAY = 86400000L;

    public final LockServer server = LockServer.start();
    public final String userId;
    public final String lockId;
    /** The lock itself, in range once attached. */
    public final SimulatedLock device;
    private static int locks;

    public OldFixture(int type, String lockKind) {
        LitePal.initialize(RuntimeEnvironment.getApplication());
        LitePal.getDatabase().close();
        userId = server.state().registerUser(PHONE, "abc123");
        String token = server.state().signIn(userId, "phone-sn");
        LockManager.saveLoginInfo(PHONE, token, userId);
        device = new SimulatedLock("10.3.0." + (++locks), String.format("AA:BB:CC:DD:03:%02X", locks), type);
        device.bound = true;
        lockId = server.state().addLock(userId, device.lockNo, type, lockKind, device.key);
        // the owner's key runs from yesterday for a year (what a member is granted must lie inside)
        long now = System.currentTimeMillis();
        server.state().auth(lockId, userId).fluentPut("auth_time_start", now - DAY).put("auth_time_end", now + 365 * DAY);
        // Bluetooth on and location granted, as the lock screens ask before they talk to a lock
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        // the lock screens bind the BLE service when they resume
        Application app = RuntimeEnvironment.getApplication();
        BleService service = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(new Intent()));
    }

    /** The texts of the dialogs showing, joined by "|". */
    public static String dialogText() {
        StringBuilder all = new StringBuilder();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                all.append(texts(dialog.getWindow().getDecorView()));
            }
        }
        return all.toString();
    }

    public static String texts(android.view.View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof android.widget.TextView && view.getVisibility() == android.view.View.VISIBLE) {
            all.append(((android.widget.TextView) view).getText()).append('|');
        }
        if (view instanceof android.view.ViewGroup && view.getVisibility() == android.view.View.VISIBLE) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.append(texts(group.getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** Taps the view and lets a second pass (the screens ignore a tap within a second of the last). */
    public static void tap(android.view.View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** The next screen the activity started, opened with the intent it was given. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", started != null);
        return open(started, screen);
    }

    /** Closes this test's screens (see closeScreens), then the server. */
    public void stop() {
        device.detach();
        closeScreens();
        server.stop();
    }

    /**
     * Closes the screens a test opened as Android closes a finished screen: destroyed, so that its
     * requests are disposed (a late answer is dropped) and it leaves the event bus. A screen only
     * finished stays subscribed: a delete's IdleEvent reloads its list with that test's token, the
     * next test's server (same port) answers that late request CM0003, and the answer signs the next
     * test out before its list loads. Called before the server stops.
     */
    public static void closeScreens() {
        java.util.List<Activity> screens = new java.util.ArrayList<>(com.blankj.utilcode.util.ActivityUtils.getActivityList());
        com.blankj.utilcode.util.ActivityUtils.finishAllActivities();
        for (Activity screen : screens) {
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
        }
    }

    /** The devices page loads the user's locks and opens the only one: the intent of that home. */
    public Intent homeIntent(Class<? extends Activity> home) {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DeviceFragment()).commitNow();
        final Intent[] started = new Intent[1];
        await(() -> {
            Intent next = shadowOf(host).getNextStartedActivity();
            if (next != null && home.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    public <T extends Activity> T openHome(Class<T> home) {
        return Robolectric.buildActivity(home, homeIntent(home)).setup().get();
    }

    /** Opens a screen the way PlatformUtils.startActivity does: the bundle under "extra". */
    public static <T extends Activity> T open(Intent started, Class<T> screen) {
        assertTrue("opened " + started.getComponent().getClassName(), screen.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    public static void await(Callable<Boolean> condition) {
        try {
            for (int tries = 0; !condition.call(); tries++) {
                assertTrue("timed out; dialogs: " + dialogText(), tries < 500);
                // the lock advertises and answers on the main looper's clock
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
