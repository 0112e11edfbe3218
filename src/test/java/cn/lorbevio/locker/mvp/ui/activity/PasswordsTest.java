/*
 * Robolectric tests of the password list, add, share, details and rename screens, each with an
 * AccessFixture for a type-22 or type-64 lock created inside the test. Passwords are seeded
 * straight into the server's pwds, and into device.passwords by slot number where the lock must
 * hold them. The screens are then driven by taps and dialog picks. Results are read back through
 * pwd, which finds a row by lock and pwd_no, or through ServerState.first by text or type, along
 * with toasts and started intents.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.await;
import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.follow;
import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.open;
import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.pickInDialog;
import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.tapInDialog;
import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.widget.DatePickerView;
import cn.lorbevio.locker.utils.DateUtils2;
import cn.lorbevio.stub.server.ServerState;

import java.util.Calendar;

/** The lock's passwords, from the lock home's password tile. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class PasswordsTest {

    private AccessFixture fixture;

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * A shortcut to the server state that all seeding and checks go through.
     */
    private ServerState server() {
        return fixture.account.server.state();
    }

    /**
     * Narrows to this lock's rows first, then takes the one whose pwd_no equals the given string.
     * A null result is what the delete test waits for.
     */
    private JSONObject pwd(String pwdNo) {
        return ServerState.first(ServerState.where(server().pwds, "lock_id", fixture.lockId), "pwd_no", pwdNo);
    }

    /** The list, once loaded, with the first row's screen opened as the list opens it. */
    private PwdListActivity openList(int rows) {
        PwdListActivity list = open(PwdListActivity.class);
        RecyclerView recycler = list.findViewById(R.id.rv_pwd);
        await(() -> recycler.getAdapter().getItemCount() == rows);
        return list;
    }

    /**
     * type is the server's type code as text and is parsed to an int. The row belongs to no user,
     * and the name is put on the row addPassword returns; the list and details screens later show
     * it.
     */
    private void seedPwd(String type, int pwdNo, String text, String name) {
        server().addPassword(fixture.lockId, null, pwdNo, text, Integer.parseInt(type), 0, 0).put("name", name);
    }

    @Test
    public void listShowsEachKindAndOpensItsDetails() {
        fixture = new AccessFixture(22);
        seedPwd("3", 1, "123456", "家门");
        seedPwd("1", 2, "1234567890", "访客");
        PwdListActivity list = openList(2);
        RecyclerView recycler = list.findViewById(R.id.rv_pwd);
        // A RecyclerView creates view holders only during layout, so without measure and layout
        // findViewHolderForAdapterPosition would return null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        // The first row is the type-3 password, shown with the permanent layout. Clicking it opens
        // the common details screen showing its name.
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_pwd_permanent).performClick();
        PwdDetailsCommonActivity details = follow(list, PwdDetailsCommonActivity.class);
        assertEquals("家门", ((TextView) details.findViewById(R.id.pwd_name_tv)).getText().toString());
    }

    @Test
    public void commonPasswordsAreCappedAtThirtyOnAType22Lock() {
        fixture = new AccessFixture(22);
        // Thirty type-3 rows whose texts end in i % 10, so i = 1 gives 123451 and i = 10 gives
        // 123450.
        for (int i = 1; i <= 30; i++) {
            seedPwd("3", i, "12345" + (i % 10), "p" + i);
        }
        PwdListActivity list = openList(30);
        tap(list.findViewById(R.id.ll_add_pwd));
        // Option 0 is the common password, as permanentPasswordIsSetOnTheLock shows. At thirty
        // rows the list shows the cap toast and starts no screen.
        pickInDialog(R.id.validities, 0);
        assertEquals(list.getString(R.string.pwd_add_ceil_30), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void commonAndTimedPasswordsShareTwentyOnAType64Lock() {
        fixture = new AccessFixture(64);
        for (int i = 1; i <= 20; i++) {
            // Even i gives type 3 and odd i gives type 4, ten of each and twenty in all. On the
            // type-64 lock the add is refused with the shared-total toast.
            seedPwd(i % 2 == 0 ? "3" : "4", i, "12345" + (i % 10), "p" + i);
        }
        PwdListActivity list = openList(20);
        tap(list.findViewById(R.id.ll_add_pwd));
        pickInDialog(R.id.validities, 2);
        assertEquals(list.getString(R.string.pwd_add_ceil_20_total), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneTimePasswordsAreCappedAtTwenty() {
        fixture = new AccessFixture(22);
        for (int i = 1; i <= 20; i++) {
            // Twenty type-1 rows with ten-digit texts such as 1234567891. Option 1 then gives the
            // one-time cap toast.
            seedPwd("1", i, "123456789" + (i % 10), "o" + i);
        }
        PwdListActivity list = openList(20);
        tap(list.findViewById(R.id.ll_add_pwd));
        pickInDialog(R.id.validities, 1);
        assertEquals(list.getString(R.string.pwd_once_add_ceil), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permanentPasswordIsSetOnTheLock() {
        fixture = new AccessFixture(22);
        PwdListActivity list = openList(0);
        tap(list.findViewById(R.id.ll_add_pwd));
        pickInDialog(R.id.validities, 0);
        PwdAddCommonActivity add = follow(list, PwdAddCommonActivity.class);
        ((EditText) add.findViewById(R.id.common_pwd_ed_tv)).setText("246810");
        ((EditText) add.findViewById(R.id.common_name_ed_tv)).setText("我的 密码");
        tap(add.findViewById(R.id.confirm_tv));
        assertEquals(add.getString(R.string.pwd_set_pwd_name_error), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.common_name_ed_tv)).setText("我的密码");
        tap(add.findViewById(R.id.confirm_tv));
        await(add::isFinishing);
        // A successful save means the text reached the simulated lock and the server row has the
        // typed name and status 00.
        assertTrue(fixture.device.passwords.containsValue("246810"));
        JSONObject stored = ServerState.first(server().pwds, "pwd_text", "246810");
        assertEquals("我的密码", stored.getString("name"));
        assertEquals("00", stored.getString("status"));
    }

    @Test
    public void passwordTheLockRefusesIsDroppedOnTheServer() {
        fixture = new AccessFixture(22);
        // With a key stored for this lock in the server state, the lock is expected to refuse the
        // new password. The app then calls pwd/fk_del_fail.do, after which the server row
        // disappears and the lock stays empty.
        server().lockKeys.put(fixture.lockId, new byte[16]);
        PwdAddCommonActivity add = open(PwdAddCommonActivity.class);
        ((EditText) add.findViewById(R.id.common_pwd_ed_tv)).setText("975310");
        ((EditText) add.findViewById(R.id.common_name_ed_tv)).setText("不成");
        tap(add.findViewById(R.id.confirm_tv));
        await(() -> fixture.account.server.calls().contains("pwd/fk_del_fail.do"));
        await(() -> ServerState.first(server().pwds, "pwd_text", "975310") == null);
        assertTrue(fixture.device.passwords.isEmpty());
    }

    @Test
    public void oneTimePasswordIsMadeThenSharedToWeChatAndBySms() {
        fixture = new AccessFixture(22);
        PwdAddOneTimeActivity add = open(PwdAddOneTimeActivity.class);
        tap(add.findViewById(R.id.generate_pwd_tv));
        PwdShareOneTimeActivity share = follow(add, PwdShareOneTimeActivity.class);
        // The generated one-time text has ten digits and is shown grouped 4-3-3, e.g. 9876543210
        // as 9876-543-210.
        String text = ServerState.first(server().pwds, "pwd_type", "1").getString("pwd_text");
        assertEquals(10, text.length());
        String shown = text.substring(0, 4) + "-" + text.substring(4, 7) + "-" + text.substring(7);
        assertEquals(shown, ((TextView) share.findViewById(R.id.tv_pwd_text)).getText().toString());
        tap(share.findViewById(R.id.iv_share_wx));
        // Without WeChat installed, the share gives the not-supported toast instead of sending.
        assertEquals(share.getString(R.string.error_not_support_wx_api), ShadowToast.getTextOfLatestToast());
        // with WeChat on the phone, the share picture goes to a chat
        int before = WXAPIFactory.getSentRequests().size();
        WXAPIFactory.setWXAppInstalled(true);
        try {
            tap(share.findViewById(R.id.iv_share_wx));
        } finally {
            WXAPIFactory.setWXAppInstalled(false);
        }
        List<BaseReq> toWx = WXAPIFactory.getSentRequests();
        assertEquals(before + 1, toWx.size());
        // The newest request must be a message to a single chat (WXSceneSession) carrying a
        // non-empty image.
        SendMessageToWX.Req req = (SendMessageToWX.Req) toWx.get(toWx.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
        tap(share.findViewById(R.id.iv_share_sms));
        PwdShareSmsOneTimeActivity sms = follow(share, PwdShareSmsOneTimeActivity.class);
        ((EditText) sms.findViewById(R.id.et_phone)).setText("13900000007");
        tap(sms.findViewById(R.id.tv_send_sms));
        // SMS sharing starts an ACTION_SENDTO intent to smsto: plus the typed number, whose
        // sms_body contains the grouped password.
        Intent sent = shadowOf(sms).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("smsto:13900000007", sent.getDataString());
        assertTrue(sent.getStringExtra("sms_body").contains(shown));
    }

    @Test
    public void timedPasswordIsAddedForAPhoneOnAType64Lock() {
        fixture = new AccessFixture(64);
        PwdAddValidityActivity add = open(PwdAddValidityActivity.class);
        ((EditText) add.findViewById(R.id.phone_ed_tv)).setText("13900000008");
        ((EditText) add.findViewById(R.id.name_ed_tv)).setText("保洁");
        tap(add.findViewById(R.id.validity_tv));
        // a custom range, tomorrow 08:00 to three days later, picked on the date wheels
        pickInDialog(R.id.validities, 0);
        // Seconds and milliseconds are zeroed because the wheels only reach minutes. The end is 3
        // × 86,400,000 ms, exactly three days after the start.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, 1);
        from.set(Calendar.HOUR_OF_DAY, 8);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        long start = from.getTimeInMillis(), end = start + 3 * 86400000L;
        // The custom range needs two date dialogs, the first for the start and the second for the
        // end, so the two picks run in that order.
        pickDate(start);
        pickDate(end);
        // The field shows both times to the minute joined by 至. The server is then expected to
        // store the exact picked milliseconds as valid_time_start and valid_time_end.
        assertEquals(DateUtils2.formatDateTimeMinute(start) + " 至 " + DateUtils2.formatDateTimeMinute(end),
                ((TextView) add.findViewById(R.id.validity_tv)).getText().toString());
        tap(add.findViewById(R.id.generate_pwd_tv));
        await(add::isFinishing);
        JSONObject stored = ServerState.first(server().pwds, "pwd_type", "4");
        assertEquals("13900000008", stored.getString("pwd_user_mobile"));
        assertEquals("保洁", stored.getString("name"));
        assertEquals(start, stored.getLongValue("valid_time_start"));
        assertEquals(end, stored.getLongValue("valid_time_end"));
    }

    @Test
    public void passwordOfAnotherTypeIsListedByItsName() {
        fixture = new AccessFixture(22);
        seedPwd("3", 1, "123456", "家门");
        seedPwd("2", 2, "654321", "车库");
        PwdListActivity list = openList(2);
        RecyclerView recycler = list.findViewById(R.id.rv_pwd);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        assertEquals("车库", ((TextView) recycler.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.pwd_permanent_name_tv)).getText().toString());
    }

    @Test
    public void dayThirtyOneTurnedInAThirtyDayMonthKeepsThatMonth() {
        fixture = new AccessFixture(64);
        PwdAddValidityActivity add = open(PwdAddValidityActivity.class);
        tap(add.findViewById(R.id.validity_tv));
        pickInDialog(R.id.validities, 0);
        // The year is next year, so the picked date lies ahead of today. setSelectedDate takes a
        // 1-based month, so 4 means April.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.datePicker) != null);
        DatePickerView picker = ShadowDialog.getLatestDialog().findViewById(R.id.datePicker);
        picker.setSelectedDate(year, 4, 30, 8, 0);
        // the day wheel turned on from 30 to 31
        android.widget.NumberPicker day = picker.findViewById(R.id.day);
        // setValue does not call the change listener. The test therefore reads NumberPicker's
        // private mOnValueChangeListener field and calls it itself with the move from 29 to 30.
        day.setValue(30);
        ((android.widget.NumberPicker.OnValueChangeListener) org.robolectric.util.ReflectionHelpers
                .getField(day, "mOnValueChangeListener")).onValueChange(day, 29, 30);
        // After confirming, the start must still be April 30 08:00 of that year rather than a day
        // in May. The end is then picked three days later and both appear in the field.
        tapInDialog(R.id.tv_confirm);
        Calendar from = Calendar.getInstance();
        // clear zeroes every field first, so only the set year, month, day, hour and minute
        // remain.
        from.clear();
        from.set(year, Calendar.APRIL, 30, 8, 0);
        long end = from.getTimeInMillis() + 3 * 86400000L;
        pickDate(end);
        assertEquals(DateUtils2.formatDateTimeMinute(from.getTimeInMillis()) + " 至 " + DateUtils2.formatDateTimeMinute(end),
                ((TextView) add.findViewById(R.id.validity_tv)).getText().toString());
    }

    /** Turns the date dialog's wheels to the time and confirms it. */
    private static void pickDate(long millis) {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.datePicker) != null);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        DatePickerView picker = ShadowDialog.getLatestDialog().findViewById(R.id.datePicker);
        picker.setSelectedDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH) + 1, time.get(Calendar.DATE),
                time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        tapInDialog(R.id.tv_confirm);
    }

    @Test
    public void oneTimePasswordIsRevealed() {
        fixture = new AccessFixture(64);
        seedPwd("1", 3, "9876543210", "访客");
        PwdListActivity list = openList(1);
        RecyclerView recycler = list.findViewById(R.id.rv_pwd);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        // The expiring row shows whatever valid_time_end the server holds for slot 3, as HH:mm
        // followed by 到期.
        String end = DateUtils2.formatDateWithPattern(pwd("3").getLongValue("valid_time_end"), "HH:mm");
        assertEquals(end + "到期", ((TextView) recycler.findViewById(R.id.pwd_expiring_time_tv)).getText().toString());
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_pwd_expiring).performClick();
        PwdDetailsOneTimeActivity details = follow(list, PwdDetailsOneTimeActivity.class);
        // Tapping show reveals the ten digits grouped 4-3-3; the await allows for the text being
        // set later.
        tap(details.findViewById(R.id.tv_show_hide));
        TextView number = details.findViewById(R.id.tv_pwd_nubmer);
        await(() -> "9876-543-210".equals(number.getText().toString()));
    }

    @Test
    public void timedPasswordIsRenamed() {
        fixture = new AccessFixture(64);
        long now = System.currentTimeMillis();
        // A type-4 password in slot 5, valid from now for 3,600,000 ms (one hour). Its row opens
        // the validity details screen.
        server().addPassword(fixture.lockId, null, 5, "55667788", 4, now, now + 3600000).put("name", "保洁");
        PwdListActivity list = openList(1);
        RecyclerView recycler = list.findViewById(R.id.rv_pwd);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_pwd_period).performClick();
        PwdDetailsValidityActivity details = follow(list, PwdDetailsValidityActivity.class);
        tap(details.findViewById(R.id.fl_edit_name));
        PwdEditNameActivity edit = follow(details, PwdEditNameActivity.class);
        ((EditText) edit.findViewById(R.id.et_pwd_title)).setText("钟点工");
        tap(edit.findViewById(R.id.tv_save));
        // The rename is checked on the server row, polled until the new name arrives.
        await(() -> "钟点工".equals(pwd("5").getString("name")));
    }

    @Test
    public void commonPasswordIsRenamed() {
        fixture = new AccessFixture(22);
        seedPwd("3", 4, "135246", "旧名");
        // The details screen is opened directly with the intent the member page builds, skipping
        // the list.
        PwdDetailsCommonActivity details = open(PwdDetailsCommonActivity.class, details(4, "旧名"));
        tap(details.findViewById(R.id.pwd_name_layout));
        PwdEditNameActivity edit = follow(details, PwdEditNameActivity.class);
        ((EditText) edit.findViewById(R.id.et_pwd_title)).setText("新名");
        tap(edit.findViewById(R.id.tv_save));
        await(() -> "新名".equals(pwd("4").getString("name")));
    }

    @Test
    public void commonPasswordIsDeletedFromTheLockAndTheServer() {
        fixture = new AccessFixture(22);
        seedPwd("3", 6, "112233", "要删的");
        fixture.device.passwords.put(6, "112233");
        PwdDetailsCommonActivity details = open(PwdDetailsCommonActivity.class, details(6, "要删的"));
        // Deleting should remove the server row and clear the simulated lock; the test waits for
        // pwd("6") to become null.
        tap(details.findViewById(R.id.delete_pwd_tv));
        tapInDialog(R.id.btnOK);
        await(() -> pwd("6") == null);
        assertTrue(fixture.device.passwords.isEmpty());
    }

    @Test
    public void passwordTheLockKeepsStaysOnTheServer() {
        fixture = new AccessFixture(22);
        seedPwd("3", 7, "445566", "不删");
        fixture.device.passwords.put(7, "445566");
        // With a key stored for this lock in the server state, the lock is expected to keep slot
        // 7. The app shows the delete-failed toast, and both the lock's and the server's copies
        // remain.
        server().lockKeys.put(fixture.lockId, new byte[16]);
        PwdDetailsCommonActivity details = open(PwdDetailsCommonActivity.class, details(7, "不删"));
        tap(details.findViewById(R.id.delete_pwd_tv));
        tapInDialog(R.id.btnOK);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("删除密码失败", ShadowToast.getTextOfLatestToast());
        assertEquals("445566", fixture.device.passwords.get(7));
        assertNotNull(pwd("7"));
    }

    /** The details of a member's common password, as the member edit screen opens them. */
    private static Intent details(int pwdNo, String name) {
        // The details screen reads pwd_no and pwd_name from this Bundle, passed under the extra
        // pwdData.
        Bundle data = new Bundle();
        data.putInt("pwd_no", pwdNo);
        data.putString("pwd_name", name);
        return new Intent(RuntimeEnvironment.getApplication(), PwdDetailsCommonActivity.class).putExtra("pwdData", data);
    }
}
