package cn.lorbevio.locker.first;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;

/** G1L-04 the F1 home tab: the lock's state and its latest unlocks and alarms. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = G1Start.SANDBOX)
public class F1HomeStateTest {
    @Rule
    public final F1Fixture f1 = new F1Fixture();

    @Test
    public void homeShowsPowerAndTheLatestRecords() throws Exception {
        f1.lock().put("power", 64);
        long now = System.currentTimeMillis();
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
}
