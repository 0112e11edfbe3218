/*
 * Covers the lock list, the install hint and lock scan, and the lock search for an owner who holds
 * two keys. F1Fixture supplies the first key and the Before step adds the second. Activities
 * started by a click are read back with G1Start.nextStarted() or opened with G1Start.open. Waits
 * on the app use G1Start.waitFor, and waits on the lock side use F1Fixture.waitForLock.
 */
package cn.lorbevio.locker.first.locker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.F1Fixture;
import cn.lorbevio.locker.first.MainActivity;
import cn.lorbevio.locker.first.locker.install.InstallLockerActivity;
import cn.lorbevio.locker.first.locker.install.StartInstallLockerHintActivity;
import cn.lorbevio.locker.first.setting.SystemSettingActivity;
import cn.lorbevio.locker.key.KeyManager;

/** The second lock list: a tapped F1 lock opens its home; the menu opens the app settings. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = G1Start.SANDBOX)
public class SecondLockListTest {
    @Rule
    public final F1Fixture f1 = new F1Fixture();

    @Before
    public void ownerWithTwoF1Locks() throws Exception {
        String other = G1Start.addValidKey(f1.phone, "10.7.7." + (System.nanoTime() % 200), 16).getString("lock_id");
        // The key list is refreshed and the step waits until KeyManager holds the new key, so each
        // test starts with both keys loaded.
        KeyManager.getInstance().refreshKeys();
        G1Start.waitFor(() -> KeyManager.getInstance().getKey(other) != null);
    }

    @Test
    public void tappedLockOpensItsHomeAndMenuOpensSettings() throws Exception {
        Bundle extra = new Bundle();
        // The list reads its mode from a Bundle stored under "extra".
        extra.putBoolean("PARAM_NORMAL_MODE", true);
        LockerListActivity list = Robolectric.buildActivity(LockerListActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        // The list view is a PullToRefreshListView, so the rows live in its inner refreshable
        // ListView.
        ListView rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView) list.findViewById(R.id.locker_list)).getRefreshableView();
        // The adapter is wrapped in a HeaderViewListAdapter, so the wrapped adapter is counted to
        // leave header rows out.
        G1Start.waitFor(() -> rows.getAdapter() != null && ((android.widget.HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() >= 2);
        // Drains every intent started during setup, so the next nextStarted() returns only what
        // the row click starts.
        while (G1Start.nextStarted() != null) {
        }

        android.widget.ListAdapter keys = ((android.widget.HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
        // Builds the last row with no convert view and clicks its item_area child rather than the
        // row itself.
        View row = keys.getView(keys.getCount() - 1, null, rows);
        row.findViewById(R.id.item_area).performClick();

        Intent home = G1Start.nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The menu item is clicked through the Robolectric shadow, with no menu opened first.
        shadowOf(list).clickMenuItem(R.id.app_setting);
        assertEquals(SystemSettingActivity.class.getName(), G1Start.nextStarted().getComponent().getClassName());
    }

    /** The install hint's start button opens the lock scan of its own package, which lists the lock in range. */
    @Test
    public void installHintOpensItsOwnLockScan() throws Exception {
        Robolectric.buildActivity(StartInstallLockerHintActivity.class).setup().get().findViewById(R.id.start_install).performClick();
        InstallLockerActivity scan = G1Start.open(InstallLockerActivity.class);
        ListView found = (ListView) scan.findViewById(R.id.locker_list);
        // The scan list fills from the simulated lock, hence the lock-side wait.
        F1Fixture.waitForLock(() -> found.getAdapter().getCount() >= 1);
        // The first scanned row must show the fixture's lock number.
        assertEquals(f1.lockNo, ((android.widget.TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.locker_no)).getText().toString());
    }

    /** Text typed while a search still runs is searched once that search answers. */
    @Test
    public void searchFollowsTheTextTypedWhileASearchRuns() throws Exception {
        LockerSearchActivity search = Robolectric.buildActivity(LockerSearchActivity.class).setup().get();
        ListView rows = (ListView) search.findViewById(R.id.search_list);
        // Both keys are listed before anything is typed.
        G1Start.waitFor(() -> rows.getAdapter().getCount() == 2);
        android.widget.EditText box = (android.widget.EditText) search.findViewById(R.id.lock_search_edit);
        // Two texts are set back to back, so the second lands while the search for "10." is still
        // running.
        box.setText("10.");
        box.setText("10.7.7.");
        // A single row proves the final result follows "10.7.7.", not the earlier text.
        G1Start.waitFor(() -> rows.getAdapter().getCount() == 1);
    }
}
