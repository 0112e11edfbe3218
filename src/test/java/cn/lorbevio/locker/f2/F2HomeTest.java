/*
 * Drives the F2 screens of a type-22 lock through Robolectric against the stub server and a
 * simulated lock. ownerKeyExtra creates an owner and a lock key on the server, logs in and waits
 * for KeyManager to hold the key. It returns the bundle the screens read under "extra". boundLock
 * attaches a simulated lock that starts with the server's key, and memberCaller adds a member to
 * it. Tests tap through the home, settings and member screens and wait for the server state, the
 * lock's fields or the views to show the outcome; detachLock removes the lock after each test.
 */
package cn.lorbevio.locker.f2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.f1s.password.temppwd.TempPwdFragment;
import cn.lorbevio.locker.f2.homepage.F2MainActivity;
import cn.lorbevio.locker.f2.member.F2AddMemberActivity;
import cn.lorbevio.locker.f2.member.F2MemberEditActivity;
import cn.lorbevio.locker.f2.member.F2MemberListActivity;
import cn.lorbevio.locker.f2.member.fingerprint.F2DeleteFingerActivity;
import cn.lorbevio.locker.f2.setting.F2AboutLockActivity;
import cn.lorbevio.locker.f2.setting.F2AddTempPwdActivity;
import cn.lorbevio.locker.f2.setting.F2NotificationHistoryActivity;
import cn.lorbevio.locker.f2.setting.F2SyncTimeActivity;
import cn.lorbevio.locker.f2.setting.F2InstallWiFiActivity;
import cn.lorbevio.locker.f2.setting.F2LockVoiceSettingActivity;
import cn.lorbevio.locker.f2.setting.F2UpdateFirmwareActivity;
import cn.lorbevio.locker.f2.member.fingerprint.F2AddFingerActivity;
import cn.lorbevio.locker.f2.member.fingerprint.F2AddFingerLeadActivity;
import cn.lorbevio.locker.f2.member.password.F2AddPwdActivity;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.locker.history.HistoryRecord;
import cn.lorbevio.stub.device.SimulatedLock;
import cn.lorbevio.stub.server.ServerState;
import cn.lorbevio.locker.newble.manager.AuthMemberBean;
import cn.lorbevio.locker.f2.setting.F2SettingActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;

import com.alibaba.fastjson.JSONObject;

/**
 * The F2 home opens the lock's settings; a member is added; a temporary password
 * goes out by SMS; the lock is renamed; its alarms are listed; its clock is set; a member's finger
 * is deleted, and a member with their password and finger.
 */
@RunWith(RobolectricTestRunner.class)
public class F2HomeTest {

    /** The homes bind the BLE service when they resume. */
    @Before
    public void bindBleService() {
        G1Start.bindBleService();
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
        // KeyManager must hold the key before its id can be read.
        G1Start.waitFor(() -> KeyManager.getInstance().getKey(lockId) != null);
        Key key = KeyManager.getInstance().getKey(lockId);
        Bundle extra = new Bundle();
        extra.putString("PARAM_KEY_ID", key.getKeyId());
        // Only PARAM_KEY_ID and PARAM_NORMAL_MODE are set; callers add what their screens also
        // need.
        extra.putBoolean("PARAM_NORMAL_MODE", true);
        return extra;
    }

    @Test
    public void homeOpensTheSettings() throws Exception {
        Bundle extra = ownerKeyExtra();
        // The key id is then used as the server's lock id, so these tests rely on the two being
        // equal.
        String lockId = extra.getString("PARAM_KEY_ID");
        F2MainActivity home = Robolectric.buildActivity(F2MainActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        home.findViewById(R.id.f2_home_setting).performClick();
        F2SettingActivity settings = G1Start.open(F2SettingActivity.class);
        // The settings screen receives the same key id in its own "extra" bundle.
        assertEquals(lockId, settings.getIntent().getBundleExtra("extra").getString("PARAM_KEY_ID"));
        // The about item's text must be exactly that label followed by "|".
        assertEquals("关于门锁|", cn.lorbevio.locker.old.OldFixture.texts(settings.findViewById(R.id.f2_more_about)));
    }

    @Test
    public void temporaryPasswordGoesOutBySms() throws Exception {
        Bundle extra = ownerKeyExtra();
        String lockId = extra.getString("PARAM_KEY_ID");
        F2AddTempPwdActivity screen = Robolectric.buildActivity(F2AddTempPwdActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        ((EditText) screen.findViewById(R.id.et_phone_no)).setText("13912345678");
        screen.findViewById(R.id.btn_confirm).performClick();
        // The screen finishes once the password is made, and its next started activity is the SMS
        // intent.
        G1Start.waitFor(() -> screen.isFinishing());
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals("smsto:13912345678", sms.getDataString());
        JSONObject pwd = null;
        // Keeps the last password row of this lock; with none, pwd stays null and the check below
        // fails.
        for (JSONObject one : G1Start.SERVER.state().pwds) {
            if (lockId.equals(one.getString("lock_id"))) {
                pwd = one;
            }
        }
        // The SMS body must hold the server's password text as TempPwdFragment formats it.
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
        // The new name must also reach the phone's Key, not just the server.
        G1Start.waitFor(() -> "Front door".equals(KeyManager.getInstance().getKey(lockId).getLockerComment()));
    }

    @Test
    public void alarmsAreListed() throws Exception {
        Bundle extra = ownerKeyExtra();
        String lockId = extra.getString("PARAM_KEY_ID");
        // A notification of type "4", one hour (3600000 ms) old.
        G1Start.SERVER.state().addNotification(lockId, "4", "Door left open", System.currentTimeMillis() - 3600000L);
        Bundle caller = new Bundle();
        // This screen takes the lock under PARAM_LOCKER_ID, not PARAM_KEY_ID.
        caller.putString("PARAM_LOCKER_ID", lockId);
        F2NotificationHistoryActivity history = Robolectric.buildActivity(F2NotificationHistoryActivity.class, new Intent().putExtra("extra", caller)).setup().get();
        android.widget.ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshPinnedSectionListView) history.findViewById(R.id.history_list)).getRefreshableView();
        G1Start.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        boolean found = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows that are not HistoryRecord are skipped, and any record with the message counts.
            found |= item instanceof HistoryRecord && "Door left open".equals(((HistoryRecord) item).message);
        }
        assertTrue(found);
    }

    @Test
    public void lockClockIsSet() throws Exception {
        String lockNo = "10.22." + (System.nanoTime() % 200) + ".5";
        Bundle extra = ownerKeyExtra(lockNo);
        lock = new SimulatedLock(lockNo, "AA:BB:CC:00:22:05", 22).attach();
        // 3 × 3600000 = 10800000 ms, so the lock's clock starts three hours off.
        lock.clockOffsetMillis = 3 * 3600000L;
        F2SyncTimeActivity sync = Robolectric.buildActivity(F2SyncTimeActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        G1Start.waitFor(() -> true);
        sync.findViewById(R.id.start_sync).performClick();
        // Done once the lock's offset is under five seconds either way.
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
                    // The auth row for this lock and member must carry the name; while it carries
                    // another, the wait goes on.
                    return "Nanny".equals(auth.getString("remark_user_name"));
                }
            }
            return false;
        });
    }

    /** The lock of the key, on the air, bound to the key the server holds. */
    private SimulatedLock boundLock(Bundle extra, String lockNo) {
        lock = new SimulatedLock(lockNo, "AA:BB:CC:00:22:" + lockNo.substring(lockNo.length() - 2).replace('.', '0'), 22);
        lock.bound = true;
        // The server gets a clone of the lock's key, so the two start equal but share no array.
        G1Start.SERVER.state().lockKeys.put(extra.getString("PARAM_KEY_ID"), lock.key.clone());
        return lock.attach();
    }

    /** A member of the owner's bound lock, as the bundle the member screens are opened with. */
    private Bundle memberCaller(String lockNo) throws Exception {
        // The owner's key comes first, then the lock bound to it, then a new member with access
        // from a minute ago to a day ahead.
        Bundle extra = ownerKeyExtra(lockNo);
        boundLock(extra, lockNo);
        String memberId = G1Start.userId(G1Start.newUser());
        long now = System.currentTimeMillis();
        G1Start.SERVER.state().addMember(extra.getString("PARAM_KEY_ID"), memberId, false, now - 60000L, now + 86400000L);
        Bundle caller = new Bundle();
        caller.putString("PARAM_KEY_ID", extra.getString("PARAM_KEY_ID"));
        // Member screens take the lock under PARAM_KEY_ID and the member under BUNDLE_USER_ID.
        caller.putString("BUNDLE_USER_ID", memberId);
        return caller;
    }

    private static F2SettingActivity openSettings(Bundle extra) throws Exception {
        // Settings are reached by the home's button, so they get whatever the home passes on.
        F2MainActivity home = Robolectric.buildActivity(F2MainActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        home.findViewById(R.id.f2_home_setting).performClick();
        return G1Start.open(F2SettingActivity.class);
    }

    @Test
    public void settingsRenameTheLock() throws Exception {
        Bundle extra = ownerKeyExtra();
        String lockId = extra.getString("PARAM_KEY_ID");
        F2SettingActivity settings = openSettings(extra);
        settings.findViewById(R.id.rl_lock_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText("Garage");
        dialog.findViewById(R.id.btn_confirm).performClick();
        G1Start.waitFor(() -> "Garage".equals(G1Start.SERVER.state().locks.get(lockId).getString("remark_name")));
        // The settings screen must update its own name view as well.
        G1Start.waitFor(() -> "Garage".equals(((android.widget.TextView) settings.findViewById(R.id.f2_lock_name)).getText().toString()));
    }

    @Test
    public void voiceAndVolumeAreSetOnTheLockAndSaved() throws Exception {
        String lockNo = "10.22." + (System.nanoTime() % 200) + ".6";
        Bundle extra = ownerKeyExtra(lockNo);
        String lockId = extra.getString("PARAM_KEY_ID");
        boundLock(extra, lockNo);
        openSettings(extra).findViewById(R.id.f2_more_voice).performClick();
        F2LockVoiceSettingActivity voice = G1Start.open(F2LockVoiceSettingActivity.class);
        android.widget.SeekBar volume = voice.findViewById(R.id.voice_sb);
        // The lock's volume of 2 has to show before it is changed.
        G1Start.waitFor(() -> volume.getProgress() == 2);
        volume.setProgress(4);
        // setProgress from code does not call onStopTrackingTouch, so the test calls it as a
        // finished drag would.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        G1Start.waitFor(() -> lock.volume == 4);
        // The new volume must reach both the lock and the server, where it is stored as "4".
        G1Start.waitFor(() -> "4".equals(G1Start.SERVER.state().voiceConfigs.get(lockId).getString("volume")));
        com.kyleduo.switchbutton.SwitchButton doorOpen = voice.findViewById(R.id.sbtn_not_close_door);
        // Flips the switch from whatever state it loaded in.
        doorOpen.setChecked(!doorOpen.isChecked());
        // Expected audio mode: 3 with the door-open prompt on, 2 with it off; the server stores
        // "Y" or "N" as lock_no_close to match.
        G1Start.waitFor(() -> lock.audioMode == (doorOpen.isChecked() ? 3 : 2));
        G1Start.waitFor(() -> (doorOpen.isChecked() ? "Y" : "N").equals(G1Start.SERVER.state().voiceConfigs.get(lockId).getString("lock_no_close")));
    }

    @Test
    public void volumeChangeKeepsTheVoiceSwitches() throws Exception {
        String lockNo = "10.22." + (System.nanoTime() % 200) + ".17";
        Bundle extra = ownerKeyExtra(lockNo);
        String lockId = extra.getString("PARAM_KEY_ID");
        boundLock(extra, lockNo);
        openSettings(extra).findViewById(R.id.f2_more_voice).performClick();
        F2LockVoiceSettingActivity voice = G1Start.open(F2LockVoiceSettingActivity.class);
        android.widget.SeekBar volume = voice.findViewById(R.id.voice_sb);
        com.kyleduo.switchbutton.SwitchButton all = voice.findViewById(R.id.sbtn_all);
        // Waits for both the loaded volume and the all-prompts switch before the change.
        G1Start.waitFor(() -> volume.getProgress() == 2 && all.isChecked());
        volume.setProgress(3);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        G1Start.waitFor(() -> "3".equals(G1Start.SERVER.state().voiceConfigs.get(lockId).getString("volume")));
        // Waits for the success dialog after the volume is saved.
        G1Start.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_content) != null
                && voice.getString(R.string.set_succ_dialog).equals(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_content)).getText().toString()));
        // Neither voice switch may be turned off by the volume change.
        assertTrue(all.isChecked() && ((com.kyleduo.switchbutton.SwitchButton) voice.findViewById(R.id.sbtn_not_close_door)).isChecked());
    }

    @Test
    public void ownerDeletesTheLock() throws Exception {
        String lockNo = "10.22." + (System.nanoTime() % 200) + ".8";
        Bundle extra = ownerKeyExtra(lockNo);
        String lockId = extra.getString("PARAM_KEY_ID");
        boundLock(extra, lockNo);
        F2SettingActivity settings = openSettings(extra);
        settings.findViewById(R.id.f2_more_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        G1Start.open(LockerListActivity.class);
        // Deleting unbinds the lock, removes it from the server and drops the phone's key.
        assertTrue(!lock.bound);
        assertEquals(null, G1Start.SERVER.state().locks.get(lockId));
        assertEquals(null, KeyManager.getInstance().getKey(lockId));
    }

    @Test
    public void clockIsNotSetWhileThePhoneIsOffByMoreThanFiveMinutes() throws Exception {
        String lockNo = "10.22." + (System.nanoTime() % 200) + ".10";
        Bundle extra = ownerKeyExtra(lockNo);
        lock = new SimulatedLock(lockNo, "AA:BB:CC:00:22:10", 22).attach();
        lock.clockOffsetMillis = 3 * 3600000L;
        // 6 × 60000 = 360000 ms, six minutes of offset on the server's clock.
        G1Start.SERVER.state().clockOffsetMillis = 6 * 60000L;
        try {
            F2SyncTimeActivity sync = Robolectric.buildActivity(F2SyncTimeActivity.class, new Intent().putExtra("extra", extra)).setup().get();
            sync.findViewById(R.id.start_sync).performClick();
            // Waits for a showing dialog whose content is that message.
            G1Start.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_content) != null
                    && "请设置正确的时间".equals(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_content)).getText().toString()));
            // The lock keeps its three-hour offset.
            assertEquals(3 * 3600000L, lock.clockOffsetMillis);
        } finally {
            // The server state outlives the test, so the offset is reset even when an assertion
            // fails.
            G1Start.SERVER.state().clockOffsetMillis = 0;
        }
    }

    @Test
    public void firmwareIsUpdatedOverBle() throws Exception {
        String lockNo = "10.22." + (System.nanoTime() % 200) + ".7";
        Bundle extra = ownerKeyExtra(lockNo);
        String lockId = extra.getString("PARAM_KEY_ID");
        boundLock(extra, lockNo);
        G1Start.SERVER.state().locks.get(lockId).put("hardware_version", String.valueOf(lock.hardwareVersion));
        G1Start.SERVER.state().locks.get(lockId).put("software_version", String.valueOf(lock.softwareVersion));
        // Publishes a 700-byte image of zeros for type 22 at the lock's hardware version and its
        // next software version.
        G1Start.SERVER.state().publishFirmware(22, String.valueOf(lock.hardwareVersion), String.valueOf(lock.softwareVersion + 1), new byte[700]);
        openSettings(extra).findViewById(R.id.f2_more_update).performClick();
        F2UpdateFirmwareActivity update = G1Start.open(F2UpdateFirmwareActivity.class);
        android.widget.TextView latest = update.findViewById(R.id.latest_firmware_version);
        // The screen must first show "1.0.3" as the latest version.
        G1Start.waitFor(() -> latest.getText().toString().equals("1.0.3"));
        update.findViewById(R.id.start_update).performClick();
        // Waits until the lock has received three frames with code 0x600D.
        G1Start.waitFor(() -> java.util.Collections.frequency(lock.received, 0x600D) == 3);
        // the lock writes its flash for 100 s before the app sends the check code
        for (int i = 0; i < 300 && lock.softwareVersion != 0x0103; i++) {
            // At most 300 one-second idles of the main looper, each with a 20 ms real sleep,
            // stopping once the lock reports 0x0103.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertEquals(0x0103, lock.softwareVersion);
        // 0x0103 is 259 in decimal, the string the server must then store.
        G1Start.waitFor(() -> "259".equals(G1Start.SERVER.state().locks.get(lockId).getString("software_version")));
    }

    @Test
    public void lockJoinsTheWifi() throws Exception {
        String lockNo = "10.22." + (System.nanoTime() % 200) + ".9";
        Bundle extra = ownerKeyExtra(lockNo);
        boundLock(extra, lockNo).networks.put("Home", "secret88");
        openSettings(extra).findViewById(R.id.f2_more_wifi_setting).performClick();
        F2InstallWiFiActivity wifi = G1Start.open(F2InstallWiFiActivity.class);
        android.widget.ListView list = wifi.findViewById(R.id.lv_f2_wifi_list);
        // A one-element array so the lambda can record the row index.
        int[] home = {-1};
        G1Start.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if ("Home".equals(((cn.lorbevio.locker.first.wifi.WiFiInfo) list.getAdapter().getItem(i)).getSsId())) {
                    home[0] = i;
                }
            }
            return home[0] >= 0;
        });
        assertEquals("with no network set, the list holds only what the lock sees, no blank connected row", 1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(home[0]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_f1s_wifi_pwd_name)).setText("secret88");
        dialog.findViewById(R.id.btn_f1s_set_wifi_confirm).performClick();
        // The lock must have joined Home.
        G1Start.waitFor(() -> lock.wifiLinked && "Home".equals(lock.wifiSsid));
        // the lock reports the link, and the app confirms it (setWifiResult 0) before saying so
        G1Start.waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title) != null
                && wifi.getString(R.string.set_succ_dialog).equals(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString()));
        // The lock must also have received code 0x6014.
        assertTrue(lock.wifiLinked && lock.received.contains(0x6014));
    }

    @Test
    public void memberFingerIsEnrolledStepByStep() throws Exception {
        Bundle caller = memberCaller("10.22." + (System.nanoTime() % 200) + ".11");
        String lockId = caller.getString("PARAM_KEY_ID");
        String memberId = caller.getString("BUNDLE_USER_ID");
        F2AddFingerActivity add = Robolectric.buildActivity(F2AddFingerActivity.class, new Intent().putExtra("extra", caller)).setup().get();
        // The confirm button appears only once enrolment is done.
        G1Start.waitFor(() -> add.findViewById(R.id.btn_add_finger_confirm).getVisibility() == android.view.View.VISIBLE);
        assertEquals(add.getString(R.string.add_succ), ((android.widget.TextView) add.findViewById(R.id.f2_add_finger_title)).getText().toString());
        // The lock holds one new finger.
        assertEquals(1, lock.fingers.size());
        // three "press again" answers, then done
        assertEquals(4, java.util.Collections.frequency(lock.received, 0x6017));
        boolean stored = false;
        for (JSONObject device : G1Start.SERVER.state().devices) {
            // The server's finger row must belong to the member, not the owner.
            stored |= lockId.equals(device.getString("lock_id")) && "finger".equals(device.getString("kind"))
                    && memberId.equals(device.getString("device_user_id"));
        }
        assertTrue(stored);
    }

    @Test
    public void fingerConfirmOpensTheGuideForTheSameMember() throws Exception {
        Bundle caller = memberCaller("10.22." + (System.nanoTime() % 200) + ".16");
        String lockId = caller.getString("PARAM_KEY_ID");
        String memberId = caller.getString("BUNDLE_USER_ID");
        F2AddFingerActivity add = Robolectric.buildActivity(F2AddFingerActivity.class, new Intent().putExtra("extra", caller)).setup().get();
        G1Start.waitFor(() -> add.findViewById(R.id.btn_add_finger_confirm).getVisibility() == android.view.View.VISIBLE);
        add.findViewById(R.id.btn_add_finger_confirm).performClick();
        // the guide hands its extras on to the next enrolment unchanged
        Bundle next = G1Start.open(F2AddFingerLeadActivity.class).getExtra();
        // The guide gets the same lock and member ids.
        assertEquals(lockId, next.getString("PARAM_KEY_ID"));
        assertEquals(memberId, next.getString("BUNDLE_USER_ID"));
    }

    /** A member of the bound lock who has a finger on it, opened from the home's member list once their data has loaded. */
    private static F2MemberEditActivity openMember(Bundle extra, String memberId) throws Exception {
        long now = System.currentTimeMillis();
        // The member is added here, after any finger or password rows the caller has made.
        G1Start.SERVER.state().addMember(extra.getString("PARAM_KEY_ID"), memberId, false, now - 60000L, now + 86400000L);
        Robolectric.buildActivity(F2MainActivity.class, new Intent().putExtra("extra", extra)).setup().get().findViewById(R.id.f2_home_member).performClick();
        android.widget.ListView rows = G1Start.open(F2MemberListActivity.class).findViewById(R.id.f2_member_list);
        int[] row = {-1};
        G1Start.waitFor(() -> {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                // Keeps the last row whose user id matches; the index stays -1 until one does.
                row[0] = memberId.equals(((AuthMemberBean) rows.getAdapter().getItem(i)).getUser_id()) ? i : row[0];
            }
            return row[0] >= 0;
        });
        shadowOf(rows).performItemClick(row[0]);
        F2MemberEditActivity edit = G1Start.open(F2MemberEditActivity.class);
        // Waits for the finger item's set label, so the member's data has loaded.
        G1Start.waitFor(() -> (edit.getString(R.string.f2_finger_has_set) + "|").equals(cn.lorbevio.locker.old.OldFixture.texts(edit.findViewById(R.id.f2_add_fingerprint))));
        return edit;
    }

    @Test
    public void memberFingerIsDeletedFromTheLockAndTheServer() throws Exception {
        String lockNo = "10.22." + (System.nanoTime() % 200) + ".14";
        Bundle extra = ownerKeyExtra(lockNo);
        String lockId = extra.getString("PARAM_KEY_ID");
        // A finger in slot 9 on the lock.
        boundLock(extra, lockNo).fingers.add(9);
        String memberId = G1Start.userId(G1Start.newUser());
        // The server's row for slot 9 is tied to the member.
        String fingerId = G1Start.SERVER.state().addDevice(lockId, "finger", null, 9, "Thumb", memberId).getString("id");
        openMember(extra, memberId).findViewById(R.id.f2_add_fingerprint).performClick();
        G1Start.open(F2DeleteFingerActivity.class).findViewById(R.id.ll_delete_finger).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        G1Start.waitFor(() -> lock.fingers.isEmpty() && ServerState.first(G1Start.SERVER.state().devices, "id", fingerId) == null);
        // Deleting the member's finger must not open the lock.
        assertEquals(0, lock.unlockCount);
    }

    @Test
    public void memberWithAPasswordAndAFingerIsDeleted() throws Exception {
        String lockNo = "10.22." + (System.nanoTime() % 200) + ".15";
        Bundle extra = ownerKeyExtra(lockNo);
        String lockId = extra.getString("PARAM_KEY_ID");
        boundLock(extra, lockNo).fingers.add(9);
        // A password in slot 7 on the lock, mirrored on the server below.
        lock.passwords.put(7, "864200");
        String memberId = G1Start.userId(G1Start.newUser());
        String fingerId = G1Start.SERVER.state().addDevice(lockId, "finger", null, 9, "Thumb", memberId).getString("id");
        String pwdId = G1Start.SERVER.state().addPassword(lockId, memberId, 7, "864200", 3, 0, 0).getString("id");
        openMember(extra, memberId).findViewById(R.id.f2_delete_member).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Only the auth is awaited; the finger and password are checked straight after, so they
        // must be gone by then.
        G1Start.waitFor(() -> G1Start.SERVER.state().auth(lockId, memberId) == null);
        assertTrue(lock.fingers.isEmpty() && ServerState.first(G1Start.SERVER.state().devices, "id", fingerId) == null);
        assertTrue(lock.passwords.isEmpty() && ServerState.first(G1Start.SERVER.state().pwds, "id", pwdId) == null);
        assertEquals(0, lock.unlockCount);
    }

    @Test
    public void memberPasswordNeedsSixDigitsAndIsSetOnTheLock() throws Exception {
        Bundle caller = memberCaller("10.22." + (System.nanoTime() % 200) + ".12");
        caller.putString("BUNDLE_IS_SET_PWD", "N");
        F2AddPwdActivity add = Robolectric.buildActivity(F2AddPwdActivity.class, new Intent().putExtra("extra", caller)).setup().get();
        EditText pwd = add.findViewById(R.id.f2_pwd_et);
        pwd.setText("13579");
        add.findViewById(R.id.btn_confirm).performClick();
        // Five digits are refused with a toast before anything reaches the lock.
        assertEquals(add.getString(R.string.add_pwd_short), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Thread.sleep(1100);
        pwd.setText("135790");
        add.findViewById(R.id.btn_confirm).performClick();
        // Six digits are written to the lock.
        G1Start.waitFor(() -> lock.passwords.containsValue("135790"));
        G1Start.waitFor(() -> add.isFinishing());
        // The screen finishes with RESULT_OK once the lock holds the password.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(add).getResultCode());
    }

    @Test
    public void memberQuitsAfterTheirPasswordIsTakenOffTheLock() throws Exception {
        String lockNo = "10.22." + (System.nanoTime() % 200) + ".13";
        Bundle owner = ownerKeyExtra(lockNo);
        String lockId = owner.getString("PARAM_KEY_ID");
        // The owner's lock is bound, then a member and their slot-7 password are put on the server
        // and the lock.
        boundLock(owner, lockNo);
        String member = G1Start.newUser();
        String memberId = G1Start.userId(member);
        long now = System.currentTimeMillis();
        G1Start.SERVER.state().addMember(lockId, memberId, false, now - 60000L, now + 86400000L);
        G1Start.SERVER.state().addPassword(lockId, memberId, 7, "864200", 3, 0, 0);
        lock.passwords.put(7, "864200");
        // The member, not the owner, uses the settings below.
        G1Start.logIn(member);
        KeyManager.getInstance().refreshKeys();
        G1Start.waitFor(() -> KeyManager.getInstance().getKey(lockId) != null);
        Bundle extra = new Bundle();
        // The member's own key bundle, built as ownerKeyExtra builds the owner's.
        extra.putString("PARAM_KEY_ID", lockId);
        extra.putBoolean("PARAM_NORMAL_MODE", true);
        F2SettingActivity settings = openSettings(extra);
        // quitting takes off the lock only what the loaded auth info lists
        G1Start.waitFor(() -> "Y".equals(org.robolectric.util.ReflectionHelpers.getField(settings, "lockPwdEnabled")));
        settings.findViewById(R.id.f2_more_quit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        G1Start.open(LockerListActivity.class);
        // Quitting takes the member's slot-7 password off the lock.
        assertTrue(!lock.passwords.containsKey(7));
        // The member's auth is gone from the server.
        assertEquals(null, G1Start.SERVER.state().auth(lockId, memberId));
    }
}
