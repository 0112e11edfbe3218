/*
 * Robolectric tests of an F1 lock's home screen and the pages reached from it, run against the
 * fake server and device that OldFixture supplies. Each test seeds server state (locks, auths,
 * passwords, push configs, cards, Wi-Fi networks), opens the home through the fixture, and moves
 * between screens with tap and next. It then polls with await until the server's state, its
 * recorded calls, or the views show the expected result. The fixture is built in setUp with the
 * lock's aline_time_status set to Y and stopped in tearDown. @Config makes Robolectric instrument
 * the package named by OldFixture.SANDBOX.
 */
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
import cn.lorbevio.locker.old.locker.wifi.InstallWifiActivity;
import cn.lorbevio.locker.old.locker.wifi.WifilLeadPageActivity;
import cn.lorbevio.locker.first.wifi.WiFiInfo;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home of an F1 lock as the devices page opens it, adding a family member and
 * renaming a door card,
 * the one-time password history, the F1 settings with the push switches and
 * the lock's address, the lock sound, help and joining the lock to a
 * Wi-Fi network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = OldFixture.SANDBOX)
public class F1HomeTest {
    /**
     * Rebuilt for every test; holds the server, the simulated device and the seeded lock and user
     * ids.
     */
    private OldFixture fixture;
    /**
     * Set by each test that opens the home, directly or through openSettings.
     */
    private F1MainActivity home;

    @Before
    public void setUp() {
        fixture = new OldFixture(16, "2");
        // Seeds the flag that the clock sync in OldBleTest turns from N to Y, so these screens
        // start with it already Y.
        fixture.server.state().locks.get(fixture.lockId).put("aline_time_status", "Y");
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void homeShowsTheDoorOpen() {
        // The seeded door state is set before the home opens, so the first load already returns
        // it.
        fixture.server.state().locks.get(fixture.lockId).put("door_status", "0");
        home = fixture.openHome(F1MainActivity.class);
        TextView door = home.findViewById(R.id.first_locker_home_door_locker_status);
        // await polls because the status comes in through an asynchronous reply, not during setup.
        await(() -> home.getString(R.string.door_opened).equals(door.getText().toString()));
    }

    @Test
    public void ownerAddsAFamilyMember() {
        // The member's account must exist on the server before the phone number is entered, or
        // there is no user to grant.
        String member = fixture.server.state().registerUser("13900000002", "abc123");
        home = fixture.openHome(F1MainActivity.class);
        tap(home.findViewById(R.id.first_locker_home_member));
        // next picks up the screen the tap started.
        FirstMemberOrCardManagerActivity members = next(home, FirstMemberOrCardManagerActivity.class);
        tap(members.findViewById(R.id.rl_member_manager_add_home_memeber));
        AddHomeMemeberActivity add = next(members, AddHomeMemeberActivity.class);
        ((EditText) add.findViewById(R.id.phone_number)).setText("13900000002");
        ((EditText) add.findViewById(R.id.locker_comment)).setText("妈妈");
        tap(add.findViewById(R.id.button_ok));
        // The grant is written to server state asynchronously, so the test waits for it before
        // reading the record.
        await(() -> fixture.server.state().auth(fixture.lockId, member) != null);
        JSONObject granted = fixture.server.state().auth(fixture.lockId, member);
        assertEquals("妈妈", granted.getString("remark_user_name"));
        // A member added this way is not allowed to authorise others.
        assertEquals("N", granted.getString("allow_auth"));
    }

    @Test
    public void managerGoneFromTheServerLeavesTheManagerList() {
        long now = System.currentTimeMillis();
        String mate = fixture.server.state().registerUser("13900000002", "abc123");
        // The manager record is valid from one day ago to one day ahead, so it counts as current
        // when the list loads.
        JSONObject manager = fixture.server.state().addMember(fixture.lockId, mate, true, now - OldFixture.DAY, now + OldFixture.DAY);
        home = fixture.openHome(F1MainActivity.class);
        tap(home.findViewById(R.id.first_locker_home_member));
        FirstMemberOrCardManagerActivity members = next(home, FirstMemberOrCardManagerActivity.class);
        android.widget.ListView managers = members.findViewById(R.id.lv_manager);
        // Two rows, the added manager among them, must show before the record is removed.
        await(() -> managers.getAdapter().getCount() == 2);
        // Removed straight from server state, so only a reload can notice it.
        fixture.server.state().auths.remove(manager);
        // The call count is taken before the lifecycle calls, so the wait below counts only the
        // requests the resume triggers.
        int asked = fixture.server.calls().size();
        // Pausing and then resuming the screen makes it request its lists again.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(members);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(members);
        // Waits for at least two new requests, not just one.
        await(() -> fixture.server.calls().size() > asked + 1);
        // Half a second of real time lets the reply reach the adapter before the count is read.
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(1, managers.getAdapter().getCount());
    }

    @Test
    public void oneTimePasswordHistoryListsWhoGotOne() {
        long now = System.currentTimeMillis();
        // Valid from now for one day; a moment passes before the row is drawn, so the remaining
        // time reads 23 hours 59 minutes, not 24 hours.
        fixture.server.state().addPassword(fixture.lockId, fixture.userId, 7, "12345678", 1, now, now + OldFixture.DAY)
                .put("pwd_user_name", "快递员");
        home = fixture.openHome(F1MainActivity.class);
        tap(home.findViewById(R.id.first_locker_home_one_pwd));
        LockerSetOnePasswordActivity history = next(home, LockerSetOnePasswordActivity.class);
        // The pull-to-refresh widget wraps a plain ListView, and header rows come before the data,
        // so the first data row sits at getHeaderViewsCount.
        android.widget.ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) history.findViewById(R.id.apply_list)).getRefreshableView();
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        // texts gathers the text shown in the row built for that position.
        String row = OldFixture.texts(list.getAdapter().getView(list.getHeaderViewsCount(), null, list));
        assertTrue(row, row.contains("快递员") && row.contains("剩余23小时59分钟"));
    }

    @Test
    public void oneTimePasswordGoneFromTheServerLeavesTheList() {
        long now = System.currentTimeMillis();
        // Two passwords are seeded so the list can be seen to shrink from two data rows to one.
        fixture.server.state().addPassword(fixture.lockId, fixture.userId, 7, "12345678", 1, now, now + OldFixture.DAY);
        JSONObject pwd = fixture.server.state().addPassword(fixture.lockId, fixture.userId, 8, "87654321", 1, now, now + OldFixture.DAY);
        home = fixture.openHome(F1MainActivity.class);
        tap(home.findViewById(R.id.first_locker_home_one_pwd));
        LockerSetOnePasswordActivity history = next(home, LockerSetOnePasswordActivity.class);
        android.widget.ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) history.findViewById(R.id.apply_list)).getRefreshableView();
        // Headers and footers are counted apart so the wait holds for exactly two data rows.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == list.getHeaderViewsCount() + list.getFooterViewsCount() + 2);
        // Removed from server state only; the screen learns of it by asking again.
        fixture.server.state().pwds.remove(pwd);
        int asked = fixture.server.calls().size();
        // Only a resume here, so a single new request is enough for the wait.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(history);
        await(() -> fixture.server.calls().size() > asked);
        // the reply is shown a moment after it arrives
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
        // One data row is left between the headers and footers.
        assertEquals(list.getHeaderViewsCount() + list.getFooterViewsCount() + 1, list.getAdapter().getCount());
    }

    /** Opens the F1 home and its settings page. */
    private FirstLockerSettingActivity openSettings() {
        // Sets home as well, for tests that need it after opening the settings.
        home = fixture.openHome(F1MainActivity.class);
        tap(home.findViewById(R.id.first_locker_home_custom_setting));
        return next(home, FirstLockerSettingActivity.class);
    }

    @Test
    public void pushSwitchTurnedOffIsSavedOnLeaving() {
        FirstLockerSettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.f1_setting_notification));
        LockerNotificationSettingActivity push = next(settings, LockerNotificationSettingActivity.class);
        cn.lorbevio.base.widget.SwitchButton doorUnlocked = push.findViewById(R.id.toggle_notification_door_unlocked);
        // Waits until the loaded config has turned the switch on before changing it.
        await(() -> doorUnlocked.isChecked());
        doorUnlocked.setChecked(false);
        // Leaving the page is what saves the switches.
        push.onBackPressed();
        // The door-unlocked switch is saved under the server key door_no_close.
        await(() -> "N".equals(fixture.server.state().pushConfigs.get(fixture.lockId).getString("door_no_close")));
        // A switch left alone keeps its loaded value in the same save.
        assertEquals("Y", fixture.server.state().pushConfigs.get(fixture.lockId).getString("lock_no_network"));
    }

    @Test
    public void pushSwitchesLeftByAnotherLockAreNotSaved() {
        // the door switch as the screen of another lock left it
        cn.lorbevio.base.utils.PreferenceUtils.setBoolean("mNotificationDoorUnlocked", true);
        // The server config has the door switch off, while the preference set above has it on.
        JSONObject config = new JSONObject().fluentPut("lock_longtimes_no_open", "N").fluentPut("lock_no_network", "Y")
                .fluentPut("door_no_close", "N").fluentPut("key_open_door", "N");
        // The server holds this very object, so the checks below read what the save wrote into it.
        fixture.server.state().pushConfigs.put(fixture.lockId, config);
        FirstLockerSettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.f1_setting_notification));
        LockerNotificationSettingActivity push = next(settings, LockerNotificationSettingActivity.class);
        cn.lorbevio.base.widget.SwitchButton wifi = push.findViewById(R.id.toggle_notification_wifi_disconnect);
        // The Wi-Fi switch shows the server's Y once this lock's config has loaded.
        await(() -> wifi.isChecked());
        // Leaves without touching any switch.
        push.onBackPressed();
        // The save adds pwd_manytimes_error, which the seeded config lacks, so its arrival shows
        // that the save ran.
        await(() -> "Y".equals(config.getString("pwd_manytimes_error")));
        // The door switch is saved as the server gave it, not as the preference left it.
        assertEquals("N", config.getString("door_no_close"));
    }

    @Test
    public void helpOpensTheF1HelpPage() {
        FirstLockerSettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.f1_setting_help));
        cn.lorbevio.locker.old.locker.setting.LockerHelpActivity help = next(settings, cn.lorbevio.locker.old.locker.setting.LockerHelpActivity.class);
        tap(help.findViewById(R.id.help_page));
        android.content.Intent page = org.robolectric.Shadows.shadowOf(help).getNextStartedActivity();
        assertEquals(cn.lorbevio.base.WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The help URL is built on the server's base URL, so it points at the fake server.
        assertEquals(fixture.server.baseUrl() + "qa/flock.html", page.getStringExtra("DATA_URL"));
    }

    @Test
    public void lockSoundTurnedOffOnTheLockAndSaved() {
        // The device must be attached so that the sound command can reach it over BLE.
        fixture.device.attach();
        FirstLockerSettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.f1_setting_notification_sound));
        cn.lorbevio.locker.old.locker.setting.LockerNotificationSoundSettingActivity sound = next(settings, cn.lorbevio.locker.old.locker.setting.LockerNotificationSoundSettingActivity.class);
        cn.lorbevio.base.widget.SwitchButton toggle = sound.findViewById(R.id.toggle_all_notification);
        // Toggling waits until the sound config list has been requested.
        await(() -> fixture.server.calls().contains("lock/lock_voice_config_list.do"));
        // Turned on and then off, so the last change the page sees is off.
        toggle.setChecked(true);
        toggle.setChecked(false);
        // The device's audioMode must become 1 and the server config's operation must become N,
        // both from that last change.
        await(() -> fixture.device.audioMode == 1
                && "N".equals(fixture.server.state().voiceConfigs.get(fixture.lockId).getString("operation")));
    }

    @Test
    public void addressOfTheLockIsSaved() {
        // Region seeded before the settings open, so the save can be checked to keep it.
        fixture.server.state().locks.get(fixture.lockId).put("region_code", "110101");
        FirstLockerSettingActivity settings = openSettings();
        // the settings load the lock's details (its region) first
        await(() -> fixture.server.calls().stream().filter("lock/view.do"::equals).count() >= 2);
        tap(settings.findViewById(R.id.f1_setting_lock_address));
        cn.lorbevio.locker.old.locker.setting.LockerSetAddressActivity address = next(settings, cn.lorbevio.locker.old.locker.setting.LockerSetAddressActivity.class);
        ((EditText) address.findViewById(R.id.address)).setText("人民路1号");
        // Saving sends the new address; the region is not edited on this page.
        tap(address.findViewById(R.id.button_save));
        await(() -> "人民路1号".equals(fixture.server.state().locks.get(fixture.lockId).getString("address")));
        // The region loaded earlier goes back unchanged with the address.
        assertEquals("110101", fixture.server.state().locks.get(fixture.lockId).getString("region_code"));
    }

    @Test
    public void doorCardIsRenamed() {
        // One card with remark "卡1" is seeded, giving the door list a single row.
        JSONObject card = fixture.server.state().addDevice(fixture.lockId, "card", "3054321", 1, "卡1", null);
        home = fixture.openHome(F1MainActivity.class);
        tap(home.findViewById(R.id.first_locker_home_member));
        FirstMemberOrCardManagerActivity members = next(home, FirstMemberOrCardManagerActivity.class);
        android.widget.ListView doors = members.findViewById(R.id.lv_door);
        // Waits for the adapter and its single row before clicking, as the list fills
        // asynchronously.
        await(() -> doors.getAdapter() != null && doors.getAdapter().getCount() == 1);
        // A click on row 0 with no view is enough to open the card's detail screen.
        doors.performItemClick(null, 0, 0);
        cn.lorbevio.locker.old.locker.member.DoorCardMemeberDetailsActivity detail = next(members, cn.lorbevio.locker.old.locker.member.DoorCardMemeberDetailsActivity.class);
        // the row opens one detail screen, not two
        assertEquals(null, org.robolectric.Shadows.shadowOf(members).getNextStartedActivity());
        ((EditText) detail.findViewById(R.id.common_save_et_comment)).setText("保姆的卡");
        tap(detail.findViewById(R.id.common_save_submit_save));
        // The card object is held by the server, so its remark_name shows the save directly.
        await(() -> "保姆的卡".equals(card.getString("remark_name")));
    }

    @Test
    public void f1sLockGoesOnFromTheWifiGuide() {
        FirstLockerSettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.f1_setting_wifi));
        // The cached key's type is changed to F1S after the tap but before the guide page is
        // obtained through next.
        cn.lorbevio.locker.key.KeyManager.getInstance().getKeyById(fixture.lockId).setLockerType((short) cn.lorbevio.locker.old.Constants.LOCKER_TYPE_F1S);
        WifilLeadPageActivity lead = next(settings, WifilLeadPageActivity.class);
        tap(lead.findViewById(R.id.confirm));
        android.content.Intent started = org.robolectric.Shadows.shadowOf(lead).getNextStartedActivity();
        // Confirming on the guide page starts InstallWifiActivity for the F1S type.
        assertTrue("nothing started", started != null && InstallWifiActivity.class.getName().equals(started.getComponent().getClassName()));
    }

    @Test
    public void lockJoinsTheWifiChosenFromItsList() {
        // The device offers two networks, each with its password.
        fixture.device.networks.put("Home", "pw123456");
        fixture.device.networks.put("Office", "secret88");
        fixture.device.attach();
        FirstLockerSettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.f1_setting_wifi));
        WifilLeadPageActivity lead = next(settings, WifilLeadPageActivity.class);
        tap(lead.findViewById(R.id.confirm));
        InstallWifiActivity setup = next(lead, InstallWifiActivity.class);
        android.widget.ListView list = setup.findViewById(R.id.addwifilist);
        // The list fills from the device's scan, so the wait is for at least both networks.
        await(() -> list.getAdapter().getCount() >= 2);
        String shown = "";
        int office = -1;
        // Gathers the text of every row and records the index of the Office network, leaving -1 if
        // it is absent.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown += OldFixture.texts(list.getAdapter().getView(i, null, list));
            office = "Office".equals(((WiFiInfo) list.getAdapter().getItem(i)).getSsId()) ? i : office;
        }
        // Home must appear as texts renders it, and Office must be listed.
        assertTrue(shown, shown.contains("Home|") && office >= 0);
        // Clicking the Office row opens the password dialog asynchronously, hence the wait that
        // follows.
        list.performItemClick(null, office, office);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.edt_passwrod_1) != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_passwrod_1)).setText("secret88");
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        // Success needs both the device linked and the dialog showing "设置成功".
        await(() -> fixture.device.wifiLinked && OldFixture.dialogText().contains("设置成功"));
        // The device joined the network that was chosen, not the first one listed.
        assertEquals("Office", fixture.device.wifiSsid);
    }
}
