/*
 * Drives the F1 home's unlock-history and alarm-history screens against the stub server in
 * G1Start.SERVER. The F1Fixture rule provides the lock and its owner. Each list test seeds one
 * record in the server state, then builds the screen with the lock's id under PARAM_LOCKER_ID. It
 * polls the screen's historyAdapter until the expected count appears. The search test instead
 * fills both date fields and calls the search listener's static entry directly.
 */
package cn.lorbevio.locker.first.history;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.F1Fixture;

/** Unlock history and alarm history of the F1 home, and the 30-day search window. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {
    @Rule
    public final F1Fixture f1 = new F1Fixture();

    @Test
    public void unlockHistoryListsTheLocksRecords() throws Exception {
        // One record, stamped one hour (3600000 ms) back and owned by the fixture's user; the last
        // two arguments are passed as they stand.
        G1Start.SERVER.state().addOpenRecord(f1.lockId, System.currentTimeMillis() - 3600000L, G1Start.userId(f1.phone), 3, 1);

        UnlockHistoryActivity screen = Robolectric.buildActivity(UnlockHistoryActivity.class, f1.withKey("PARAM_LOCKER_ID")).setup().get();

        // One seeded record gives a count of 2, and the record is read from position 1.
        G1Start.waitFor(() -> screen.historyAdapter.getCount() == 2);
        UnlockHistoryItem item = ((UnlockHistoryAdapter.HistoryItem) screen.historyAdapter.getItem(1)).item;
        // Compared with the string resource rather than a literal, so the check follows whatever
        // text the resource resolves to.
        assertEquals(screen.getString(R.string.open_type_pwd), item.type);
    }

    @Test
    public void searchFurtherBackThanThirtyDaysIsRefused() throws Exception {
        UnlockHistoryActivity screen = Robolectric.buildActivity(UnlockHistoryActivity.class, f1.withKey("PARAM_LOCKER_ID")).setup().get();
        // The first load must finish before startTime is captured and a second query is started.
        G1Start.waitFor(() -> !screen.querying);
        // A start of 2010-01-01 with today as the end spans far more than 30 days.
        screen.startDateText.setText("2010-01-01");
        screen.endDateText.setText(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
        long startBefore = screen.startTime;

        UnlockSearchIconListener.search(screen);

        assertEquals(screen.getString(R.string.dialog_history_time_more_30), ShadowToast.getTextOfLatestToast());
        // A refused search must leave the window as it was.
        assertEquals(startBefore, screen.startTime);
    }

    @Test
    public void alarmHistoryShowsTheTypeAsText() throws Exception {
        // Alarm with type code "2" and content "battery", one minute (60000 ms) old.
        G1Start.SERVER.state().addNotification(f1.lockId, "2", "battery", System.currentTimeMillis() - 60000L);

        NotificationHistoryActivity screen = Robolectric.buildActivity(NotificationHistoryActivity.class, f1.withKey("PARAM_LOCKER_ID")).setup().get();

        G1Start.waitFor(() -> screen.historyAdapter.getCount() == 2);
        NotificationHistoryItem item = ((NotificationHistoryAdapter.NotificationItem) screen.historyAdapter.getItem(1)).item;
        // The type code arrives as display text while the content passes through unchanged.
        assertEquals("低电量", item.type);
        assertEquals("battery", item.content);
    }
}
