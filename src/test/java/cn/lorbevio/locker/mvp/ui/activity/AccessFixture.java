package cn.lorbevio.locker.mvp.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.stub.device.SimulatedLock;

/**
 * G2 ACCESS tests: the signed-in owner of one simulated lock of the given type, which is the
 * current lock (as the devices tab leaves it when it opens the lock home).
 */
final class AccessFixture {
    private static int locks;

    final AccountFixture account;
    final SimulatedLock device;
    final String lockId;
    final Lock lock;

    AccessFixture(int type) {
        // A scan another test left running would refuse this test's scans.
        com.clj.fastble.BleManager.getInstance().cancelScan();
        LockManager.reset();
        account = AccountFixture.signedIn();
        int n = ++locks;
        device = new SimulatedLock("10.8.1." + n, String.format("AA:BB:CC:DD:E8:%02X", n), type);
        device.bound = true;
        lockId = account.server.state().addLock(account.userId, device.lockNo, type, "2", device.key);
        lock = new Lock();
        lock.setLock_id(lockId);
        lock.setLock_no(device.lockNo);
        lock.setType((short) type);
        lock.setAuth_type("20");
        lock.setAllow_auth("Y");
        lock.setMac(device.mac);
        LockManager.saveLock(lock);
        LockManager.setCurrentLock(lock);
        device.attach();
    }

    /** Ends the scans, links and queued commands the test left (the next test's BLE starts clean), then the lock and server. */
    void stop() {
        com.clj.fastble.BleManager.getInstance().cancelScan();
        cn.lorbevio.locker.bluetooth.BleManager.cancelAll();
        shadowOf(Looper.getMainLooper()).idle();
        device.detach();
        account.stop();
    }

    /** A user with a member's key to the lock; returns the user id. */
    String member(String mobile, long start, long end) {
        String userId = account.server.state().registerUser(mobile, "abc123");
        account.server.state().addMember(lockId, userId, false, start, end);
        return userId;
    }

    /** The member of that mobile signs in on the phone; the lock is theirs to open as a member. */
    void signInAs(String mobile) {
        String userId = account.server.state().userByMobile(mobile).getString("user_id");
        LockManager.saveLoginInfo(mobile, account.server.state().signIn(userId, "phone-sn"), userId);
        lock.setAuth_type("30");
        lock.setAllow_auth("N");
        LockManager.saveLock(lock);
        LockManager.setCurrentLock(lock);
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the activity started last of that class, opened with the intent it was given. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        return open(screen, started(from, screen));
    }

    /** The intent the activity started for that screen (waits, letting the test clock follow). */
    static Intent started(Activity from, Class<?> screen) {
        Intent[] started = new Intent[1];
        await(() -> {
            for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity()) {
                if (screen.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        });
        return started[0];
    }

    /**
     * Runs the main looper until the condition holds, letting the test clock keep pace with real
     * time (the server answers in real time; the lock advertises and answers on delayed messages),
     * for up to about 20 s.
     */
    static void await(java.util.concurrent.Callable<Boolean> condition) {
        try {
            for (int tries = 0; !condition.call(); tries++) {
                org.junit.Assert.assertTrue("timed out", tries < 2000);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Picks the row of the list in the dialog shown last, once one shows. */
    static void pickInDialog(int listId, int row) {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.widget.ListView list = ShadowDialog.getLatestDialog().findViewById(listId);
        list.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view of the dialog shown last, once one shows. */
    static void tapInDialog(int id) {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
