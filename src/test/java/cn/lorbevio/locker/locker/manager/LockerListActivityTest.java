/*
 * Drives the lock list screen under Robolectric against the shared SERVER. Most tests create a
 * fresh user through G1Start, give it one valid key per requested lock type and log it in. They
 * then build LockerListActivity and wait until the server has seen lock/list.do and KeyManager
 * holds keys. Later steps check which screen G1Start.open finds started for each lock type, the
 * single-card and list layouts, the search screen, the default lock stored through the setting
 * screen, and leaving an expired shared lock. The phone field carries the current user from setup
 * to the steps that need its id.
 */
package cn.lorbevio.locker.locker.manager;

import static cn.lorbevio.locker.G1Start.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.f1s.homepage.F1sMainActivity;
import cn.lorbevio.locker.f2.homepage.F2MainActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The lock list, its search, the default lock and leaving a lock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = G1Start.SANDBOX)
public class LockerListActivityTest {

    /**
     * Phone number of the user the current test logged in. It is set by user(), or directly in the
     * shared-lock test, and read when a later step needs that user's id or adds keys to it.
     */
    private String phone;

    /** The lock homes bind the BLE service when they open. */
    @Before
    public void bindBleService() {
        G1Start.bindBleService();
    }

    private void user(int... types) throws Exception {
        phone = G1Start.newUser();
        for (int i = 0; i < types.length; i++) {
            G1Start.addValidKey(phone, "10.1." + types[i] + "." + i, types[i]);
        }
        G1Start.logIn(phone);
    }

    /**
     * Without normalMode the intent carries no extras, which is how the tests open the list as the
     * start screen. With it, PARAM_NORMAL_MODE=true travels inside an "extra" bundle.
     */
    private LockerListActivity openList(boolean normalMode) throws Exception {
        Intent intent = new Intent();
        if (normalMode) {
            Bundle extra = new Bundle();
            extra.putBoolean("PARAM_NORMAL_MODE", true);
            intent.putExtra("extra", extra);
        }
        final LockerListActivity list = Robolectric.buildActivity(LockerListActivity.class, intent).setup().get();
        // Returns only after the key list has loaded, not just after the activity is set up;
        // callers still wait for the views they check.
        G1Start.waitFor(() -> SERVER.calls().contains("lock/list.do") && KeyManager.getInstance().getKeyCount() > 0);
        return list;
    }

    /** One key shows as a card; opened as the start screen (or tapped) its home opens by lock type. */
    @Test
    public void singleKeyOpensItsHomeByType() throws Exception {
        // One type-22 key with the list opened without the flag: the list is expected to start
        // F2MainActivity by itself. The type-21 user below expects F1sMainActivity.
        user(22);
        openList(false);
        G1Start.open(F2MainActivity.class);
        user(21);
        openList(false);
        G1Start.open(F1sMainActivity.class);
        user(5);
        // In normal mode the single card is tapped instead. The started newble MainActivity must
        // carry the only key's id as PARAM_KEY_ID in its "extra" bundle.
        LockerListActivity list = openList(true);
        G1Start.waitFor(() -> list.findViewById(R.id.one_locker_area).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.one_locker_area).performClick();
        assertEquals(KeyManager.getInstance().getKey(0).getKeyId(),
                G1Start.open(cn.lorbevio.locker.newble.MainActivity.class).getIntent().getBundleExtra("extra").getString("PARAM_KEY_ID"));
    }

    /** Several keys show as a list; a tapped row opens its lock's home by type. */
    @Test
    public void manyKeysRowOpensItsHomeByType() throws Exception {
        user(22, 21);
        final ListView rows = ((PullToRefreshListView) openList(true).findViewById(R.id.locker_list)).getRefreshableView();
        // The adapter count includes the pull-to-refresh list's header and footer views, so they
        // are subtracted to count real rows; two keys give 2.
        G1Start.waitFor(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 2);
        // Row positions start after the headers. Each row's item_area is clicked on a freshly
        // inflated view, and the expected home comes from that row's Key: type 22 expects
        // F2MainActivity, any other type (here 21) F1sMainActivity.
        for (int i = rows.getHeaderViewsCount(); i < rows.getHeaderViewsCount() + 2; i++) {
            rows.getAdapter().getView(i, null, rows).findViewById(R.id.item_area).performClick();
            Class<? extends android.app.Activity> home = ((Key) rows.getAdapter().getItem(i)).getLockerType() == 22 ? F2MainActivity.class : F1sMainActivity.class;
            G1Start.open(home);
        }
    }

    /** Several keys show as a list; from ten keys up the search box shows and finds by keyword. */
    @Test
    public void manyKeysListAndSearch() throws Exception {
        user(16, 16, 16, 16, 16, 16, 16, 16, 16, 5);
        final LockerListActivity list = openList(true);
        // getCount() here still includes headers and footers, so >= 10 is a lower bound rather
        // than an exact row count.
        G1Start.waitFor(() -> list.findViewById(R.id.locker_list_area).getVisibility() == View.VISIBLE
                && ((PullToRefreshListView) list.findViewById(R.id.locker_list)).getRefreshableView().getAdapter().getCount() >= 10);
        assertEquals(View.VISIBLE, list.findViewById(R.id.lock_search_edit).getVisibility());
        list.findViewById(R.id.lock_search_edit).performClick();
        final LockerSearchActivity search = G1Start.open(LockerSearchActivity.class);
        ((EditText) search.findViewById(R.id.lock_search_edit)).setText("10.1.5.");
        G1Start.waitFor(() -> ((ListView) search.findViewById(R.id.search_list)).getAdapter().getCount() == 1);
    }

    /** A lock chosen as the default is stored on the server. */
    @Test
    public void choosesTheDefaultLock() throws Exception {
        // KeyManager is refreshed and waited on so both keys are loaded before the setting screen
        // is built.
        user(16, 16);
        KeyManager.getInstance().refreshKeys();
        G1Start.waitFor(() -> KeyManager.getInstance().getKeyCount() == 2);
        FrequentlyUsedLockerSettingActivity setting = Robolectric.buildActivity(FrequentlyUsedLockerSettingActivity.class).setup().get();
        ListView rows = ((PullToRefreshListView) setting.findViewById(R.id.locker_list)).getRefreshableView();
        // Clicks the second row (one past the headers) and reads KeyManager's second key as the
        // chosen lock, treating list order as KeyManager order.
        View row = rows.getAdapter().getView(rows.getHeaderViewsCount() + 1, null, rows);
        row.findViewById(R.id.item_area).performClick();
        final String lockId = KeyManager.getInstance().getKey(1).getLockerId();
        setting.findViewById(R.id.confirm).performClick();
        // Waits for the exact toast text the setting screen shows on success before reading the
        // server state.
        G1Start.waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        for (JSONObject auth : SERVER.state().auths) {
            if (lockId.equals(auth.getString("lock_id"))) {
                assertEquals("Y", auth.getString("default_flag"));
            }
        }
        // At start the list opens the default lock's home by type, once, even one that is
        // no F1 (chosen in the G2 device list)
        SERVER.state().auth(lockId, G1Start.userId(phone)).put("default_flag", "N");
        G1Start.addValidKey(phone, "10.1.22.2", 22).put("default_flag", "Y");
        // Drains activities already queued by the setting screen, so the later check sees only
        // what the list starts.
        while (G1Start.nextStarted() != null) {
            // what the setting screen started before
        }
        final LockerListActivity list = openList(false);
        // The list finishes itself after starting the default lock's home; waiting for that lets
        // all its starts be queued.
        G1Start.waitFor(list::isFinishing);
        String homes = "";
        // Joins the class names of all started intents that name a component. The single
        // F2MainActivity entry proves that home opened once and that no other component was
        // started.
        for (Intent i; (i = G1Start.nextStarted()) != null; ) {
            homes += i.getComponent() == null ? "" : i.getComponent().getClassName() + " ";
        }
        assertEquals(F2MainActivity.class.getName() + " ", homes);
    }

    /** A long press on a lock shared with me whose key ran out leaves it. */
    @Test
    public void leavesAnExpiredSharedLock() throws Exception {
        // The lock belongs to a separate owner, so leaving removes only the member's auth and the
        // owner's auth remains, which the last assertion checks.
        String owner = G1Start.newUser();
        String lockId = SERVER.state().addLock(G1Start.userId(owner), "10.1.9.9", 16, null);
        phone = G1Start.newUser();
        long now = System.currentTimeMillis();
        // The membership ran from two hours ago (7200000 ms) to one hour ago (3600000 ms), so the
        // key has already expired.
        SERVER.state().addMember(lockId, G1Start.userId(phone), false, now - 7200000L, now - 3600000L);
        G1Start.logIn(phone);
        final LockerListActivity list = openList(true);
        G1Start.waitFor(() -> list.findViewById(R.id.one_locker_area).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.one_locker_area).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        final String userId = G1Start.userId(phone);
        // Reads the auths under the server state's lock because the app's request may change them
        // concurrently.
        G1Start.waitFor(() -> {
            synchronized (SERVER.state()) {
                return SERVER.state().auths.stream().noneMatch(a -> userId.equals(a.getString("user_id")));
            }
        });
        assertFalse(SERVER.state().auths.isEmpty());
    }
}
