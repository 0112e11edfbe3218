package cn.lorbevio.locker.newble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.newble.locker.member.NewBleExpiredUserListActivity;
import cn.lorbevio.locker.newble.locker.password.NewBlePeriodPwdActivity;
import cn.lorbevio.locker.newble.locker.setting.LockerSetRoomNoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * G1N-01, G1N-02 and G1N-05: the newble home shows the lock and opens its screens; members are
 * listed by their authorisation window; the settings save the room number.
 */
@RunWith(RobolectricTestRunner.class)
public class NewBleHomeTest {

    /** The homes bind the BLE service when they resume. */
    @Before
    public void bindBleService() {
        Application app = RuntimeEnvironment.getApplication();
        BleService service = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(new Intent()));
    }

    private static Key ownerKey(int power, String... members) throws Exception {
        String phone = G1Start.newUser();
        String lockId = G1Start.addValidKey(phone, "10.1." + (System.nanoTime() % 200) + ".2", 1).getString("lock_id");
        G1Start.SERVER.state().locks.get(lockId).put("power", power);
        long now = System.currentTimeMillis();
        // the first member's window is open, the others' closed yesterday
        for (int i = 0; i < members.length; i++) {
            long end = i == 0 ? now + 86400000L : now - 86400000L;
            G1Start.SERVER.state().addMember(lockId, G1Start.userId(members[i]), false, end - 2 * 86400000L, end);
        }
        G1Start.logIn(phone);
        KeyManager.getInstance().refreshKeys();
        G1Start.waitFor(() -> KeyManager.getInstance().getKey(lockId) != null);
        return KeyManager.getInstance().getKey(lockId);
    }

    private static MainActivity openHome(Key key) {
        Bundle extra = new Bundle();
        extra.putString("PARAM_KEY_ID", key.getKeyId());
        extra.putBoolean("PARAM_NORMAL_MODE", true);
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("extra", extra)).setup().get();
    }

    @Test
    public void homeShowsThePowerAndOpensThePeriodPasswords() throws Exception {
        Key key = ownerKey(37);
        MainActivity home = openHome(key);
        TextView battery = home.findViewById(R.id.locker_home_battery);
        G1Start.waitFor(() -> battery.getText().toString().endsWith("37%"));
        home.findViewById(R.id.locker_period_pwd).performClick();
        NewBlePeriodPwdActivity periodPwd = G1Start.open(NewBlePeriodPwdActivity.class);
        assertEquals(key.getKeyId(), periodPwd.getIntent().getBundleExtra("extra").getString("PARAM_KEY_ID"));
    }

    @Test
    public void settingsTabSavesTheRoomNumber() throws Exception {
        Key key = ownerKey(80);
        MainActivity home = openHome(key);
        home.findViewById(R.id.locker_setting).performClick();
        G1Start.waitFor(() -> home.findViewById(R.id.nfragment_locker_setting_house_no) != null);
        home.findViewById(R.id.nfragment_locker_setting_house_no).performClick();
        LockerSetRoomNoActivity roomNo = G1Start.open(LockerSetRoomNoActivity.class);
        ((EditText) roomNo.findViewById(R.id.lock_comment)).setText("1203");
        roomNo.findViewById(R.id.save).performClick();
        G1Start.waitFor(() -> "1203".equals(KeyManager.getInstance().getKey(key.getLockerId()).getRoomCode()));
        assertEquals("1203", G1Start.SERVER.state().locks.get(key.getLockerId()).getString("room_code"));
    }

    @Test
    public void membersAreListedByTheirWindow() throws Exception {
        String valid = G1Start.newUser();
        String expired = G1Start.newUser();
        MainActivity home = openHome(ownerKey(90, valid, expired));
        home.findViewById(R.id.locker_member_manager).performClick();
        G1Start.waitFor(() -> home.findViewById(R.id.nbf_user_list) != null);
        ListView users = home.findViewById(R.id.nbf_user_list);
        G1Start.waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 1);
        assertEquals(valid, ((cn.lorbevio.locker.newble.manager.AuthMemberBean) users.getAdapter().getItem(0)).getMobile());
        home.findViewById(R.id.nbf_outdata_user).performClick();
        NewBleExpiredUserListActivity expiredList = G1Start.open(NewBleExpiredUserListActivity.class);
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) expiredList.findViewById(R.id.nbf_out_date_list)).getRefreshableView();
        G1Start.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 1);
        boolean found = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof cn.lorbevio.locker.newble.manager.AuthMemberBean) {
                assertEquals(expired, ((cn.lorbevio.locker.newble.manager.AuthMemberBean) item).getMobile());
                found = true;
            }
        }
        assertEquals(true, found);
    }
}
