/*
 * Tests a lock's test tools: the tools screen, the clock sync, the unlock statistics and the
 * connect-timing screen, all run under Robolectric. The F1Fixture rule supplies a lock id and a
 * device whose clock offset the tests set and read. The statistics tests first save history
 * records, then wait until all of them can be read back, and only then build the statistics
 * activity, so its rows are drawn from the full set. The connect-timing tests look only at the
 * screen's input checks and its back arrow.
 */
package cn.lorbevio.locker.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.F1Fixture;
import cn.lorbevio.locker.test.TestSaveUnlockHistory.UnlockStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The test tools of a key (the lock clock set against the server's time, the connect timing), and the unlock statistics. */
@RunWith(RobolectricTestRunner.class)
public class TestToolsTest {

    /**
     * A fresh fixture for each test; the lock id, the device and withKey all come from it.
     */
    @Rule
    public final F1Fixture f1 = new F1Fixture();

    /** In the G1 runs' sandbox, where the server's clock is the real one. */
    @Test
    @Config(instrumentedPackages = G1Start.SANDBOX)
    public void toolsGetTheKeyUnderTheirOwnNameAndSetTheLockClock() throws Exception {
        // Puts the lock's clock one hour (3,600,000 ms) away from the server's, so the sync has a
        // gap to close.
        f1.device.clockOffsetMillis = 3600000L;
        Bundle extra = new Bundle();
        // TestCmdActivity reads the key id from the bundle stored under "extra", not from a
        // top-level intent extra.
        extra.putString("TestCmdActivity.PARAM_KEY_ID", f1.lockId);
        TestCmdActivity tools = Robolectric.buildActivity(TestCmdActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        tools.findViewById(R.id.test_sync_history).performClick();
        // The history button only starts TestUnlockHistoryActivity, so the test reads the started
        // intent and checks that the same lock id was passed on under that screen's own key name.
        Intent history = shadowOf(tools).getNextStartedActivity();
        assertEquals(f1.lockId, history.getBundleExtra("extra").getString("TestUnlockHistoryActivity.PARAM_KEY_ID"));
        tools.findViewById(R.id.test_sync_time).performClick();
        // The sync screen is opened by the tools button, so the test fetches the running instance
        // and waits until its button can be clicked before clicking it.
        SyncTimeActivity clock = G1Start.open(SyncTimeActivity.class);
        G1Start.waitFor(() -> clock.findViewById(R.id.sync_time).isClickable());
        clock.findViewById(R.id.sync_time).performClick();
        // Passes once the offset is under 5 s in either direction; an hour-long gap that was never
        // synced keeps this wait from ending.
        F1Fixture.waitForLock(() -> Math.abs(f1.device.clockOffsetMillis) < 5000);
    }

    @Test
    public void statisticsCountTheUnlockResults() throws Exception {
        // Two successes and one connect failure, so the success row should read 2 of 3 = 66.67%.
        TestSaveUnlockHistory.save(0, 800, 300, UnlockStatus.SUCC);
        TestSaveUnlockHistory.save(0, 1500, 400, UnlockStatus.SUCC);
        TestSaveUnlockHistory.save(0, 0, 0, UnlockStatus.CONNECT_FAILED);
        // Builds the activity only after all three records can be read back; a failed read counts
        // as not ready yet.
        G1Start.waitFor(() -> {
            try {
                return TestSaveUnlockHistory.init().findAll(TestSaveUnlockHistory.class).size() == 3;
            } catch (Exception e) {
                return false;
            }
        });
        TestUnlockHistoryActivity stats = Robolectric.buildActivity(TestUnlockHistoryActivity.class).setup().get();
        ViewGroup rows = stats.findViewById(R.id.log_root);
        // Expects the success row to come first in log_root.
        ViewGroup success = (ViewGroup) rows.getChildAt(0);
        assertEquals(UnlockStatus.SUCC.toString(), ((TextView) success.findViewById(R.id.unlock_status)).getText().toString());
        assertEquals("2", ((TextView) success.findViewById(R.id.count)).getText().toString());
        // 2 / 3 = 0.6666…, shown with two decimals and rounded up to 66.67%.
        assertEquals("66.67%", ((TextView) success.findViewById(R.id.ratio)).getText().toString());
    }

    @Test
    public void anUnlockOfExactlyOneSecondIsInTheOneToTwoSecondsRow() throws Exception {
        // 1000 is the value the test name calls exactly one second; it must land in the "1至2秒"
        // row, not the row below it.
        TestSaveUnlockHistory.save(0, 1000, 300, UnlockStatus.SUCC);
        G1Start.waitFor(() -> {
            try {
                return TestSaveUnlockHistory.init().findAll(TestSaveUnlockHistory.class).size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        TestUnlockHistoryActivity stats = Robolectric.buildActivity(TestUnlockHistoryActivity.class).setup().get();
        ViewGroup rows = stats.findViewById(R.id.log_root);
        ViewGroup oneToTwo = null;
        // Finds the row by its label, not by its position, and keeps the last match; rows without
        // an unlock_status view are skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.unlock_status);
            if (label != null && "1至2秒".equals(label.getText().toString())) {
                oneToTwo = (ViewGroup) rows.getChildAt(i);
            }
        }
        // If no row has that label, oneToTwo stays null and this line throws, which also fails the
        // test.
        assertEquals("1", ((TextView) oneToTwo.findViewById(R.id.count)).getText().toString());
    }

    /** The connect timing started with an empty count or interval asks for them instead. */
    @Test
    public void connectTimingWithAnEmptyCountOrIntervalDoesNotStart() throws Exception {
        // The activity is started with the fixture's key under the param name TestConncectActivity
        // reads.
        TestConncectActivity timing = Robolectric.buildActivity(TestConncectActivity.class, f1.withKey("TestConncectActivity.PARAM_KEY_ID")).setup().get();
        timing.findViewById(R.id.start).performClick();
        // Both fields are empty here, so Start shows param_error_hint instead of starting the
        // timing.
        assertEquals(timing.getString(R.string.param_error_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) timing.findViewById(R.id.count)).setText("1");
        timing.findViewById(R.id.start).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void connectTimingBackArrowLeavesTheScreen() throws Exception {
        TestConncectActivity timing = Robolectric.buildActivity(TestConncectActivity.class, f1.withKey("TestConncectActivity.PARAM_KEY_ID")).setup().get();
        // Simulates the action bar's up arrow (android.R.id.home); the activity is expected to
        // finish in response.
        shadowOf(timing).clickMenuItem(android.R.id.home);
        assertTrue(timing.isFinishing());
    }
}
