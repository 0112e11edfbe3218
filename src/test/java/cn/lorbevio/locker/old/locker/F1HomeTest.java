package cn.lorbevio.locker.old.locker;

import static cn.lorbevio.locker.old.OldFixture.await;
import static cn.lorbevio.locker.old.OldFixture.next;
import static cn.lorbevio.locker.old.OldFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.old.OldFixture;
import cn.lorbevio.locker.old.locker.member.AddHomeMemeberActivity;
import cn.lorbevio.locker.old.locker.member.FirstMemberOrCardManagerActivity;
import cn.lorbevio.locker.old.locker.password.LockerSetOnePasswordActivity;
import cn.lorbevio.locker.old.locker.setting.FirstLockerSettingActivity;
import cn.lorbevio.locker.old.locker.setting.LockerNotificationSettingActivity;

/**
 * G2O-02 the home of an F1 lock as the devices page opens it, G2O-05 adding a family member,
 * G2O-08 the one-time password history, G2O-12 the F1 settings with G2O-20 the push switches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = OldFixture.SANDBOX)
public class F1HomeTest {
    private OldFixture fixture;
    private F1MainActivity home;

    @Before
    public void setUp() {
        fixture = new OldFixture(16, "2");
        fixture.server.state().locks.get(fixture.lockId).put("aline_time_status", "Y");
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void homeShowsTheDoorOpen() {
        fixture.server.state().locks.get(fixture.lockId).put("door_status", "0");
        home = fixture.openHome(F1MainActivity.class);
        TextView door = home.findViewById(R.id.first_locker_home_door_locker_status);
        await(() -> home.getString(R.string.door_opened).equals(door.getText().toString()));
    }

    @Test
    public void ownerAddsAFamilyMember() {
        String member = fixture.server.state().registerUser("13900000002", "abc123");
        home = fixture.openHome(F1MainActivity.class);
        tap(home.findViewById(R.id.first_locker_home_member));
        FirstMemberOrCardManagerActivity members = next(home, FirstMemberOrCardManagerActivity.class);
        tap(members.findViewById(R.id.rl_member_manager_add_home_memeber));
        AddHomeMemeberActivity add = next(members, AddHomeMemeberActivity.class);
        ((EditText) add.findViewById(R.id.phone_number)).setText("13900000002");
        ((EditText) add.findViewById(R.id.locker_comment)).setText("妈妈");
        tap(add.findViewById(R.id.button_ok));
        await(() -> fixture.server.state().auth(fixture.lockId, member) != null);
        JSONObject granted = fixture.server.state().auth(fixture.lockId, member);
        assertEquals("妈妈", granted.getString("remark_user_name"));
        assertEquals("N", granted.getString("allow_auth"));
    }

    @Test
    public void oneTimePasswordHistoryListsWhoGotOne() {
        long now = System.currentTimeMillis();
        fixture.server.state().addPassword(fixture.lockId, fixture.userId, 7, "12345678", 1, now, now + OldFixture.DAY)
                .put("pwd_user_name", "快递员");
        home = fixture.openHome(F1MainActivity.class);
        tap(home.findViewById(R.id.first_locker_home_one_pwd));
        LockerSetOnePasswordActivity history = next(home, LockerSetOnePasswordActivity.class);
        android.widget.ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) history.findViewById(R.id.apply_list)).getRefreshableView();
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        String row = OldFixture.texts(list.getAdapter().getView(list.getHeaderViewsCount(), null, list));
        assertTrue(row, row.contains("快递员"));
    }

    @Test
    public void pushSwitchTurnedOffIsSavedOnLeaving() {
        home = fixture.openHome(F1MainActivity.class);
        tap(home.findViewById(R.id.first_locker_home_custom_setting));
        FirstLockerSettingActivity settings = next(home, FirstLockerSettingActivity.class);
        tap(settings.findViewById(R.id.f1_setting_notification));
        LockerNotificationSettingActivity push = next(settings, LockerNotificationSettingActivity.class);
        cn.lorbevio.base.widget.SwitchButton doorUnlocked = push.findViewById(R.id.toggle_notification_door_unlocked);
        await(() -> doorUnlocked.isChecked());
        doorUnlocked.setChecked(false);
        push.onBackPressed();
        await(() -> "N".equals(fixture.server.state().pushConfigs.get(fixture.lockId).getString("door_no_close")));
        assertEquals("Y", fixture.server.state().pushConfigs.get(fixture.lockId).getString("lock_no_network"));
    }
}
