package cn.lorbevio.locker.f2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.f1s.password.temppwd.TempPwdFragment;
import cn.lorbevio.locker.f2.homepage.F2MainActivity;
import cn.lorbevio.locker.f2.member.F2AddMemberActivity;
import cn.lorbevio.locker.f2.setting.F2AboutLockActivity;
import cn.lorbevio.locker.f2.setting.F2AddTempPwdActivity;
import cn.lorbevio.locker.f2.setting.F2NotificationHistoryActivity;
import cn.lorbevio.locker.f2.setting.F2SyncTimeActivity;
import cn.lorbevio.locker.locker.history.HistoryRecord;
import cn.lorbevio.stub.device.SimulatedLock;
import cn.lorbevio.locker.f2.setting.F2SettingActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;

import com.alibaba.fastjson.JSONObject;

/**
 * G1N-17 to G1N-24: the F2 home opens the lock's settings; a member is added; a temporary password
 * goes out by SMS; the lock is renamed; its alarms are listed; its clock is set.
 */
@RunWith(RobolectricTestRunner.class)
public class F2HomeTest {

    /** The homes bind the BLE service when they resume. */
    @Before
    public void bindBleService() {
        Application app = RuntimeEnvironment.getApplication();
        BleService service = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(new Intent()));
    }

    private SimulatedLock lock;

    @After
    public void detachLock() {
        if (lock != null) {
            lock.detach();
        }
    }

    private static Bundle ownerKeyExtra() throws Exception {
        return ownerKeyExtra("10.22." + (System.nanoTime() % 200) + ".4");
    }

    private static Bundle ownerKeyExtra(String lockNo) throws Exception {
        String phone = G1Start.newUser();
        String lockId = G1Start.addValidKey(phone, lockNo, 22).getString("lock_id");
        G1Start.logIn(phone);
        KeyManager.getInstance().refreshKeys();
        G1Start.waitFor(() -> KeyManager.getInstance().getKey(lockId) != null);
        Key key = KeyManager.getInstance().getKey(lockId);
        Bundle extra = new Bundle();
        extra.putString("PARAM_KEY_ID", key.getKeyId());
        extra.putBoolean("PARAM_NORMAL_MODE", true);
        return extra;
    }

    @Test
    public void homeOpensTheSettings() throws Exception {
        Bundle extra = ownerKeyExtra();
        String lockId = extra.getString("PARAM_KEY_ID");
        F2MainActivity home = Robolectric.buildActivity(F2MainActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        home.findViewById(R.id.f2_home_setting).performClick();
        F2SettingActivity settings = G1Start.open(F2SettingActivity.class);
        assertEquals(lockId, settings.getIntent().getBundleExtra("extra").getString("PARAM_KEY_ID"));
    }

    @Test
    public void temporaryPasswordGoesOutBySms() throws Exception {
        Bundle extra = ownerKeyExtra();
        String lockId = extra.getString("PARAM_KEY_ID");
        F2AddTempPwdActivity screen = Robolectric.buildActivity(F2AddTempPwdActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        ((EditText) screen.findViewById(R.id.et_phone_no)).setText("13912345678");
        screen.findViewById(R.id.btn_confirm).performClick();
        G1Start.waitFor(() -> screen.isFinishing());
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals("smsto:13912345678", sms.getDataString());
        JSONObject pwd = null;
        for (JSONObject one : G1Start.SERVER.state().pwds) {
            if (lockId.equals(one.getString("lock_id"))) {
                pwd = one;
            }
        }
        assertTrue(sms.getStringExtra("sms_body").contains(TempPwdFragment.formatPassword(pwd.getString("pwd_text"))));
    }

    @Test
    public void lockIsRenamed() throws Exception {
        Bundle extra = ownerKeyExtra();
        String lockId = extra.getString("PARAM_KEY_ID");
        F2AboutLockActivity about = Robolectric.buildActivity(F2AboutLockActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        about.findViewById(R.id.rl_lock_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText("Front door");
        dialog.findViewById(R.id.btn_confirm).performClick();
        G1Start.waitFor(() -> "Front door".equals(G1Start.SERVER.state().locks.get(lockId).getString("remark_name")));
        G1Start.waitFor(() -> "Front door".equals(KeyManager.getInstance().getKey(lockId).getLockerComment()));
    }

    @Test
    public void alarmsAreListed() throws Exception {
        Bundle extra = ownerKeyExtra();
        String lockId = extra.getString("PARAM_KEY_ID");
        G1Start.SERVER.state().addNotification(lockId, "4", "Door left open", System.currentTimeMillis() - 3600000L);
        Bundle caller = new Bundle();
        caller.putString("PARAM_LOCKER_ID", lockId);
        F2NotificationHistoryActivity history = Robolectric.buildActivity(F2NotificationHistoryActivity.class, new Intent().putExtra("extra", caller)).setup().get();
        android.widget.ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshPinnedSectionListView) history.findViewById(R.id.history_list)).getRefreshableView();
        G1Start.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        boolean found = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            found |= item instanceof HistoryRecord && "Door left open".equals(((HistoryRecord) item).message);
        }
        assertTrue(found);
    }

    @Test
    public void lockClockIsSet() throws Exception {
        String lockNo = "10.22." + (System.nanoTime() % 200) + ".5";
        Bundle extra = ownerKeyExtra(lockNo);
        lock = new SimulatedLock(lockNo, "AA:BB:CC:00:22:05", 22).attach();
        lock.clockOffsetMillis = 3 * 3600000L;
        F2SyncTimeActivity sync = Robolectric.buildActivity(F2SyncTimeActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        G1Start.waitFor(() -> true);
        sync.findViewById(R.id.start_sync).performClick();
        G1Start.waitFor(() -> Math.abs(lock.clockOffsetMillis) < 5000);
    }

    @Test
    public void memberIsAdded() throws Exception {
        Bundle extra = ownerKeyExtra();
        String lockId = extra.getString("PARAM_KEY_ID");
        String member = G1Start.newUser();
        F2AddMemberActivity add = Robolectric.buildActivity(F2AddMemberActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        ((EditText) add.findViewById(R.id.et_phone_no)).setText(member);
        ((EditText) add.findViewById(R.id.et_member_name)).setText("Nanny");
        add.findViewById(R.id.btn_confirm).performClick();
        String memberId = G1Start.userId(member);
        G1Start.waitFor(() -> {
            for (JSONObject auth : G1Start.SERVER.state().auths) {
                if (lockId.equals(auth.getString("lock_id")) && memberId.equals(auth.getString("user_id"))) {
                    return "Nanny".equals(auth.getString("remark_user_name"));
                }
            }
            return false;
        });
    }
}
