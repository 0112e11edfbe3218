package cn.lorbevio.locker.old.locker;

import static cn.lorbevio.locker.old.OldFixture.await;
import static cn.lorbevio.locker.old.OldFixture.next;
import static cn.lorbevio.locker.old.OldFixture.tap;
import static org.junit.Assert.assertEquals;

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

/**
 * G2O-02 the home of an F1 lock as the devices page opens it, and G2O-05 adding a family member.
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
}
