/*
 * Drives an F0 lock's card tab end to end under Robolectric, against the fixture's stub server and
 * simulated device. setUp builds a type-64 lock, sets the lock's aline_time_status and the user's
 * allow_custom_pwd to "Y", attaches the device and opens the home, so each test starts from a
 * loaded home. Tests go home, then the custom-password screen, then the card tab, and either add a
 * card and delete it or cancel a delete. They check the device's card map, the server's logged
 * calls and its device list. tearDown stops the fixture after every test.
 */
package cn.lorbevio.locker.old.locker;

import static cn.lorbevio.locker.old.OldFixture.await;
import static cn.lorbevio.locker.old.OldFixture.next;
import static cn.lorbevio.locker.old.OldFixture.tap;
import static cn.lorbevio.locker.old.OldFixture.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.old.OldFixture;
import cn.lorbevio.locker.old.locker.member.F0AddDoorCardActivity;
import cn.lorbevio.locker.old.locker.member.F0DoorCardMemeberDetailsActivity;
import cn.lorbevio.locker.old.locker.setting.LockerSetPasswordActivity;

/**
 * The door cards of an F0 lock (type 64), on the card tab of the custom-password screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = OldFixture.SANDBOX)
public class OldCardsTest {
    /**
     * Rebuilt by setUp for every test, so no server or device state carries over from one test to
     * the next.
     */
    private OldFixture fixture;
    private OldMainActivity home;

    @Before
    public void setUp() {
        fixture = new OldFixture(64, "1");
        fixture.server.state().locks.get(fixture.lockId).put("aline_time_status", "Y");
        // With allow_custom_pwd at "N", tapping the custom-password grid item only shows a
        // not-authorized tip (see OldHomeTest), so the screen would never open.
        fixture.server.state().auth(fixture.lockId, fixture.userId).put("allow_custom_pwd", "Y");
        // Attached before the home opens, so card writes reach fixture.device.cards, which the
        // test reads back later.
        fixture.device.attach();
        home = fixture.openHome(OldMainActivity.class);
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void doorCardIsAddedOnTheLockListedThenDeleted() {
        // Polls until the home's link label shows the good-connection string, so the taps below
        // happen after the home has finished loading the lock.
        await(() -> home.getString(R.string.wifi_connection_good).equals(((TextView) home.findViewById(R.id.wifi_status)).getText().toString()));
        tap(home.findViewById(R.id.locker_custom_pwd_home_grid_item));
        LockerSetPasswordActivity screen = next(home, LockerSetPasswordActivity.class);
        tap(screen.findViewById(R.id.button_monitor_wrinkle));
        // Waits for lock/device_list.do to be logged, so the empty view holding btn_add_card is in
        // place before it is tapped.
        await(() -> fixture.server.calls().contains("lock/device_list.do"));
        // no card yet: the owner's empty view offers to add one
        tap(screen.findViewById(R.id.btn_add_card));
        // Peeking leaves the intent queued for next() to open. The same intent is needed later by
        // receiveResult to route the add screen's result back to this screen.
        Intent asked = shadowOf(screen).peekNextStartedActivityForResult().intent;
        F0AddDoorCardActivity add = next(screen, F0AddDoorCardActivity.class);
        ((EditText) add.findViewById(R.id.card_no_et)).setText("12345678");
        ((EditText) add.findViewById(R.id.remark_et)).setText("Front");
        tap(add.findViewById(R.id.add_btn));
        await(() -> OldFixture.dialogText().contains(add.getString(R.string.f0_create_pwd_success)));
        // The typed text "12345678" must arrive on the device as the integer 12345678.
        assertTrue(fixture.device.cards.containsValue(12345678));
        ShadowDialog.getLatestDialog().dismiss();
        // Idling the main looper lets the dialog's dismiss handling run, and that is what sets the
        // add screen's result checked on the next line.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Robolectric does not pass results between activities by itself, so the add screen's
        // result is handed to the card screen as onActivityResult would receive it.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.lv_door_card)).getRefreshableView();
        // The pull-to-refresh list wraps its adapter with header and footer views, so a count
        // above their sum means at least one real card row.
        await(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // The first real row sits at the header count, e.g. position 1 when there is one header.
        android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertTrue(texts(row).contains("Front"));

        row.findViewById(R.id.item).performClick();
        F0DoorCardMemeberDetailsActivity detail = next(screen, F0DoorCardMemeberDetailsActivity.class);
        tap(detail.findViewById(R.id.delete_tv));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        // Both conditions must hold: the card is gone from the device and the server has logged
        // fk_device_del_success.do.
        await(() -> fixture.device.cards.isEmpty() && fixture.server.calls().contains("lock/fk_device_del_success.do"));
        assertTrue(fixture.server.state().devices.isEmpty());
    }

    @Test
    public void cancelInTheDeleteDialogKeepsTheCard() {
        // Seeds the card directly on the server, so the list shows it without going through the
        // add form.
        fixture.server.state().addDevice(fixture.lockId, "card", "12345678", 1, "Front", null);
        await(() -> home.getString(R.string.wifi_connection_good).equals(((TextView) home.findViewById(R.id.wifi_status)).getText().toString()));
        tap(home.findViewById(R.id.locker_custom_pwd_home_grid_item));
        LockerSetPasswordActivity screen = next(home, LockerSetPasswordActivity.class);
        tap(screen.findViewById(R.id.button_monitor_wrinkle));
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.lv_door_card)).getRefreshableView();
        await(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.item).performClick();
        F0DoorCardMemeberDetailsActivity detail = next(screen, F0DoorCardMemeberDetailsActivity.class);
        tap(detail.findViewById(R.id.delete_tv));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // the button labelled 取消
        TextView cancel = dialog.findViewById(R.id.cancel);
        // If R.id.cancel does not carry the cancel string, the labels in this layout are the other
        // way round, so the confirm id is taken instead.
        if (!detail.getString(R.string.cancel).equals(cancel.getText().toString())) {
            cancel = dialog.findViewById(R.id.confirm);
        }
        tap(cancel);
        // a second for a delete request to reach the server
        long end = System.currentTimeMillis() + 1000;
        // The condition only becomes true after the second has passed, so this wait always lasts
        // about one second.
        await(() -> System.currentTimeMillis() > end);
        // The logged call list is the failure message, so a failing run shows which calls were
        // made.
        assertTrue(fixture.server.calls().toString(), !fixture.server.calls().contains("lock/auth_device.do"));
        assertEquals(1, fixture.server.state().devices.size());
    }
}
