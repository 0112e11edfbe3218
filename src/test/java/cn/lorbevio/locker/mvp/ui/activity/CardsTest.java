/*
 * Runs the door-card screens as the lock's owner against the fixture's server and the lock device,
 * which keeps its own map of card slots to keys. Seeded cards go into both that map and the
 * server's devices list so the two agree. Tests then open the list, wait for the expected row
 * count and drive the add, rename and delete flows, checking the outcome on both sides. Each test
 * creates its fixture with the lock type whose add flow it needs, and tearDown stops it.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.await;
import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.follow;
import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.open;
import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.tapInDialog;
import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.R;
import cn.lorbevio.stub.server.ServerState;

/** The lock's door cards, from the lock home's card tile (owner). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class CardsTest {

    private AccessFixture fixture;

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * Finds the server's card record whose key equals the given text. It returns null when there
     * is none, which is how the refused-add test shows nothing was stored.
     */
    private JSONObject card(String key) {
        return ServerState.first(ServerState.where(fixture.account.server.state().devices, "kind", "card"), "key", key);
    }

    /**
     * Puts the key in the device's slot pwdNo and records a card on the server with the same slot
     * and key, returning the server's id for it.
     */
    private String seedCard(int pwdNo, int key, String name) {
        fixture.device.cards.put(pwdNo, key);
        return fixture.account.server.state().addDevice(fixture.lockId, "card", String.valueOf(key), pwdNo, name, fixture.account.userId).getString("id");
    }

    private DoorCardListActivity openList(int rows) {
        DoorCardListActivity list = open(DoorCardListActivity.class);
        RecyclerView recycler = list.findViewById(R.id.rv_door_card_list);
        // The adapter fills only after the server answers, so the row count is awaited. Measure
        // and layout then create the view holders that openFirst clicks.
        await(() -> recycler.getAdapter().getItemCount() == rows);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        return list;
    }

    private DoorCardDetailsActivity openFirst(DoorCardListActivity list) {
        RecyclerView recycler = list.findViewById(R.id.rv_door_card_list);
        // Clicks the csiv_card view inside the first row; follow then opens the details screen
        // with the very intent the list started.
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.csiv_card).performClick();
        return follow(list, DoorCardDetailsActivity.class);
    }

    @Test
    public void listedCardIsRenamed() {
        fixture = new AccessFixture(22);
        String id = seedCard(2, 555001, "门卡1");
        DoorCardDetailsActivity details = openFirst(openList(1));
        tap(details.findViewById(R.id.layout_card_name));
        DoorCardEditNameActivity edit = follow(details, DoorCardEditNameActivity.class);
        ((EditText) edit.findViewById(R.id.et_card_name)).setText("孩子的卡");
        tap(edit.findViewById(R.id.tv_save));
        await(() -> "孩子的卡".equals(ServerState.first(fixture.account.server.state().devices, "id", id).getString("name")));
    }

    @Test
    public void noMoreThanTenCards() {
        fixture = new AccessFixture(22);
        // Ten seeded cards, slots 1 to 10, fill the list to the count at which the add menu
        // refuses.
        for (int i = 1; i <= 10; i++) {
            seedCard(i, 555100 + i, "门卡" + i);
        }
        DoorCardListActivity list = openList(10);
        tap(list.findViewById(R.id.iv_menu));
        assertEquals(list.getString(R.string.lockt_max_door_card), ShadowToast.getTextOfLatestToast());
        // The refusal is only a toast: no screen is started.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void lockWithTenCardsTakesNoEleventh() {
        fixture = new AccessFixture(22);
        // These cards exist only on the device, not on the server, so the swipe screen can only
        // learn the lock is full from the lock itself.
        for (int i = 1; i <= 10; i++) {
            fixture.device.cards.put(i, 555300 + i);
        }
        DoorCardAddSwipeActivity swipe = open(DoorCardAddSwipeActivity.class);
        tap(swipe.findViewById(R.id.add_btn));
        await(() -> swipe.getString(R.string.add_door_card_full).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, fixture.device.cards.size());
        // 555311 continues the seeded keys 555301 to 555310; no server record with it shows that
        // no eleventh card was stored.
        assertNull(card("555311"));
    }

    @Test
    public void cardIsAddedBySwipingItAtTheLock() {
        fixture = new AccessFixture(22);
        DoorCardListActivity list = openList(0);
        tap(list.findViewById(R.id.tv_add_card));
        DoorCardAddSwipeActivity swipe = follow(list, DoorCardAddSwipeActivity.class);
        tap(swipe.findViewById(R.id.add_btn));
        // The swipe is made only after the app's request has reached the device, so the card is
        // read while the add is under way.
        await(() -> fixture.device.received.contains(0x6015));
        fixture.device.swipeCard(777123);
        DoorCardAddSwipeSuccessActivity done = follow(swipe, DoorCardAddSwipeSuccessActivity.class);
        assertTrue(fixture.device.cards.containsValue(777123));
        JSONObject stored = card("777123");
        // Before the user types a name, the server already holds the new card under a default
        // name.
        assertEquals("门卡1", stored.getString("name"));
        ((EditText) done.findViewById(R.id.et_door_card_name)).setText("保姆的卡");
        tap(done.findViewById(R.id.next_step_btn));
        await(() -> "保姆的卡".equals(card("777123").getString("name")));
    }

    @Test
    public void cardIsAddedByItsNumberOnAType64Lock() {
        // On a type 64 lock the add button leads to the number-input screen instead of the swipe
        // screen.
        fixture = new AccessFixture(64);
        DoorCardListActivity list = openList(0);
        tap(list.findViewById(R.id.tv_add_card));
        DoorCardAddInputNumActivity add = follow(list, DoorCardAddInputNumActivity.class);
        ((EditText) add.findViewById(R.id.card_no)).setText("0012345678");
        ((EditText) add.findViewById(R.id.name_edtv)).setText("前台卡");
        tap(add.findViewById(R.id.confirm_tv));
        follow(add, DoorCardAddInputNumSuccessActivity.class);
        // The typed 0012345678 is held on the device as the integer 12345678 with its leading
        // zeros dropped, while the server keeps the text as typed.
        assertTrue(fixture.device.cards.containsValue(12345678));
        assertEquals("前台卡", card("0012345678").getString("name"));
    }

    @Test
    public void cardIsDeletedFromTheLockAndTheServer() {
        fixture = new AccessFixture(22);
        String id = seedCard(3, 555201, "门卡1");
        DoorCardDetailsActivity details = openFirst(openList(1));
        tap(details.findViewById(R.id.tv_delete_card));
        // Confirming in the dialog removes the card from the server, which is awaited, and from
        // the device's map.
        tapInDialog(R.id.btnOK);
        await(() -> ServerState.first(fixture.account.server.state().devices, "id", id) == null);
        assertTrue(fixture.device.cards.isEmpty());
    }
}
