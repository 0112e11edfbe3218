/*
 * Drives the F1s screens of a type-21 lock through Robolectric against the stub server and, where
 * BLE is involved, a simulated lock. openHome creates an owner, a lock key and optionally a member
 * on the server, logs the owner in and waits for KeyManager to hold the key before starting
 * F1sMainActivity. boundLock attaches a simulated lock that starts with the server's key. Each
 * test taps through the screens and waits until the server state, the simulated lock or the views
 * show the outcome. lockId, lockNo and lock are per-test fields, and detachLock takes the lock off
 * after each test.
 */
package cn.lorbevio.locker.f1s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.f1s.doorcard.F1sAddDoorCardActivity;
import cn.lorbevio.locker.f1s.doorcard.F1sDoorCardListActivity;
import cn.lorbevio.locker.f1s.fingerprint.F1sAddFingerActivity;
import cn.lorbevio.locker.f1s.fingerprint.F1sAddFingerSuccessActivity;
import cn.lorbevio.locker.f1s.fingerprint.F1sFingerDetailActivity;
import cn.lorbevio.locker.f1s.homepage.F1sMainActivity;
import cn.lorbevio.locker.f1s.member.F1sMemberListActivity;
import cn.lorbevio.locker.f1s.password.F1sAddPwdActivity;
import cn.lorbevio.locker.f1s.password.F1sPwdListActivity;
import cn.lorbevio.locker.f1s.setting.F1sAboutLockActivity;
import cn.lorbevio.locker.f1s.setting.F1sInstallWiFiActivity;
import cn.lorbevio.locker.f1s.setting.F1sLockVoiceSettingActivity;
import cn.lorbevio.locker.f1s.setting.F1sSettingActivity;
import cn.lorbevio.locker.first.wifi.WiFiInfo;
import cn.lorbevio.locker.first.wifi.WifilLeadPageActivity;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.newble.manager.AuthMemberBean;
import cn.lorbevio.stub.device.LockFrame;
import cn.lorbevio.stub.device.SimulatedLock;
import cn.lorbevio.stub.server.ServerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The F1s home and its card limit: the home lists the lock's
 * members and passwords; a full lock takes no card; a finger is enrolled step by step; the lock is
 * renamed; a finger is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class F1sHomeTest {

    /** The homes bind the BLE service when they resume. */
    @Before
    public void bindBleService() {
        G1Start.bindBleService();
    }

    /**
     * Set by openHome; tests that start screens directly pass it as PARAM_KEY_ID.
     */
    private String lockId;
    /**
     * Set by openHome and given to the simulated lock, so the lock answers for the same number the
     * server knows.
     */
    private String lockNo;
    /**
     * Stays null unless a test attaches a simulated lock.
     */
    private SimulatedLock lock;

    @After
    public void detachLock() {
        // Tests that never touch BLE leave lock null, so there is nothing to detach.
        if (lock != null) {
            lock.detach();
        }
    }

    /** The simulated type-21 lock at that address, bound with the key the server holds for it. */
    private SimulatedLock boundLock(String mac) {
        lock = new SimulatedLock(lockNo, mac, 21);
        lock.bound = true;
        // The server gets a clone of the lock's key, so both start equal but a later change to
        // lock.key, as in the refused-password test, reaches only the lock.
        G1Start.SERVER.state().lockKeys.put(lockId, lock.key.clone());
        return lock.attach();
    }

    private F1sMainActivity openHome(String memberPhone) throws Exception {
        String phone = G1Start.newUser();
        long now = System.currentTimeMillis();
        lockNo = "10.21." + (System.nanoTime() % 200) + ".3";
        lockId = G1Start.addValidKey(phone, lockNo, 21).getString("lock_id");
        if (memberPhone != null) {
            // The member's access runs from one minute ago to 86400000 ms (24 hours) ahead, so it
            // is valid when the member list loads.
            G1Start.SERVER.state().addMember(lockId, G1Start.userId(memberPhone), false, now - 60000L, now + 86400000L);
        }
        G1Start.logIn(phone);
        KeyManager.getInstance().refreshKeys();
        // The home looks up the key through KeyManager, so the screen is built only after the
        // refresh has brought the key in.
        G1Start.waitFor(() -> KeyManager.getInstance().getKey(lockId) != null);
        Key key = KeyManager.getInstance().getKey(lockId);
        Bundle extra = new Bundle();
        extra.putString("PARAM_KEY_ID", key.getKeyId());
        extra.putBoolean("PARAM_NORMAL_MODE", true);
        // The home reads its arguments from a Bundle under the intent extra "extra"; setup() takes
        // it through create, start and resume.
        return Robolectric.buildActivity(F1sMainActivity.class, new Intent().putExtra("extra", extra)).setup().get();
    }

    @Test
    public void homeOpensTheMembers() throws Exception {
        String member = G1Start.newUser();
        F1sMainActivity home = openHome(member);
        home.findViewById(R.id.f1s_home_member).performClick();
        F1sMemberListActivity members = G1Start.open(F1sMemberListActivity.class);
        ListView users = members.findViewById(R.id.lvs_user_list);
        // Exactly one row is expected: the member added in openHome, with the owner not listed.
        G1Start.waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 1);
        assertEquals(member, ((AuthMemberBean) users.getAdapter().getItem(0)).getMobile());
    }

    @Test
    public void aLockWithTenCardsTakesNoMore() throws Exception {
        F1sMainActivity home = openHome(null);
        for (int i = 0; i < 10; i++) {
            // Ten cards with keys "1000" to "1009" in slots 10 to 19 go on the server after the
            // home is open.
            G1Start.SERVER.state().addDevice(lockId, "card", String.valueOf(1000 + i), 10 + i, "card " + i, null);
        }
        home.findViewById(R.id.f1s_home_door_card).performClick();
        F1sDoorCardListActivity cards = G1Start.open(F1sDoorCardListActivity.class);
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) cards.findViewById(R.id.lv_f1s_card_list)).getRefreshableView();
        // Waits until all ten have loaded, so the add tap meets a full list.
        G1Start.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 10);
        cards.findViewById(R.id.ll_f1s_list_add_card).performClick();
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Intent started;
        // Drains every activity started so far and fails if any of them is the add-card screen.
        while ((started = G1Start.nextStarted()) != null) {
            assertTrue(!F1sAddDoorCardActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void fingerIsEnrolledStepByStep() throws Exception {
        openHome(null);
        boundLock("AA:BB:CC:00:21:03");
        Bundle extra = new Bundle();
        extra.putString("PARAM_KEY_ID", lockId);
        extra.putInt("FINGER_COUNT", 0);
        // No tap follows setup, so the enrolment with the simulated lock must run by itself and
        // start the success screen.
        Robolectric.buildActivity(F1sAddFingerActivity.class, new Intent().putExtra("extra", extra)).setup();
        G1Start.open(F1sAddFingerSuccessActivity.class);
        assertEquals(1, lock.fingers.size());
        boolean stored = false;
        for (com.alibaba.fastjson.JSONObject device : G1Start.SERVER.state().devices) {
            // Any finger row for this lock counts, and |= keeps the flag once it is set.
            stored |= lockId.equals(device.getString("lock_id")) && "finger".equals(device.getString("kind"));
        }
        assertTrue(stored);
    }

    @Test
    public void fingerIsDeletedFromTheLockAndTheServer() throws Exception {
        openHome(null);
        boundLock("AA:BB:CC:00:21:06");
        // Slot 7 is both on the lock and in the server's finger row, so the delete has to reach
        // the same slot on both sides.
        lock.fingers.add(7);
        String fingerId = G1Start.SERVER.state().addDevice(lockId, "finger", null, 7, "Thumb", null).getString("id");
        Bundle extra = new Bundle();
        extra.putString("PARAM_KEY_ID", lockId);
        extra.putString("FINGER_ID", fingerId);
        F1sFingerDetailActivity detail = Robolectric.buildActivity(F1sFingerDetailActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        detail.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Waits for both effects at once: the lock holds no finger and the server row with that id
        // is gone.
        G1Start.waitFor(() -> lock.fingers.isEmpty() && ServerState.first(G1Start.SERVER.state().devices, "id", fingerId) == null);
        // Deleting a finger must not open the lock.
        assertEquals(0, lock.unlockCount);
    }

    @Test
    public void homeListsThePasswords() throws Exception {
        F1sMainActivity home = openHome(null);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) {
            // Five type-3 passwords, "864200" to "864204", in slots 20 to 24, with zero start and
            // end times.
            G1Start.SERVER.state().addPassword(lockId, null, 20 + i, "86420" + i, 3, 0, 0);
        }
        // One type-1 password in slot 40, valid for 3600000 ms (one hour) from now.
        G1Start.SERVER.state().addPassword(lockId, null, 40, "97531024", 1, now, now + 3600000L);
        home.findViewById(R.id.f1s_home_pwd).performClick();
        F1sPwdListActivity passwords = G1Start.open(F1sPwdListActivity.class);
        ListView custom = passwords.findViewById(R.id.lvs_customized_pwd_list);
        ListView temp = passwords.findViewById(R.id.lvs_temp_pwd_list);
        // Three rows show in the custom list although five type-3 passwords were stored; the
        // temporary list shows the single type-1 one.
        G1Start.waitFor(() -> custom.getAdapter().getCount() == 3 && temp.getAdapter().getCount() == 1);
        // With more stored than shown, the more-passwords view is visible.
        assertEquals(android.view.View.VISIBLE, passwords.findViewById(R.id.tv_more_customized).getVisibility());
    }

    @Test
    public void lockIsRenamed() throws Exception {
        openHome(null);
        Bundle extra = new Bundle();
        extra.putString("PARAM_KEY_ID", lockId);
        F1sAboutLockActivity about = Robolectric.buildActivity(F1sAboutLockActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        about.findViewById(R.id.rl_lock_name).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.et_name)).setText("Back door");
        dialog.findViewById(R.id.btn_confirm).performClick();
        // Only the server's remark_name is checked for the new name.
        G1Start.waitFor(() -> "Back door".equals(G1Start.SERVER.state().locks.get(lockId).getString("remark_name")));
    }

    @Test
    public void memberQuitsTheLockFromItsSettings() throws Exception {
        String member = G1Start.newUser();
        openHome(member);
        // openHome left the owner logged in, so the member logs in now and needs its own key
        // refresh before its home can open.
        G1Start.logIn(member);
        KeyManager.getInstance().refreshKeys();
        G1Start.waitFor(() -> KeyManager.getInstance().getKey(lockId) != null);
        Bundle extra = new Bundle();
        extra.putString("PARAM_KEY_ID", lockId);
        extra.putBoolean("PARAM_NORMAL_MODE", true);
        // The member's home gets the same bundle keys openHome uses.
        F1sMainActivity home = Robolectric.buildActivity(F1sMainActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        home.findViewById(R.id.f1s_home_setting).performClick();
        F1sSettingActivity settings = G1Start.open(F1sSettingActivity.class);
        settings.findViewById(R.id.civ_quit_lock).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        G1Start.open(LockerListActivity.class);
        // The settings screen finishes and the lock list is started.
        assertTrue(settings.isFinishing());
        // Quitting removes the member's auth on the server and the key on the phone.
        assertEquals(null, G1Start.SERVER.state().auth(lockId, G1Start.userId(member)));
        assertEquals(null, KeyManager.getInstance().getKey(lockId));
    }

    /** The owner's long-press reset of this lock leaves another lock as the frequently used one. */
    @Test
    public void lockResetKeepsAnotherFrequentlyUsedLock() throws Exception {
        F1sMainActivity home = openHome(null);
        boundLock("AA:BB:CC:00:21:09");
        // A second lock, owned by another new user, whose id is stored as the frequently used lock
        // before the reset.
        String other = G1Start.addValidKey(G1Start.newUser(), "10.21.201.4", 21).getString("lock_id");
        cn.lorbevio.base.utils.PreferenceUtils.putString("PARAM_FREQUENTLY_USED_LOCKER", other);
        home.findViewById(R.id.f1s_home_setting).performClick();
        F1sSettingActivity settings = G1Start.open(F1sSettingActivity.class);
        // Only ACTION_DOWN is sent and no ACTION_UP follows, so the press is held; idling the main
        // looper 10 s then lets the long press fire.
        settings.findViewById(R.id.civ_delete_lock).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        // The reset's confirm sits in a popup window, not a dialog, so it is reached through the
        // application's shadow.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_confirm).performClick();
        G1Start.waitFor(() -> settings.isFinishing());
        // After the reset the preference still names the other lock.
        assertEquals(other, cn.lorbevio.base.utils.PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER", ""));
    }

    @Test
    public void voicePromptsAreSwitchedOffOnTheLockAndSaved() throws Exception {
        F1sMainActivity home = openHome(null);
        // Unlike boundLock, this lock is not marked bound and its key is not stored on the server.
        lock = new SimulatedLock(lockNo, "AA:BB:CC:00:21:04", 21).attach();
        home.findViewById(R.id.f1s_home_setting).performClick();
        F1sSettingActivity settings = G1Start.open(F1sSettingActivity.class);
        // The sound item's text must start with that label followed by "|".
        assertTrue(cn.lorbevio.locker.old.OldFixture.texts(settings.findViewById(R.id.civ_sound_setting)).startsWith("声音设置|"));
        settings.findViewById(R.id.civ_sound_setting).performClick();
        F1sLockVoiceSettingActivity voice = G1Start.open(F1sLockVoiceSettingActivity.class);
        com.kyleduo.switchbutton.SwitchButton all = voice.findViewById(R.id.sbtn_all);
        // The switch must show on before the test turns it off.
        G1Start.waitFor(() -> all.isChecked());
        all.setChecked(false);
        // Switching all prompts off must set the lock's audioMode to 1 and then store "N" as the
        // server's operation value.
        G1Start.waitFor(() -> lock.audioMode == 1);
        G1Start.waitFor(() -> "N".equals(G1Start.SERVER.state().voiceConfigs.get(lockId).getString("operation")));
    }

    @Test
    public void cardIsAddedBySwipingIt() throws Exception {
        F1sMainActivity home = openHome(null);
        boundLock("AA:BB:CC:00:21:05");
        home.findViewById(R.id.f1s_home_door_card).performClick();
        F1sDoorCardListActivity cards = G1Start.open(F1sDoorCardListActivity.class);
        // Waits for the list's device_list.do request, so the add tap comes after the list has
        // asked the server.
        G1Start.waitFor(() -> G1Start.SERVER.calls().contains("lock/device_list.do"));
        cards.findViewById(R.id.ll_f1s_list_add_card).performClick();
        F1sAddDoorCardActivity add = G1Start.open(F1sAddDoorCardActivity.class);
        ((android.widget.EditText) add.findViewById(R.id.et_card_name)).setText("Gym");
        add.findViewById(R.id.submit).performClick();
        // The card is swiped only once the lock has received code 0x6015.
        G1Start.waitFor(() -> lock.received.contains(0x6015));
        lock.swipeCard(7654321);
        G1Start.waitFor(() -> lock.cards.containsValue(7654321));
        // The row is found by lock id and card number; while it is missing or carries another
        // name, the wait goes on.
        G1Start.waitFor(() -> {
            for (com.alibaba.fastjson.JSONObject device : G1Start.SERVER.state().devices) {
                if (lockId.equals(device.getString("lock_id")) && "7654321".equals(device.getString("key"))) {
                    return "Gym".equals(device.getString("remark_name"));
                }
            }
            return false;
        });
    }

    /** The lock's Wi-Fi, second visit: after the lock joins a network, its Wi-Fi list opened again shows the networks, the joined one 已连接. */
    @Test
    public void wifiListOpenedAgainMarksTheJoinedNetwork() throws Exception {
        F1sMainActivity home = openHome(null);
        // Home and Guest are the two networks the lock lists, the two rows openWifi waits for.
        boundLock("AA:BB:CC:00:21:07").networks.put("Home", "secret88");
        lock.binderThread = true; // GATT events on a thread of their own, as the platform gives them
        lock.networks.put("Guest", "guest123");
        home.findViewById(R.id.f1s_home_setting).performClick();
        F1sSettingActivity settings = G1Start.open(F1sSettingActivity.class);
        ListView list = openWifi(settings);
        int joined = 0;
        // Home's place in the list is not fixed, so its row is searched for.
        while (!"Home".equals(((WiFiInfo) list.getAdapter().getItem(joined)).getSsId())) {
            joined++;
        }
        shadowOf(list).performItemClick(joined);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.et_f1s_wifi_pwd_name)).setText("secret88");
        dialog.findViewById(R.id.btn_f1s_set_wifi_confirm).performClick();
        // The join has to reach the lock, and the lock must have received code 0x6014.
        G1Start.waitFor(() -> lock.wifiLinked && lock.received.contains(0x6014));
        ListView again = openWifi(settings);
        // On the second visit there are still two rows, and Home comes first.
        assertEquals(2, again.getAdapter().getCount());
        assertEquals("Home", ((WiFiInfo) again.getAdapter().getItem(0)).getSsId());
        assertEquals("已连接", ((android.widget.TextView) again.getAdapter().getView(0, null, again).findViewById(android.R.id.text2)).getText().toString());
    }

    /** A network whose name holds a comma does not hide the networks the lock lists after it. */
    @Test
    public void wifiListKeepsTheNetworksAfterANameWithAComma() throws Exception {
        F1sMainActivity home = openHome(null);
        // "Cafe, 2F" holds a comma; "Home" is the second network the lock lists.
        boundLock("AA:BB:CC:00:21:08").networks.put("Cafe, 2F", "latte123");
        lock.binderThread = true;
        lock.networks.put("Home", "secret88");
        home.findViewById(R.id.f1s_home_setting).performClick();
        G1Start.open(F1sSettingActivity.class).findViewById(R.id.civ_wifi_setting).performClick();
        G1Start.open(WifilLeadPageActivity.class).findViewById(R.id.confirm).performClick();
        ListView list = G1Start.open(F1sInstallWiFiActivity.class).findViewById(R.id.lv_f1s_wifi_list);
        // Exactly one row shows, and it is Home.
        G1Start.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Home", ((WiFiInfo) list.getAdapter().getItem(0)).getSsId());
    }

    /** The lock's Wi-Fi screen whose service is not connected when the first scan runs: the list comes once it connects. */
    @Test
    public void wifiScanBeforeTheServiceConnectsComesOnceItDoes() throws Exception {
        openHome(null);
        boundLock("AA:BB:CC:00:21:0B").networks.put("Home", "secret88");
        lock.binderThread = true;
        Bundle extra = new Bundle();
        extra.putString("PARAM_KEY_ID", lockId);
        ActivityController<F1sInstallWiFiActivity> wifi = Robolectric.buildActivity(F1sInstallWiFiActivity.class, new Intent().putExtra("extra", extra)).setup();
        // The connection bound last is told that BleService went away, and the looper runs a
        // second of queued work.
        java.util.List<android.content.ServiceConnection> bound = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        bound.get(bound.size() - 1).onServiceDisconnected(new android.content.ComponentName(org.robolectric.RuntimeEnvironment.getApplication(), cn.lorbevio.locker.ble.BleService.class));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // Pausing and resuming the screen must bring the scan back now that the service is back;
        // the list then holds the single network.
        wifi.pause().resume();
        ListView list = wifi.get().findViewById(R.id.lv_f1s_wifi_list);
        G1Start.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Home", ((WiFiInfo) list.getAdapter().getItem(0)).getSsId());
    }

    /** The add-password screen of this lock: the custom-password tab for its owner. */
    private ActivityController<F1sAddPwdActivity> addPwdScreen() {
        Bundle extra = new Bundle();
        extra.putString("PARAM_KEY_ID", lockId);
        // setup leaves the screen resumed, on the custom-password tab.
        return Robolectric.buildActivity(F1sAddPwdActivity.class, new Intent().putExtra("extra", extra)).setup();
    }

    /** The add-password screen is left before the answers come: the lock refuses the password, and the server still hears of it. */
    @Test
    public void passwordRefusedAfterTheScreenIsLeftIsReported() throws Exception {
        openHome(null);
        boundLock("AA:BB:CC:00:21:0A").key[0]++; // the lock holds another key than the server
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false); // as on a phone
        ActivityController<F1sAddPwdActivity> screen = addPwdScreen();
        ((android.widget.EditText) screen.get().findViewById(R.id.et_customized_pwd)).setText("135790");
        screen.get().findViewById(R.id.btn_add_customized_pwd).performClick();
        // The screen is destroyed right after the tap, before the lock or server has answered.
        screen.pause().stop().destroy();
        // Passes once the lock has received the AUTH frame and the server holds no password for
        // this lock.
        G1Start.waitFor(() -> lock.received.contains(LockFrame.AUTH) && ServerState.where(G1Start.SERVER.state().pwds, "lock_id", lockId).isEmpty());
    }

    /** A password the server refuses (it takes 6 to 12 digits), answered after the add-password screen is left. */
    @Test
    public void passwordRefusedByTheServerAfterTheScreenIsLeft() throws Exception {
        openHome(null);
        ActivityController<F1sAddPwdActivity> screen = addPwdScreen();
        ((android.widget.EditText) screen.get().findViewById(R.id.et_customized_pwd)).setText("1357924680135");
        // Calls made before the tap are counted so only an edit.do sent after it matches.
        int sent = G1Start.SERVER.calls().size();
        screen.get().findViewById(R.id.btn_add_customized_pwd).performClick();
        screen.pause().stop().destroy();
        G1Start.waitFor(() -> G1Start.SERVER.calls().subList(sent, G1Start.SERVER.calls().size()).contains("pwd/edit.do"));
        // Half a second of real time, then an idle main looper, lets the late answer be handled
        // with the screen gone; the test passes if nothing throws.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A temporary password answered after the add-password screen is left: no message opens from the closed screen. */
    @Test
    public void temporaryPasswordAnsweredAfterTheScreenIsLeft() throws Exception {
        openHome(null);
        ActivityController<F1sAddPwdActivity> screen = addPwdScreen();
        // The temp tab is opened and the looper idled so its phone field and send button are in
        // place.
        screen.get().findViewById(R.id.ll_add_temp).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((android.widget.EditText) screen.get().findViewById(R.id.et_temp_pwd_phone)).setText("13912345678");
        screen.get().findViewById(R.id.btn_send_temp_pwd).performClick();
        screen.pause().stop().destroy();
        // Waits until the server holds a password for this lock, so the send has been answered.
        G1Start.waitFor(() -> !ServerState.where(G1Start.SERVER.state().pwds, "lock_id", lockId).isEmpty());
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No activity is started once the screen has closed.
        assertEquals(null, G1Start.nextStarted());
    }

    /** 门锁设置 → Wi-Fi设置 → the lead page's confirm: the lock's list once it holds its networks. */
    private static ListView openWifi(F1sSettingActivity settings) throws Exception {
        // The settings' Wi-Fi item leads to the lead page, whose confirm opens the lock's network
        // list.
        settings.findViewById(R.id.civ_wifi_setting).performClick();
        G1Start.open(WifilLeadPageActivity.class).findViewById(R.id.confirm).performClick();
        ListView list = G1Start.open(F1sInstallWiFiActivity.class).findViewById(R.id.lv_f1s_wifi_list);
        // The wait is for exactly two rows, so callers need a lock with two networks.
        G1Start.waitFor(() -> list.getAdapter().getCount() == 2);
        return list;
    }
}
