/*
 * Robolectric tests of the F1 home screen, each opened with the fixture's lock id in the intent.
 * Each test sets power, records or anti-lock status on the stub server before building the
 * activity, then waits for the views to show them. The last test taps unlock and follows it until
 * the simulated lock has opened and the server holds its record.
 */
package cn.lorbevio.locker.first;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.history.UnlockHistory;
import cn.lorbevio.stub.server.ServerState;

/** The F1 home tab: the lock's state and its latest unlocks and alarms; an unlock's records uploaded. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = G1Start.SANDBOX)
public class F1HomeStateTest {
    @Rule
    public final F1Fixture f1 = new F1Fixture();

    @Test
    public void homeShowsPowerAndTheLatestRecords() throws Exception {
        // This is set on the server's lock record, and the home screen is expected to show it as
        // "64%".
        f1.lock().put("power", 64);
        long now = System.currentTimeMillis();
        // Each list gets three entries on the server: unlocks one, two and three hours back, and
        // alarms one to three minutes back. Each list is expected to reach two rows, so the home
        // shows fewer entries than the server holds.
        for (int i = 1; i <= 3; i++) {
            G1Start.SERVER.state().addOpenRecord(f1.lockId, now - i * 3600000L, G1Start.userId(f1.phone), 3, 1);
            G1Start.SERVER.state().addNotification(f1.lockId, "2", "battery " + i, now - i * 60000L);
        }

        MainActivity home = Robolectric.buildActivity(MainActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();

        G1Start.waitFor(() -> "64%".equals(((TextView) home.findViewById(R.id.battery_power)).getText().toString()));
        ListView unlocks = (ListView) home.findViewById(R.id.list_unlock_history);
        ListView alarms = (ListView) home.findViewById(R.id.list_notification);
        G1Start.waitFor(() -> unlocks.getAdapter().getCount() == 2 && alarms.getAdapter().getCount() == 2);
    }

    @Test
    public void mainLockOpenWithTheAntiLockOnShowsMainUnlocked() throws Exception {
        f1.lock().put("anti_lock_status", "1");

        MainActivity home = Robolectric.buildActivity(MainActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();

        // Nothing set the power, so a reading of 100% shows that the lock's state has loaded
        // before the labels are read.
        G1Start.waitFor(() -> "100%".equals(((TextView) home.findViewById(R.id.battery_power)).getText().toString()));
        assertEquals(home.getString(R.string.anti_locker_locked), ((TextView) home.findViewById(R.id.security_locked)).getText().toString());
        assertEquals(home.getString(R.string.main_locker_unlocked), ((TextView) home.findViewById(R.id.locker_status)).getText().toString());
    }

    @Test
    public void unlockUploadsTheUsersRecordsPastAnotherUsersLock() throws Exception {
        // This lock belongs to another user and gets a local app unlock entry from a minute ago,
        // counted in epoch seconds. The upload of this lock's records has to get past that entry.
        String otherLockId = G1Start.SERVER.state().addLock(G1Start.userId(G1Start.newUser()), "10.17.0.1", 16, new byte[16]);
        UnlockHistory.addAppUnlockHistory(otherLockId, (int) (System.currentTimeMillis() / 1000L) - 60);
        // This leaves a record on the simulated lock, and the final assertion finds its 1 and 5 as
        // op_way and pwd_no.
        f1.device.openBy(1, 5);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();

        home.findViewById(R.id.unlock).performClick();

        // The wait ends once the lock has unlocked exactly once and its stored history is empty.
        F1Fixture.waitForLock(() -> f1.device.unlockCount == 1 && f1.device.history.isEmpty());
        List<JSONObject> records = ServerState.where(G1Start.SERVER.state().openHistory, "lock_id", f1.lockId);
        assertEquals(1, ServerState.where(ServerState.where(records, "op_way", "1"), "pwd_no", "5").size());
    }
}
