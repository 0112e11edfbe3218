/*
 * Opens the home of a simple BLE lock against the fixture's stub server and checks what it shows
 * and what it allows. It covers battery and link, the tips that the key's permission flags
 * trigger, and the expired-key dialog that sends the user back to MainActivity. It also covers
 * granting, revoking and clearing member keys. Each test edits ServerState (locks, auths, members,
 * users) before openHome, so the screen loads that state. setUp builds a type-0 lock and tearDown
 * stops the fixture; one test swaps in a type-5 fixture. Member tests poll the server's auth
 * records until the change has landed.
 */
package cn.lorbevio.locker.old.locker;

import static cn.lorbevio.locker.old.OldFixture.DAY;
import static cn.lorbevio.locker.old.OldFixture.await;
import static cn.lorbevio.locker.old.OldFixture.dialogText;
import static cn.lorbevio.locker.old.OldFixture.next;
import static cn.lorbevio.locker.old.OldFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.activity.MainActivity;
import cn.lorbevio.locker.old.OldFixture;
import cn.lorbevio.locker.old.locker.member.NewBleAddUserActivity;
import cn.lorbevio.locker.old.locker.member.NewBleMemberManagerActivity;
import cn.lorbevio.locker.old.locker.member.NewBleUserDeleteActivity;
import cn.lorbevio.locker.old.locker.member.NewBleUserDetailActivity;
import cn.lorbevio.locker.widget.CommonItemView;
import cn.lorbevio.stub.server.ServerState;

/**
 * The home of a simple BLE lock as the devices page opens it, with its rules (key validity
 * window, permission flags), and granting a member a key and clearing the expired ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = OldFixture.SANDBOX)
public class OldHomeTest {
    private OldFixture fixture;

    @Before
    public void setUp() {
        // Type 0 gives the simple lock that most tests here use;
        // keyOutsideItsWindowSendsBackToMain swaps it out.
        fixture = new OldFixture(0, "1");
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void homeShowsTheBatteryAndTheLink() {
        // Set before the home opens, so the home's load carries power 64 and the label ends in
        // "64%".
        fixture.server.state().locks.get(fixture.lockId).put("power", 64);
        OldMainActivity home = fixture.openHome(OldMainActivity.class);
        TextView battery = home.findViewById(R.id.battery_power);
        await(() -> battery.getText().toString().endsWith("64%"));
        assertEquals(home.getString(R.string.wifi_connection_good), ((TextView) home.findViewById(R.id.wifi_status)).getText().toString());
    }

    @Test
    public void permissionFlagsOfTheKeyBlockPasswords() throws InterruptedException {
        // auth returns the user's key record from the server state, and the puts below change that
        // record before the home requests it.
        JSONObject key = fixture.server.state().auth(fixture.lockId, fixture.userId);
        key.put("allow_custom_pwd", "N");
        key.put("allow_operate_pwd", "N");
        OldMainActivity home = fixture.openHome(OldMainActivity.class);
        TextView link = home.findViewById(R.id.wifi_status);
        await(() -> home.getString(R.string.wifi_connection_good).equals(link.getText().toString()));
        // Clears the dialogs from loading, so the two tips checked below come only from these
        // taps.
        ShadowDialog.reset();

        tap(home.findViewById(R.id.locker_period_pwd_home_grid_item));
        assertTrue(dialogText().contains(home.getString(R.string.tip_locker_not_auth_period_pwd)));
        Thread.sleep(1000); // the grid ignores a second tap within a second
        tap(home.findViewById(R.id.locker_custom_pwd_home_grid_item));
        assertTrue(dialogText().contains(home.getString(R.string.tip_locker_auth_send_pwd)));
    }

    @Test
    public void keyOutsideItsWindowSendsBackToMain() {
        // the user holds a member's key that ended yesterday, to a simple lock of a type the
        // devices page does not check
        fixture.stop();
        fixture = new OldFixture(5, "1");
        ServerState state = fixture.server.state();
        // Removes the user's own key, so the expired member key added next is the only key the
        // user holds.
        state.auths.remove(state.auth(fixture.lockId, fixture.userId));
        long now = System.currentTimeMillis();
        // The window runs from three days ago to one day ago, so it ended yesterday.
        state.addMember(fixture.lockId, fixture.userId, false, now - 3 * DAY, now - DAY);
        // Giving the lock another owner makes the user a plain member of it.
        state.locks.get(fixture.lockId).put("owner_id", state.registerUser("13900000009", "abc123"));
        OldMainActivity home = fixture.openHome(OldMainActivity.class);

        // The unlock-history item is only the tap that triggers the invalid-key dialog; its own
        // screen is never reached.
        tap(home.findViewById(R.id.locker_unlock_history_grid_item));
        assertTrue(dialogText().contains(home.getString(R.string.str_locker_invalidity_key)));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        // Confirming the dialog both starts MainActivity and finishes the home.
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void ownerGrantsAMemberAKeyForAWeek() {
        // The member must be registered so that the phone typed on the form matches an existing
        // user.
        String member = fixture.server.state().registerUser("13900000001", "abc123");
        OldMainActivity home = fixture.openHome(OldMainActivity.class);
        tap(home.findViewById(R.id.locker_member_manager_home_grid_item));
        NewBleMemberManagerActivity members = next(home, NewBleMemberManagerActivity.class);
        // The add button comes as a large or a small view; the wait accepts whichever is shown,
        // and the next line taps that one.
        await(() -> members.findViewById(R.id.add_gate_large) != null && members.findViewById(R.id.add_gate_large).isShown()
                || members.findViewById(R.id.add_gate_small) != null && members.findViewById(R.id.add_gate_small).isShown());
        tap(members.findViewById(R.id.add_gate_large).isShown() ? members.findViewById(R.id.add_gate_large) : members.findViewById(R.id.add_gate_small));
        NewBleAddUserActivity add = next(members, NewBleAddUserActivity.class);

        ((CommonItemView) add.findViewById(R.id.user_add_phone)).getmCenterEdit().setText("13900000001");
        ((CommonItemView) add.findViewById(R.id.user_add_nick_name)).getmCenterEdit().setText("Ann");
        tap(add.findViewById(R.id.ble_add_key_one_week));
        tap(add.findViewById(R.id.ble_add_key_submit_button));
        // Polls until the member's key record exists on the server.
        await(() -> fixture.server.state().auth(fixture.lockId, member) != null);
        JSONObject granted = fixture.server.state().auth(fixture.lockId, member);
        assertEquals("Ann", granted.getString("remark_user_name"));
        // The key's length in days: an end exactly 7 × DAY after the start gives 7. Integer
        // division drops any part of a day.
        long days = (granted.getLongValue("auth_time_end") - granted.getLongValue("auth_time_start")) / DAY;
        assertEquals(7, days);
    }

    @Test
    public void ownerRevokesTheMemberTheyGranted() {
        String member = fixture.server.state().registerUser("13900000002", "abc123");
        long now = System.currentTimeMillis();
        // Seeds a member key that runs from now to a week ahead, so the member list has one row
        // for this member.
        fixture.server.state().addMember(fixture.lockId, member, false, now, now + 7 * DAY);
        OldMainActivity home = fixture.openHome(OldMainActivity.class);
        tap(home.findViewById(R.id.locker_member_manager_home_grid_item));
        NewBleMemberManagerActivity members = next(home, NewBleMemberManagerActivity.class);
        ListView users = members.findViewById(R.id.user_listview);
        await(() -> users.getAdapter() != null && users.getAdapter().getCount() == 1);
        // The row's view is built from the adapter and passed to performItemClick for position 0,
        // which opens that member's detail screen.
        users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
        NewBleUserDetailActivity detail = next(members, NewBleUserDetailActivity.class);
        // RoboMenu stands in for the options menu, and the create and prepare callbacks are called
        // by hand as the framework would call them.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(detail);
        detail.onCreateOptionsMenu(menu);
        detail.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_user_info_delete).isVisible());
        detail.onOptionsItemSelected(menu.findItem(R.id.action_user_info_delete));
        // The delete screen's confirm button sends the revoke, after which the member's key record
        // is polled until it is gone.
        tap(next(detail, NewBleUserDeleteActivity.class).findViewById(R.id.confirm));
        await(() -> fixture.server.state().auth(fixture.lockId, member) == null);
    }

    @Test
    public void expiredMembersAreClearedFromTheirList() {
        long now = System.currentTimeMillis();
        String gone = fixture.server.state().registerUser("13900000004", "abc123");
        // The member's key ended yesterday, which makes it the expired entry the clearing should
        // remove.
        fixture.server.state().addMember(fixture.lockId, gone, false, now - 3 * DAY, now - DAY);
        OldMainActivity home = fixture.openHome(OldMainActivity.class);
        tap(home.findViewById(R.id.locker_member_manager_home_grid_item));
        NewBleMemberManagerActivity members = next(home, NewBleMemberManagerActivity.class);
        // the menu offers the expired members once the lock has some
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(members);
        members.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu runs again on every poll, because the expired-members item becomes
        // visible only after the member data has loaded.
        await(() -> members.onPrepareOptionsMenu(menu) && menu.findItem(R.id.new_ble_out_date_member).isVisible());
        members.onOptionsItemSelected(menu.findItem(R.id.new_ble_out_date_member));
        cn.lorbevio.locker.old.locker.member.NewBleExpiredUserListActivity expired = next(members, cn.lorbevio.locker.old.locker.member.NewBleExpiredUserListActivity.class);
        tap(expired.findViewById(R.id.delete_text));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        await(() -> fixture.server.state().auth(fixture.lockId, gone) == null);
        // The owner's own key must survive the clearing of expired keys.
        assertTrue(fixture.server.state().auth(fixture.lockId, fixture.userId) != null);
    }
}
