/*
 * Drives the legacy add-lock flow end to end. A new user signs in, a type 1 SimulatedLock is
 * attached and BleService is bound, then the start button on AddLockerActivity leads to
 * AddLockerHandleActivity. The naming dialog is answered, and the main looper runs until the
 * binding screen finishes. The lock is then found on the shared server by its number and checked
 * for name, key, bound flag and the function password both stored and set on the device.
 */
package cn.lorbevio.locker.bind;

import static cn.lorbevio.locker.G1Start.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.stub.device.SimulatedLock;
import cn.lorbevio.stub.server.ServerState;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** The legacy binding of a lock found over BLE: key read, lock bound on the server, key confirmed, function password set. */
@RunWith(RobolectricTestRunner.class)
public class AddLockerTest {

    private SimulatedLock lock;

    @After
    public void detach() {
        if (lock != null) {
            lock.detach();
        }
    }

    @Test
    public void bindsTheLockFound() throws Exception {
        String phone = G1Start.newUser();
        G1Start.logIn(phone);
        // The third octet is one of 200 values taken from the clock, so runs against the shared
        // server usually get a new number, for example 10.20.37.1.
        String lockNo = "10.20." + (System.nanoTime() % 200) + ".1";
        lock = new SimulatedLock(lockNo, "AA:BB:CC:00:20:01", 1).attach();
        G1Start.bindBleService();

        AddLockerActivity start = Robolectric.buildActivity(AddLockerActivity.class).setup().get();
        start.findViewById(R.id.start_add).performClick();
        AddLockerHandleActivity binding = G1Start.open(AddLockerHandleActivity.class);
        // Waits specifically for a MaterialDialog with an input field, the one that takes the
        // lock's name.
        G1Start.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText() != null);
        MaterialDialog nameDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        nameDialog.getInputEditText().setText("Front door");
        nameDialog.getActionButton(DialogAction.POSITIVE).performClick();

        // the binding runs its BLE and server steps in turn: allow it more than one wait
        long end = System.currentTimeMillis() + 40000;
        // Up to 40 s of wall clock, each round advancing the main looper 100 ms and sleeping 20 ms
        // for background threads.
        while (System.currentTimeMillis() < end && !binding.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        G1Start.open(AddLockerSuccActivity.class);
        JSONObject bound = null;
        // The last server lock with this number wins. bound stays null if the binding never
        // reached the server, and the next line then fails.
        for (JSONObject candidate : SERVER.state().locks.values()) {
            if (lockNo.equals(candidate.getString("lock_no"))) {
                bound = candidate;
            }
        }
        assertEquals("Front door", bound.getString("remark_name"));
        // The server must keep exactly the key held by the device.
        assertTrue(Arrays.equals(lock.key, SERVER.state().lockKeys.get(bound.getString("lock_id"))));
        assertTrue(lock.bound);
        // the lock's function password the binding made up is kept and set on the lock
        JSONObject function = ServerState.first(SERVER.state().pwds, "lock_id", bound.getString("lock_id"));
        // The stored record must have pwd_type 0, and its text must be among the passwords the
        // device holds.
        assertEquals("0", function.getString("pwd_type"));
        assertTrue(lock.passwords.containsValue(function.getString("pwd_text")));
    }
}
