/*
 * Checks that records stored in a simulated type-1 lock are read over BLE and stored locally. They
 * then appear in the sync screen's list. The test registers a user, adds and loads a key, clears
 * the local history, attaches the lock with two openings and binds the BLE service before building
 * the screen.
 */
package cn.lorbevio.locker.history;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.stub.device.SimulatedLock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The lock's records are read over BLE, stored and listed. */
@RunWith(RobolectricTestRunner.class)
public class SyncUnlockHistoryActivityTest {

    /**
     * Attached during the test and detached afterwards, even when the test fails.
     */
    private SimulatedLock lock;

    @After
    public void detach() {
        if (lock != null) {
            lock.detach();
        }
    }

    @Test
    public void syncsTheLocksRecords() throws Exception {
        String phone = G1Start.newUser();
        // Lock number "10.9.N.1" with N from 0 to 199, varied from run to run.
        String lockNo = "10.9." + (System.nanoTime() % 200) + ".1";
        String lockId = G1Start.addValidKey(phone, lockNo, 1).getString("lock_id");
        G1Start.logIn(phone);
        KeyManager.getInstance().refreshKeys();
        G1Start.waitFor(() -> KeyManager.getInstance().getKey(lockId) != null);
        Key key = KeyManager.getInstance().getKey(lockId);
        // Cleared so the counts below show only what this sync stored.
        UnlockHistory.clearHistory();

        lock = new SimulatedLock(lockNo, "AA:BB:CC:00:09:01", 1).attach();
        lock.openBy(1, 3);
        lock.openBy(2, 5);
        // The service is bound before the screen is built.
        G1Start.bindBleService();

        Bundle extra = new Bundle();
        // The screen reads the key id under the key "TestUnlockHistoryActivity.PARAM_KEY_ID".
        extra.putString("TestUnlockHistoryActivity.PARAM_KEY_ID", key.getKeyId());
        SyncUnlockHistoryActivity screen = Robolectric.buildActivity(SyncUnlockHistoryActivity.class,
                new Intent().putExtra("extra", extra)).setup().get();
        G1Start.waitFor(() -> screen.bleService != null);
        screen.findViewById(R.id.sync_history).performClick();
        ListView list = screen.findViewById(R.id.history_list);
        G1Start.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, UnlockHistory.getUnlockerHistory().size());
        // The first stored record carries position 3, the second argument of the first openBy.
        assertEquals(3, UnlockHistory.getUnlockerHistory().get(0).getLockerPos());
    }
}
