/*
 * Walks the screens that the simple-lock home opens, against the fixture's stub server. It covers
 * unlock and alarm history, the settings screens for name, room, quitting and deleting, and the
 * one-time and Wi-Fi period password forms. Each test seeds ServerState first, then calls openHome
 * or openSettings, which set aline_time_status to "Y" and open the home (and its settings). setUp
 * builds a type-0 lock and tearDown stops it. Checks read the views of the opened screens, or poll
 * the server's state and its request addresses until the expected change appears.
 */
package cn.lorbevio.locker.old.locker;

import static cn.lorbevio.locker.old.OldFixture.DAY;
import static cn.lorbevio.locker.old.OldFixture.await;
import static cn.lorbevio.locker.old.OldFixture.dialogText;
import static cn.lorbevio.locker.old.OldFixture.next;
import static cn.lorbevio.locker.old.OldFixture.tap;
import static cn.lorbevio.locker.old.OldFixture.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.history.NotificationHistoryActivity;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.mvp.ui.activity.MainActivity;
import cn.lorbevio.locker.old.OldFixture;
import cn.lorbevio.locker.old.locker.history.UnlockHistoryActivity;
import cn.lorbevio.locker.old.locker.password.NewBlePeriodPwdActivity;
import cn.lorbevio.locker.old.locker.password.OnePwdDetailActivity;
import cn.lorbevio.locker.old.locker.password.SendPwdActivity;
import cn.lorbevio.locker.old.locker.setting.DeleteLockerActivity;
import cn.lorbevio.locker.old.locker.setting.LockerSetCommentActivity;
import cn.lorbevio.locker.old.locker.setting.LockerSetRoomNoActivity;
import cn.lorbevio.locker.old.locker.setting.NewLockerSettingActivity;
import cn.lorbevio.locker.widget.CommonItemView;
import cn.lorbevio.stub.server.ServerState;

/**
 * The screens the simple-lock home opens: one-time passwords, unlock history, alarm history,
 * settings with rename, room number, deleting the lock (the long press that
 * skips the lock) and quitting a shared lock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = OldFixture.SANDBOX)
public class OldScreensTest {
    private OldFixture fixture;
    /**
     * Null until openHome runs; every test calls openHome or openSettings before using it.
     */
    private OldMainActivity home;

    @Before
    public void setUp() {
        fixture = new OldFixture(0, "1");
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    private void openHome() {
        // Written before the home opens, so the home loads the lock with this flag set.
        fixture.server.state().locks.get(fixture.lockId).put("aline_time_status", "Y");
        home = fixture.openHome(OldMainActivity.class);
    }

    private NewLockerSettingActivity openSettings() {
        openHome();
        tap(home.findViewById(R.id.locker_setting_grid_item));
        return next(home, NewLockerSettingActivity.class);
    }

    @Test
    public void unlockHistoryListsTheOpeningsOfTheLastDays() {
        // Seeds one opening a day ago, recorded for the test user.
        fixture.server.state().addOpenRecord(fixture.lockId, System.currentTimeMillis() - DAY, fixture.userId, 1, 0);
        openHome();
        tap(home.findViewById(R.id.locker_unlock_history_grid_item));
        UnlockHistoryActivity history = next(home, UnlockHistoryActivity.class);
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshPinnedSectionListView) history.findViewById(R.id.history_list)).getRefreshableView();
        // Waits for at least two rows, then reads the last row's text for the app opening-type
        // string.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        String shown = texts(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list));
        assertTrue(shown, shown.contains(history.getString(R.string.open_type_app)));
    }

    @Test
    public void alarmHistoryListsTheLocksAlarms() {
        // Seeds one alarm from a day ago; the check reads the list's last row for the alarm's
        // text.
        fixture.server.state().addNotification(fixture.lockId, "3", "防撬报警", System.currentTimeMillis() - DAY);
        openHome();
        tap(home.findViewById(R.id.locker_notification_history_grid_item));
        NotificationHistoryActivity history = next(home, NotificationHistoryActivity.class);
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshPinnedSectionListView) history.findViewById(R.id.history_list)).getRefreshableView();
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        assertTrue(texts(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).contains("防撬报警"));
    }

    @Test
    public void settingsRenameTheLockAndSetItsRoom() {
        NewLockerSettingActivity settings = openSettings();
        await(() -> settings.findViewById(R.id.nfragment_locker_setting_name) != null);
        tap(settings.findViewById(R.id.nfragment_locker_setting_name));
        LockerSetCommentActivity rename = next(settings, LockerSetCommentActivity.class);
        ((EditText) rename.findViewById(R.id.locker_comment)).setText("前门");
        tap(rename.findViewById(R.id.button_save));
        // The rename is checked by polling the server's remark_name, not the screen.
        await(() -> "前门".equals(fixture.server.state().locks.get(fixture.lockId).getString("remark_name")));

        tap(settings.findViewById(R.id.nfragment_locker_setting_house_no));
        LockerSetRoomNoActivity room = next(settings, LockerSetRoomNoActivity.class);
        ((EditText) room.findViewById(R.id.edit_room_no)).setText("1203");
        tap(room.findViewById(R.id.btn_save));
        await(() -> "1203".equals(fixture.server.state().locks.get(fixture.lockId).getString("room_code")));
    }

    @Test
    public void memberQuitsASharedLock() {
        ServerState state = fixture.server.state();
        // Swaps the user's own key for a member key valid from a day ago to a day ahead and gives
        // the lock another owner, so settings show the quit item.
        state.auths.remove(state.auth(fixture.lockId, fixture.userId));
        long now = System.currentTimeMillis();
        state.addMember(fixture.lockId, fixture.userId, false, now - DAY, now + DAY);
        state.locks.get(fixture.lockId).put("owner_id", state.registerUser("13900000009", "abc123"));
        NewLockerSettingActivity settings = openSettings();
        await(() -> settings.findViewById(R.id.nfragment_locker_setting_quit) != null);
        tap(settings.findViewById(R.id.nfragment_locker_setting_quit));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        // Waits for both the key's removal on the server and the 退出成功 dialog before confirming
        // that dialog.
        await(() -> state.auth(fixture.lockId, fixture.userId) == null && dialogText().contains("退出成功"));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        await(() -> {
            // getNextStartedActivity takes the intent off the queue, so each poll looks at the
            // next started activity until MainActivity appears.
            android.content.Intent started = shadowOf(settings).getNextStartedActivity();
            return started != null && MainActivity.class.getName().equals(started.getComponent().getClassName());
        });
    }

    @Test
    public void longPressDeletesTheLockOnTheServerOnly() {
        NewLockerSettingActivity settings = openSettings();
        await(() -> settings.findViewById(R.id.nfragment_locker_setting_delete_locker) != null);
        tap(settings.findViewById(R.id.nfragment_locker_setting_delete_locker));
        // Settings starts the delete screen for a result, so it is opened by hand from that
        // intent, and the same intent routes the result back later.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
        DeleteLockerActivity delete = OldFixture.open(asked.intent, DeleteLockerActivity.class);
        // A long press on start, rather than a tap, leads to the confirm dialog; the lock's record
        // is then removed on the server alone.
        delete.findViewById(R.id.start).performLongClick();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete_locker_confirm));
        await(() -> delete.isFinishing());
        assertTrue(!fixture.server.state().locks.containsKey(fixture.lockId));
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(delete).getResultCode());

        // Delivering RESULT_OK to settings by hand makes settings start MainActivity, which the
        // next line checks.
        shadowOf(settings).receiveResult(asked.intent, android.app.Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oneTimePasswordIsTextedToTheGuest() {
        openHome();
        tap(home.findViewById(R.id.locker_period_pwd_home_grid_item));
        NewBlePeriodPwdActivity passwords = next(home, NewBlePeriodPwdActivity.class);
        await(() -> passwords.findViewById(R.id.new_send_pwd) != null);
        tap(passwords.findViewById(R.id.new_send_pwd));
        SendPwdActivity send = next(passwords, SendPwdActivity.class);
        ((EditText) send.findViewById(R.id.pwd_phone)).setText("13900000003");
        ((EditText) send.findViewById(R.id.pwd_user_name_text)).setText("保洁");
        tap(send.findViewById(R.id.pwd_submit));
        // A one-element array lets the lambda store the started intent, because a lambda can only
        // capture effectively final variables.
        final android.content.Intent[] sms = new android.content.Intent[1];
        await(() -> (sms[0] = shadowOf(send).getNextStartedActivity()) != null);
        assertEquals("smsto:13900000003", sms[0].getDataString());
        // ServerState.first picks the password record whose pwd_user_mobile matches the guest's
        // phone.
        com.alibaba.fastjson.JSONObject pwd = ServerState.first(fixture.server.state().pwds, "pwd_user_mobile", "13900000003");
        // the SMS groups the digits: 1234-567-890
        assertTrue(sms[0].getStringExtra("sms_body").replace("-", "").contains(pwd.getString("pwd_text")));
        // the password list, opened again, opens the password's detail with the day it has left
        NewBlePeriodPwdActivity again = OldFixture.open(passwords.getIntent(), NewBlePeriodPwdActivity.class);
        ListView ones = again.findViewById(R.id.one_list);
        await(() -> ones.getAdapter().getCount() == 1);
        // Passing a null view is enough to open the detail for position 0.
        ones.performItemClick(null, 0, 0);
        OnePwdDetailActivity detail = next(again, OnePwdDetailActivity.class);
        // The remaining validity shows as 23小时59分钟, so the check relies on the detail opening
        // within a minute of the password's creation.
        assertEquals("23小时59分钟", ((cn.lorbevio.locker.widget.CommonItemView) detail.findViewById(R.id.common_valid)).getmCenterTextView().getText().toString());
    }

    /** On a Wi-Fi lock the period password, name and phone go in the request's body, not its address. */
    @Test
    public void wifiPeriodPasswordTravelsInTheBody() throws Exception {
        openHome();
        tap(home.findViewById(R.id.locker_period_pwd_home_grid_item));
        NewBlePeriodPwdActivity passwords = next(home, NewBlePeriodPwdActivity.class);
        // The key id comes from the "extra" bundle of the list's intent and is used to look up
        // that key in KeyManager.
        String keyId = passwords.getIntent().getBundleExtra("extra").getString("PARAM_KEY_ID");
        // the lock's details say it is online (comu_status 00): the Wi-Fi form
        await(() -> "00".equals(KeyManager.getInstance().getKeyById(keyId).getLockerUserId()));
        tap(passwords.findViewById(R.id.new_send_pwd));
        SendPwdActivity send = next(passwords, SendPwdActivity.class);
        // The phone, remark and password fields are only looked up once pwdContainer exists.
        await(() -> send.findViewById(R.id.pwdContainer) != null);
        ((CommonItemView) send.findViewById(R.id.phoneContainer)).getmCenterEdit().setText("13900000004");
        ((CommonItemView) send.findViewById(R.id.remarkContainer)).getmCenterEdit().setText("租客");
        ((CommonItemView) send.findViewById(R.id.pwdContainer)).getmCenterEdit().setText("135790");
        tap(send.findViewById(R.id.add_password_btn));
        await(() -> ServerState.first(fixture.server.state().pwds, "pwd_user_mobile", "13900000004") != null);
        assertEquals("135790", ServerState.first(fixture.server.state().pwds, "pwd_user_mobile", "13900000004").getString("pwd_text"));
        // addresses() holds the request addresses the stub server saw; the first pwd/edit.do one
        // is taken, and get() fails the test if there is none.
        String request = fixture.server.addresses().stream().filter(address -> address.contains("pwd/edit.do")).findFirst().get();
        // Neither the password nor the phone may appear in the address; the address itself is the
        // failure message.
        assertFalse(request, request.contains("135790") || request.contains("13900000004"));
    }
}
