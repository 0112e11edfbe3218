package cn.lorbevio.locker.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.test.TestSaveUnlockHistory.UnlockStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** G1A-23: the test tools of a key, and the unlock statistics. */
@RunWith(RobolectricTestRunner.class)
public class TestToolsTest {

    @Test
    public void toolsGetTheKeyUnderTheirOwnName() {
        Bundle extra = new Bundle();
        extra.putString("TestCmdActivity.PARAM_KEY_ID", "K1");
        TestCmdActivity tools = Robolectric.buildActivity(TestCmdActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        tools.findViewById(R.id.test_sync_time).performClick();
        Intent clock = shadowOf(tools).getNextStartedActivity();
        assertEquals(SyncTimeActivity.class.getName(), clock.getComponent().getClassName());
        assertEquals("K1", clock.getBundleExtra("extra").getString("SyncTimeActivity.PARAM_KEY_ID"));
        tools.findViewById(R.id.test_sync_history).performClick();
        Intent history = shadowOf(tools).getNextStartedActivity();
        assertEquals("K1", history.getBundleExtra("extra").getString("TestUnlockHistoryActivity.PARAM_KEY_ID"));
    }

    @Test
    public void statisticsCountTheUnlockResults() throws Exception {
        TestSaveUnlockHistory.save(0, 800, 300, UnlockStatus.SUCC);
        TestSaveUnlockHistory.save(0, 1500, 400, UnlockStatus.SUCC);
        TestSaveUnlockHistory.save(0, 0, 0, UnlockStatus.CONNECT_FAILED);
        G1Start.waitFor(() -> {
            try {
                return TestSaveUnlockHistory.init().findAll(TestSaveUnlockHistory.class).size() == 3;
            } catch (Exception e) {
                return false;
            }
        });
        TestUnlockHistoryActivity stats = Robolectric.buildActivity(TestUnlockHistoryActivity.class).setup().get();
        ViewGroup rows = stats.findViewById(R.id.log_root);
        ViewGroup success = (ViewGroup) rows.getChildAt(0);
        assertEquals(UnlockStatus.SUCC.toString(), ((TextView) success.findViewById(R.id.unlock_status)).getText().toString());
        assertEquals("2", ((TextView) success.findViewById(R.id.count)).getText().toString());
        assertEquals("66.67%", ((TextView) success.findViewById(R.id.ratio)).getText().toString());
    }
}
