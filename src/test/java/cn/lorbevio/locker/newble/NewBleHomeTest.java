package cn.lorbevio.locker.newble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.newble.locker.member.NewBleExpiredUserListActivity;
import cn.lorbevio.locker.first.F1Fixture;
import cn.lorbevio.locker.locker.setting.DeleteLockerActivity;
import cn.lorbevio.locker.locker.setting.LockerDeleteAllActivity;
import cn.lorbevio.locker.locker.setting.LockerSetPasswordActivity;
import cn.lorbevio.locker.locker.setting.SyncTimeActivity;
import cn.lorbevio.locker.newble.locker.member.F0AddDoorCardActivity;
import cn.lorbevio.locker.newble.locker.password.NewBlePeriodPwdActivity;
import cn.lorbevio.locker.newble.locker.password.OnePwdDetailActivity;
import cn.lorbevio.locker.newble.locker.password.PeriodPwdDetailActivity;
import cn.lorbevio.locker.newble.locker.password.SendPwdActivity;
import cn.lorbevio.locker.newble.locker.setting.LockerRemoveActivity;
import cn.lorbevio.locker.newble.locker.setting.LockerRemoveHintActivity;
import cn.lorbevio.locker.newble.locker.setting.LockerSetRoomNoActivity;
import cn.lorbevio.locker.widget.CommonItemView;
import cn.lorbevio.locker.setting.GestureVerifier;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.stub.device.SimulatedLock;
import cn.lorbevio.stub.server.ServerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The newble home shows the lock and opens its screens; members are listed by their
 * authorisation window; the settings save the room number; the custom password and deleting all
 * passwords from its custom-password row and settings tab.
 */
@RunWith(RobolectricTestRunner.class)
public class NewBleHomeTest {

    /** The homes bind the BLE service when they resume. */
    @Before
    public void bindBleService() {
        // Runs before each test so the home finds the service already bound when setup() resumes
        // it.
        G1Start.bindBleService();
    }

    /**
     * Set only by newBleLock. Tests that use ownerKey alone leave it null, which is why detachLock
     * checks for null.
     */
    private SimulatedLock lock;

    @After
    public void detachLock() {
        if (lock != null) {
            // Detaching takes the simulated lock out of range, so the next test cannot connect to
            // a lock left over from this one.
            lock.detach();
        }
    }

    private static Key ownerKey(int power, String... members) throws Exception {
        return ownerKey("10.1." + (System.nanoTime() % 200) + ".2", 1, power, members);
    }

    private static Key ownerKey(String lockNo, int type, int power, String... members) throws Exception {
        String phone = G1Start.newUser();
        String lockId = G1Start.addValidKey(phone, lockNo, type).getString("lock_id");
        // The battery figure the home shows comes from this server field;
        // homeShowsThePowerAndOpensThePeriodPasswords sets 37 and waits for "37%".
        G1Start.SERVER.state().locks.get(lockId).put("power", power);
        long now = System.currentTimeMillis();
        // the first member's window is open, the others' closed yesterday
        for (int i = 0; i < members.length; i++) {
            // Example with now = N: member 0 gets end N+1d and start N-1d, so the window holds N.
            // Every later member gets end N-1d and start N-3d, so the window closed a day ago.
            long end = i == 0 ? now + 86400000L : now - 86400000L;
            G1Start.SERVER.state().addMember(lockId, G1Start.userId(members[i]), false, end - 2 * 86400000L, end);
        }
        // The user signs in before the refresh, so that refreshKeys loads the keys of this new
        // owner.
        G1Start.logIn(phone);
        KeyManager.getInstance().refreshKeys();
        // The refresh finishes asynchronously, so the key is looked up only after it shows up
        // under its lock id.
        G1Start.waitFor(() -> KeyManager.getInstance().getKey(lockId) != null);
        return KeyManager.getInstance().getKey(lockId);
    }

    /**
     * The key id goes inside a Bundle stored under "extra" instead of as a top-level extra.
     * PARAM_NORMAL_MODE is true.
     */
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
        // The battery text is filled in after the lock loads, so the test polls for it instead of
        // asserting at once.
        G1Start.waitFor(() -> battery.getText().toString().endsWith("37%"));
        home.findViewById(R.id.locker_period_pwd).performClick();
        NewBlePeriodPwdActivity periodPwd = G1Start.open(NewBlePeriodPwdActivity.class);
        // The period-password screen must receive the same key id in its "extra" bundle.
        assertEquals(key.getKeyId(), periodPwd.getIntent().getBundleExtra("extra").getString("PARAM_KEY_ID"));
    }

    @Test
    public void settingsTabSavesTheRoomNumber() throws Exception {
        Key key = ownerKey(80);
        MainActivity home = openHome(key);
        home.findViewById(R.id.locker_setting).performClick();
        // The settings tab is created on click, so its row exists only after the fragment is
        // attached.
        G1Start.waitFor(() -> home.findViewById(R.id.nfragment_locker_setting_house_no) != null);
        home.findViewById(R.id.nfragment_locker_setting_house_no).performClick();
        LockerSetRoomNoActivity roomNo = G1Start.open(LockerSetRoomNoActivity.class);
        ((EditText) roomNo.findViewById(R.id.lock_comment)).setText("1203");
        roomNo.findViewById(R.id.save).performClick();
        // Passes only once the client's KeyManager holds the new room code. The next line then
        // checks that the server stored it as well.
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
        // Only the member whose window is open is listed, so the count must settle at exactly 1.
        G1Start.waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 1);
        assertEquals(valid, ((cn.lorbevio.locker.newble.manager.AuthMemberBean) users.getAdapter().getItem(0)).getMobile());
        home.findViewById(R.id.nbf_outdata_user).performClick();
        NewBleExpiredUserListActivity expiredList = G1Start.open(NewBleExpiredUserListActivity.class);
        // The expired list is a PullToRefreshListView, and its adapter sits on the inner ListView
        // that getRefreshableView returns.
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) expiredList.findViewById(R.id.nbf_out_date_list)).getRefreshableView();
        G1Start.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 1);
        boolean found = false;
        // Items that are not AuthMemberBean are skipped. Every bean that is listed must be the
        // expired user, and found makes sure at least one was.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof cn.lorbevio.locker.newble.manager.AuthMemberBean) {
                assertEquals(expired, ((cn.lorbevio.locker.newble.manager.AuthMemberBean) item).getMobile());
                found = true;
            }
        }
        assertEquals(true, found);
    }

    @Test
    public void oneTimePasswordGoesOutBySms() throws Exception {
        Key key = ownerKey(80);
        MainActivity home = openHome(key);
        home.findViewById(R.id.locker_member_manager).performClick();
        G1Start.waitFor(() -> home.findViewById(R.id.lmf_pwd_layout) != null);
        home.findViewById(R.id.lmf_pwd_layout).performClick();
        G1Start.waitFor(() -> home.findViewById(R.id.npf_send_pwd) != null);
        home.findViewById(R.id.npf_send_pwd).performClick();
        SendPwdActivity send = G1Start.open(SendPwdActivity.class);
        ((EditText) send.findViewById(R.id.phone)).setText("13912345678");
        ((EditText) send.findViewById(R.id.locker_comment)).setText("Cleaner");
        send.findViewById(R.id.submit).performClick();
        // The screen finishes after the server accepts the password, so the server's list can be
        // read from then on.
        G1Start.waitFor(() -> send.isFinishing());
        JSONObject pwd = null;
        // Keeps the last password of this lock. If there is none, pwd stays null and the read
        // below throws.
        for (JSONObject one : G1Start.SERVER.state().pwds) {
            if (key.getLockerId().equals(one.getString("lock_id"))) {
                pwd = one;
            }
        }
        String text = pwd.getString("pwd_text");
        // After submitting, the screen starts an SMS intent addressed to the phone number that was
        // typed.
        Intent sms = shadowOf(send).getNextStartedActivity();
        assertEquals("smsto:13912345678", sms.getDataString());
        // The body shows the password split 4-3-rest. A ten-digit 1234567890 becomes 1234-567-890.
        // The text needs at least seven characters for these substrings to work.
        assertTrue(sms.getStringExtra("sms_body").contains(text.substring(0, 4) + "-" + text.substring(4, 7) + "-" + text.substring(7)));
        // The list, opened again, opens its detail with the day left
        openHome(key).findViewById(R.id.locker_period_pwd).performClick();
        ListView ones = G1Start.open(NewBlePeriodPwdActivity.class).findViewById(R.id.npf_one_listview);
        // The one-time list must hold just the password sent above before its first row is
        // clicked.
        G1Start.waitFor(() -> ones.getAdapter().getCount() == 1);
        ones.performItemClick(null, 0, 0);
        OnePwdDetailActivity detail = G1Start.open(OnePwdDetailActivity.class);
        // Checks the validity row of the detail, which reads the remaining time of a password
        // created moments before.
        assertEquals("23小时59分钟", ((cn.lorbevio.locker.widget.CommonItemView) detail.findViewById(R.id.nau_valid)).getmCenterTextView().getText().toString());
    }

    /** The passwords tab of the home, once its list of that id holds count rows. */
    private static ListView passwordList(MainActivity home, int list, int count) throws Exception {
        home.findViewById(R.id.locker_member_manager).performClick();
        G1Start.waitFor(() -> home.findViewById(R.id.lmf_pwd_layout) != null);
        home.findViewById(R.id.lmf_pwd_layout).performClick();
        // Waits both for the list view to exist and for its row count, because the tab fills the
        // list after it loads from the server.
        G1Start.waitFor(() -> home.findViewById(list) != null && ((ListView) home.findViewById(list)).getCount() == count);
        return home.findViewById(list);
    }

    @Test
    public void oneTimePasswordIsRenamedInItsList() throws Exception {
        Key key = ownerKey(80);
        long now = System.currentTimeMillis();
        // The password is valid from now for one day.
        JSONObject pwd = G1Start.SERVER.state().addPassword(key.getLockerId(), null, 1, "1234567890", 1, now, now + 86400000L);
        pwd.put("pwd_user_name", "Cleaner");
        passwordList(openHome(key), R.id.npf_one_listview, 1).performItemClick(null, 0, 0);
        OnePwdDetailActivity detail = G1Start.open(OnePwdDetailActivity.class);
        ((CommonItemView) detail.findViewById(R.id.nau_remark)).getmCenterEdit().setText("Nanny");
        detail.findViewById(R.id.nau_add_button).performClick();
        // The rename reaches the server record, and the test polls on its "name" field.
        G1Start.waitFor(() -> "Nanny".equals(pwd.getString("name")));
        ListView ones = passwordList(openHome(key), R.id.npf_one_listview, 1);
        // getView inflates the first row, so the name can be read the way the list would show it.
        assertEquals("Nanny", ((TextView) ones.getAdapter().getView(0, null, ones).findViewById(R.id.pwd_name)).getText().toString());
    }

    @Test
    public void periodPasswordDetailsAreSaved() throws Exception {
        Key key = ownerKey(80);
        long now = System.currentTimeMillis();
        // type 4: a period password as ValidPwdFragment makes it while the gateway is offline
        JSONObject pwd = G1Start.SERVER.state().addPassword(key.getLockerId(), null, 1, "24681357", 4, now, now + 86400000L);
        // fluentPut returns the object, so created_by, the current account's user id, is set in
        // the same chain.
        pwd.fluentPut("pwd_user_name", "Guest").put("created_by", cn.lorbevio.locker.account.AccountManager.getUserId());
        passwordList(openHome(key), R.id.npf_period_list, 1).performItemClick(null, 0, 0);
        PeriodPwdDetailActivity detail = G1Start.open(PeriodPwdDetailActivity.class);
        ((CommonItemView) detail.findViewById(R.id.nau_remark)).getmCenterEdit().setText("Tenant");
        detail.findViewById(R.id.nau_add_button).performClick();
        G1Start.waitFor(() -> "Tenant".equals(pwd.getString("pwd_user_name")));
        // Saving the details edits the existing record, so the lock still has exactly one
        // password.
        assertEquals(1, ServerState.where(G1Start.SERVER.state().pwds, "lock_id", key.getLockerId()).size());
    }

    @Test
    public void periodPasswordIsDeletedFromItsMenu() throws Exception {
        Key key = ownerKey(80);
        long now = System.currentTimeMillis();
        JSONObject pwd = G1Start.SERVER.state().addPassword(key.getLockerId(), null, 1, "24681357", 4, now, now + 86400000L);
        passwordList(openHome(key), R.id.npf_period_list, 1).performItemClick(null, 0, 0);
        PeriodPwdDetailActivity detail = G1Start.open(PeriodPwdDetailActivity.class);
        // The delete action is an options menu item, and it asks for confirmation in a dialog.
        shadowOf(detail).clickMenuItem(R.id.menu_user_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // pwd/disable.do marks it for the lock to delete
        G1Start.waitFor(() -> "10".equals(pwd.getString("status")));
    }

    @Test
    public void lockIsHandedOnByItsWorkOrder() throws Exception {
        Key key = ownerKey(80);
        String receiver = G1Start.newUser();
        JSONObject work = new JSONObject();
        // The suffix is nanoTime modulo 1000, so repeated runs add work orders with different
        // numbers.
        work.put("send_no", "2026121700" + (System.nanoTime() % 1000));
        work.put("transfer_user_mobile", receiver);
        work.put("house_code", "H-7");
        G1Start.SERVER.state().works.add(work);
        MainActivity home = openHome(key);
        // Removing the lock goes through a hint screen before the form.
        shadowOf(home).clickMenuItem(R.id.menu_gateway_remove);
        LockerRemoveHintActivity hint = G1Start.open(LockerRemoveHintActivity.class);
        hint.findViewById(R.id.confirm).performClick();
        LockerRemoveActivity remove = G1Start.open(LockerRemoveActivity.class);
        ((cn.lorbevio.locker.widget.CommonItemView) remove.findViewById(R.id.gr_send_no)).getmCenterEdit().setText(work.getString("send_no"));
        EditText mobile = ((cn.lorbevio.locker.widget.CommonItemView) remove.findViewById(R.id.gr_mobile)).getmCenterEdit();
        // Typing the work-order number makes the form look up the order and fill in the receiver's
        // mobile. The test waits for that before it submits.
        G1Start.waitFor(() -> receiver.equals(mobile.getText().toString()));
        remove.findViewById(R.id.gr_remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        String receiverId = G1Start.userId(receiver);
        // The lock's owner becomes the receiver, and the house code comes from the work order.
        G1Start.waitFor(() -> receiverId.equals(G1Start.SERVER.state().locks.get(key.getLockerId()).getString("owner_id")));
        assertEquals("H-7", G1Start.SERVER.state().locks.get(key.getLockerId()).getString("house_code"));
        String done = remove.getString(R.string.locker_remove_success);
        // Waits for the success dialog to show the locker_remove_success text before dismissing
        // it.
        G1Start.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_content) != null
                && done.equals(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_content)).getText().toString()));
        ShadowDialog.getLatestDialog().dismiss();
        G1Start.waitFor(() -> remove.isFinishing());
        // Robolectric does not pass results back through the chain, so each result code is handed
        // up: remove to hint, then hint to home. The home is expected to finish.
        shadowOf(hint).receiveResult(new Intent(hint, LockerRemoveActivity.class), shadowOf(remove).getResultCode(), null);
        shadowOf(home).receiveResult(new Intent(home, LockerRemoveHintActivity.class), shadowOf(hint).getResultCode(), null);
        assertTrue(home.isFinishing());
    }

    @Test
    public void lockHandedOnAfterAnUnknownWorkOrderKeepsItsRegion() throws Exception {
        Key key = ownerKey(80);
        String receiver = G1Start.newUser();
        JSONObject work = new JSONObject();
        // The suffix is 10 plus nanoTime modulo 90, giving two digits, so the number is ten digits
        // long.
        work.put("send_no", "20261218" + (10 + System.nanoTime() % 90));
        work.put("transfer_user_mobile", receiver);
        work.put("region_code", "440305");
        G1Start.SERVER.state().works.add(work);
        MainActivity home = openHome(key);
        shadowOf(home).clickMenuItem(R.id.menu_gateway_remove);
        G1Start.open(LockerRemoveHintActivity.class).findViewById(R.id.confirm).performClick();
        LockerRemoveActivity remove = G1Start.open(LockerRemoveActivity.class);
        EditText sendNo = ((cn.lorbevio.locker.widget.CommonItemView) remove.findViewById(R.id.gr_send_no)).getmCenterEdit();
        EditText mobile = ((cn.lorbevio.locker.widget.CommonItemView) remove.findViewById(R.id.gr_mobile)).getmCenterEdit();
        sendNo.setText(work.getString("send_no"));
        G1Start.waitFor(() -> receiver.equals(mobile.getText().toString()));
        // one more digit: no such work order, so the form is cleared
        sendNo.append("9");
        // Once no order matches, the mobile field is emptied, so the receiver and its confirmation
        // are typed by hand.
        G1Start.waitFor(() -> mobile.getText().length() == 0);
        mobile.setText(receiver);
        ((cn.lorbevio.locker.widget.CommonItemView) remove.findViewById(R.id.gr_mobile_confirm)).getmCenterEdit().setText(receiver);
        remove.findViewById(R.id.gr_remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        String receiverId = G1Start.userId(receiver);
        G1Start.waitFor(() -> receiverId.equals(G1Start.SERVER.state().locks.get(key.getLockerId()).getString("owner_id")));
        // The region_code of the unmatched work order does not reach the lock.
        assertEquals("", G1Start.SERVER.state().locks.get(key.getLockerId()).getString("region_code"));
    }

    /** An owner's key of a type 0x40 lock that a bound simulated lock with its own MAC answers for. */
    private Key newBleLock(String mac) throws Exception {
        // The last character of the MAC ends the lock number. AA:BB:CC:00:64:09 gives 10.64.N.9,
        // so each test that passes a different MAC gets a different lock.
        String lockNo = "10.64." + (System.nanoTime() % 200) + "." + mac.substring(mac.length() - 1);
        Key key = ownerKey(lockNo, 0x40, 80);
        lock = new SimulatedLock(lockNo, mac, 0x40);
        // Marked as bound, so the app treats it as an already paired lock and does not run
        // first-time binding.
        lock.bound = true;
        // The server stores a copy of the lock's key, so both sides share the same secret while
        // the server's entry stays separate from the lock's array.
        G1Start.SERVER.state().lockKeys.put(key.getLockerId(), lock.key.clone());
        lock.attach();
        return key;
    }

    /** The lock's clock from the settings tab, in the G1 runs' sandbox, where the server's clock is the real one. */
    @Test
    @Config(instrumentedPackages = G1Start.SANDBOX)
    public void settingsTabSetsTheLockClock() throws Exception {
        Key key = newBleLock("AA:BB:CC:00:64:09");
        // The lock's clock runs an hour ahead. The test passes once syncing brings it within five
        // seconds.
        lock.clockOffsetMillis = 3600000L;
        MainActivity home = openHome(key);
        home.findViewById(R.id.locker_setting).performClick();
        G1Start.waitFor(() -> home.findViewById(R.id.nfragment_locker_setting_sync_time) != null);
        home.findViewById(R.id.nfragment_locker_setting_sync_time).performClick();
        SyncTimeActivity sync = G1Start.open(SyncTimeActivity.class);
        // The sync button becomes clickable only once the screen is ready, so clicking earlier
        // would do nothing.
        G1Start.waitFor(() -> sync.findViewById(R.id.start_sync).isClickable());
        sync.findViewById(R.id.start_sync).performClick();
        F1Fixture.waitForLock(() -> Math.abs(lock.clockOffsetMillis) < 5000);
    }

    @Test
    public void doorCardIsAddedByItsNumber() throws Exception {
        Key key = newBleLock("AA:BB:CC:00:64:06");
        MainActivity home = openHome(key);
        home.findViewById(R.id.locker_custom_pwd).performClick();
        LockerSetPasswordActivity custom = G1Start.open(LockerSetPasswordActivity.class);
        custom.findViewById(R.id.cat_gateway_list).performClick();
        G1Start.waitFor(() -> custom.findViewById(R.id.img_add_card) != null);
        custom.findViewById(R.id.img_add_card).performClick();
        F0AddDoorCardActivity add = G1Start.open(F0AddDoorCardActivity.class);
        ((EditText) add.findViewById(R.id.et_card_no)).setText("12345678");
        ((EditText) add.findViewById(R.id.et_card_name)).setText("Blue");
        add.findViewById(R.id.btn_submit).performClick();
        // The card number reaches the lock as the integer 12345678. The server keeps it as the
        // string key of a device record whose remark_name must be the name that was typed.
        G1Start.waitFor(() -> lock.cards.containsValue(12345678));
        G1Start.waitFor(() -> {
            for (JSONObject device : G1Start.SERVER.state().devices) {
                if (key.getLockerId().equals(device.getString("lock_id")) && "12345678".equals(device.getString("key"))) {
                    return "Blue".equals(device.getString("remark_name"));
                }
            }
            return false;
        });
    }

    @Test
    public void customPasswordIsSetOnTheLockAndShown() throws Exception {
        Key key = newBleLock("AA:BB:CC:00:64:07");
        MainActivity home = openHome(key);
        home.findViewById(R.id.locker_custom_pwd).performClick();
        LockerSetPasswordActivity custom = G1Start.open(LockerSetPasswordActivity.class);
        ((EditText) custom.findViewById(R.id.new_passwd)).setText("246813");
        ((EditText) custom.findViewById(R.id.confirm_new_passwd)).setText("246813");
        custom.findViewById(R.id.confirm).performClick();
        // The success dialog appears only after the lock answers. The password must then be among
        // the lock's passwords.
        F1Fixture.waitForLock(() -> custom.getString(R.string.set_customize_password_succ).equals(F1Fixture.dialogText()));
        assertTrue(lock.passwords.containsValue("246813"));
        // the server keeps the password now set, and the screen shows it from there
        custom.findViewById(R.id.toggle_password).performClick();
        TextView shown = custom.findViewById(R.id.old_password);
        G1Start.waitFor(() -> "246813".equals(shown.getText().toString()));
    }

    @Test
    public void settingsTabDeletesAllPasswordsByReKeyingTheLock() throws Exception {
        Key key = newBleLock("AA:BB:CC:00:64:08");
        // Keeps a copy, so the key from before the re-keying can be compared after it.
        byte[] oldKey = lock.key.clone();
        MainActivity home = openHome(key);
        home.findViewById(R.id.locker_setting).performClick();
        G1Start.waitFor(() -> home.findViewById(R.id.nfragment_locker_setting_delete_all) != null);
        home.findViewById(R.id.nfragment_locker_setting_delete_all).performClick();
        LockerDeleteAllActivity deleteAll = G1Start.open(LockerDeleteAllActivity.class);
        deleteAll.findViewById(R.id.start_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        F1Fixture.waitForLock(() -> deleteAll.getString(R.string.reset_secret_succ).equals(F1Fixture.dialogText()));
        // Deleting all passwords replaces the lock's key. The server's Base64 copy, decoded
        // without line wrapping, must match the new key byte for byte.
        assertFalse(java.util.Arrays.equals(oldKey, lock.key));
        assertArrayEquals(lock.key, android.util.Base64.decode(G1Start.SERVER.state().lockKeyBase64(key.getLockerId()), android.util.Base64.NO_WRAP));
    }

    /** From the settings tab: with a gesture set, the long press deletes the lock on the server only, no lock in reach. */
    @Test
    public void longPressDeletesTheLockOnTheServerAfterTheGesture() throws Exception {
        Key key = ownerKey(80);
        // A gesture is saved and enabled, so confirming the delete starts the gesture screen for a
        // result.
        GestureVerifier.saveGesture("01258");
        GestureVerifier.setEnabled(true);
        MainActivity home = openHome(key);
        home.findViewById(R.id.locker_setting).performClick();
        G1Start.waitFor(() -> home.findViewById(R.id.nfragment_locker_setting_delete_locker) != null);
        home.findViewById(R.id.nfragment_locker_setting_delete_locker).performClick();
        DeleteLockerActivity delete = G1Start.open(DeleteLockerActivity.class);
        // The delete is started by a long press. The confirmation dialog follows.
        delete.findViewById(R.id.start_delete).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // what the gesture screen answers once the right gesture is drawn
        Intent gesture = shadowOf(delete).getNextStartedActivityForResult().intent;
        // Sends back the request's own intent, so the result is matched to the pending gesture
        // request with the verify flag set to true.
        shadowOf(delete).receiveResult(gesture, 260, new Intent().putExtra("GestureActivity.REQUEST_VERIFY_STATE", true));
        // No lock is in reach, so success shows only as the lock's entry being removed from the
        // server state.
        G1Start.waitFor(() -> !G1Start.SERVER.state().locks.containsKey(key.getLockerId()));
    }
}
