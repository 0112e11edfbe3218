/*
 * Robolectric tests of a simple lock's jobs that go over BLE to the simulated device of
 * OldFixture, together with the fake server. setUp builds the fixture, marks the lock's clock as
 * aligned, attaches the device and opens OldMainActivity. The tests then reach the settings
 * through settings() and the firmware page through firmwareScreen, tap through, and await changes
 * in device fields (clock, softwareVersion, passwords, key, link) and in server state. A few tests
 * drive BleService, LockerSetPasswordActivity or SyncTimeActivity directly to check how they bind,
 * link, scan and finish. tearDown stops the fixture.
 */
package cn.lorbevio.locker.old.locker;

import static cn.lorbevio.locker.old.OldFixture.await;
import static cn.lorbevio.locker.old.OldFixture.next;
import static cn.lorbevio.locker.old.OldFixture.tap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.old.OldFixture;
import cn.lorbevio.locker.old.ble.BleService;
import cn.lorbevio.locker.old.locker.setting.LockerDeleteAllActivity;
import cn.lorbevio.locker.old.locker.setting.LockerSetPasswordActivity;
import cn.lorbevio.locker.old.locker.setting.NewLockerSettingActivity;
import cn.lorbevio.locker.old.locker.setting.SyncTimeActivity;
import cn.lorbevio.locker.old.locker.setting.UpdateFirmwareActivity;

/**
 * The simple-lock jobs that talk to the lock: unlocking from the home, setting the
 * custom password (the screen binds the BLE service and, left, drops its scan and link),
 * wiping all passwords, setting its clock, and firmware updates (the lock runs
 * the new version, the server is told it; only an image whose MD5 is the one the server gave is sent).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = OldFixture.SANDBOX)
public class OldBleTest {
    /**
     * Rebuilt for every test with the device already attached.
     */
    private OldFixture fixture;
    /**
     * Opened in setUp, so every test starts from the lock's home.
     */
    private OldMainActivity home;

    @Before
    public void setUp() {
        // The same 64 is passed to publishFirmware in firmwareScreen.
        fixture = new OldFixture(64, "1");
        fixture.server.state().locks.get(fixture.lockId).put("aline_time_status", "Y");
        // Attached before the home opens, so the home can reach the lock from the start.
        fixture.device.attach();
        home = fixture.openHome(OldMainActivity.class);
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    private NewLockerSettingActivity settings() {
        // Opens the settings page and waits for its sync-time entry, which shows that the page's
        // content is built.
        tap(home.findViewById(R.id.locker_setting_grid_item));
        NewLockerSettingActivity settings = next(home, NewLockerSettingActivity.class);
        await(() -> settings.findViewById(R.id.nfragment_locker_setting_sync_time) != null);
        return settings;
    }

    @Test
    public void clockOfTheLockIsSetAndReported() {
        // The device clock runs 3600000 ms ahead, that is one hour, and the server says the clock
        // is not aligned.
        fixture.device.clockOffsetMillis = 3600000L;
        fixture.server.state().locks.get(fixture.lockId).put("aline_time_status", "N");
        NewLockerSettingActivity settings = settings();
        tap(settings.findViewById(R.id.nfragment_locker_setting_sync_time));
        SyncTimeActivity sync = next(settings, SyncTimeActivity.class);
        // The sync button only works once the page is ready, so the test waits for it to be
        // clickable.
        await(() -> sync.findViewById(R.id.bt_sync).isClickable());
        tap(sync.findViewById(R.id.bt_sync));
        // device.now() counts seconds, so wall time is divided by 1000; after the sync the two
        // must be within 5 s, and the server flag must be back to Y.
        await(() -> Math.abs(fixture.device.now() - System.currentTimeMillis() / 1000) < 5
                && "Y".equals(fixture.server.state().locks.get(fixture.lockId).getString("aline_time_status")));
    }

    /**
     * The device and the server both record the running version, and the offer is one higher, so a
     * running 0x0102 is offered 0x0103.
     */
    private UpdateFirmwareActivity firmwareScreen(byte[] image, int running) {
        // the lock (hardware 1.0) runs the given version; the server offers the next one
        fixture.device.softwareVersion = running;
        fixture.server.state().locks.get(fixture.lockId).put("software_version", String.valueOf(running));
        fixture.server.state().locks.get(fixture.lockId).put("hardware_version", String.valueOf(0x0100));
        fixture.server.state().publishFirmware(64, String.valueOf(0x0100), String.valueOf(running + 1), image);
        NewLockerSettingActivity settings = settings();
        tap(settings.findViewById(R.id.nfragment_locker_setting_upgrade));
        UpdateFirmwareActivity update = next(settings, UpdateFirmwareActivity.class);
        // Waits until the latest version label is filled from the server.
        await(() -> ((TextView) update.findViewById(R.id.latest_firmware_version)).length() > 0);
        return update;
    }

    @Test
    public void firmwareWhoseMd5DiffersIsNotSent() {
        // The image published is 600 bytes.
        UpdateFirmwareActivity update = firmwareScreen(new byte[600], 0x0102);
        // the file served is not the one the server vouched for
        for (String path : fixture.server.state().files.keySet()) {
            if (path.startsWith("files/firmware/")) {
                fixture.server.state().files.put(path, new byte[599]);
            }
        }
        tap(update.findViewById(R.id.start_update));
        // The page refuses with the incomplete-file message.
        await(() -> OldFixture.dialogText().contains(update.getString(R.string.old_file_not_complete)));
        // The device never received the image, so its version is unchanged.
        assertEquals(0x0102, fixture.device.softwareVersion);
    }

    @Test
    public void firmwareIsSentAndTheNewVersionReported() {
        UpdateFirmwareActivity update = firmwareScreen(new byte[600], 0x0102);
        tap(update.findViewById(R.id.start_update));
        // The device must run the offered 0x0103 while the do-not-disconnect dialog is up.
        await(() -> fixture.device.softwareVersion == 0x0103
                && OldFixture.dialogText().contains(update.getString(R.string.old_dialog_dur_update_not_disconnect)));
        // the screen gives the restarting lock 100 s
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(102));
        // The server then records 0x0103 and the success dialog shows.
        await(() -> String.valueOf(0x0103).equals(fixture.server.state().locks.get(fixture.lockId).getString("software_version"))
                && OldFixture.dialogText().contains("门锁升级成功"));
    }

    @Test
    public void lockRestartedBeforeTheCheckCodeEndsTheUpdateWithAnError() {
        // firmware after 1.23 runs the new image only once the check code comes
        UpdateFirmwareActivity update = firmwareScreen(new byte[600], 0x0124);
        // The running version is 0x0124, above the 1.23 limit, so the device waits for the check
        // code before switching.
        tap(update.findViewById(R.id.start_update));
        await(() -> OldFixture.dialogText().contains(update.getString(R.string.old_dialog_dur_update_not_disconnect)));
        // The device restarts during that wait.
        fixture.device.restart();
        // Runs past the 100 s the screen allows for the restart.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(102));
        await(() -> OldFixture.dialogText().contains("门锁更新失败"));
        // No dialog holding the update progress bar may still be showing after the failure.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            assertFalse("update dialog open", dialog.isShowing() && dialog.findViewById(R.id.locker_update_progress_bar) != null);
        }
        // The device still runs 0x0124.
        assertEquals(0x0124, fixture.device.softwareVersion);
    }

    @Test
    public void lockOfOtherHardwareRefusingTheFirmwareIsShown() {
        UpdateFirmwareActivity update = firmwareScreen(new byte[600], 0x0102);
        // The device's hardware is changed after the page loaded, while the server still says
        // 0x0100.
        fixture.device.hardwareVersion = 0x0200;
        tap(update.findViewById(R.id.start_update));
        // The device refuses the image, and the page shows the version-mismatch message.
        await(() -> OldFixture.dialogText().contains(update.getString(R.string.old_update_version_not_match)));
        assertEquals(0x0102, fixture.device.softwareVersion);
    }

    @Test
    public void unlockOpensTheLockThenSendsThePendingPasswordDeletes() {
        tap(home.findViewById(R.id.locker_unlock_grid_item));
        // One unlock on the device, and a success dialog.
        await(() -> fixture.device.unlockCount == 1 && OldFixture.dialogText().contains("开锁成功"));
        // Only after the unlock does the app request the pending password deletes.
        await(() -> fixture.server.calls().contains("pwd/del_list.do"));
    }

    @Test
    public void manualUnlockByKeyReachesTheLockByItsStoredMac() {
        // the lock's record as the phone keeps it: its number and the MAC stored when a scan saw it
        LockManager.updateLockMac(fixture.device.lockNo, fixture.device.mac);
        // The key is read back from the local cache, with the MAC saved above.
        Lock key = LockManager.getLockByNo(fixture.device.lockNo);
        // CopyOnWriteArrayList lets await read the steps while the receiver appends to them.
        final List<Boolean> steps = new CopyOnWriteArrayList<>();
        // Both actions are the plain strings shown, not values read from another class.
        IntentFilter filter = new IntentFilter("BleConstants.BC_DEVICE_CONNECTED");
        filter.addAction("BleConstants.BC_DEVICE_INITED");
        home.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records each broadcast's status, or false if the extra is missing.
                steps.add(intent.getBooleanExtra("BleConstants.BC_PARAM_STATUS", false));
            }
        }, filter);
        // The service is created, not bound, and told to unlock by the cached key.
        Robolectric.buildService(BleService.class).create().get().startManualUnlockByKey(key);
        // connected, then the lock's notifications set up
        await(() -> steps.contains(false) || steps.size() == 2);
        // Two successes are expected: the connection, then the lock's notifications set up.
        assertEquals(Arrays.asList(true, true), steps);
    }

    @Test
    public void failedUnlockShowsTheHintUntilConfirmed() {
        // With the device detached, the unlock cannot reach the lock.
        fixture.device.detach();
        tap(home.findViewById(R.id.locker_unlock_grid_item));
        await(() -> OldFixture.dialogText().contains("开锁失败"));
        tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        // Confirming closes the hint, and nothing was unlocked.
        assertTrue(!OldFixture.dialogText().contains("开锁失败") && fixture.device.unlockCount == 0);
    }

    @Test
    public void customPasswordIsSetOnTheLockAndLeavingDropsTheLink() {
        // The auth must allow custom passwords for the screen to set one.
        fixture.server.state().auth(fixture.lockId, fixture.userId).put("allow_custom_pwd", "Y");
        // Waits until the home shows a good connection, so the lock is reachable before the screen
        // opens.
        await(() -> home.getString(R.string.wifi_connection_good).equals(((TextView) home.findViewById(R.id.wifi_status)).getText().toString()));
        tap(home.findViewById(R.id.locker_custom_pwd_home_grid_item));
        // Built through a controller so the test can later take the screen through pause, stop and
        // destroy itself.
        org.robolectric.android.controller.ActivityController<LockerSetPasswordActivity> screen =
                org.robolectric.Robolectric.buildActivity(LockerSetPasswordActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        LockerSetPasswordActivity set = screen.get();
        ((android.widget.EditText) set.findViewById(R.id.edit_password)).setText("246810");
        ((android.widget.EditText) set.findViewById(R.id.edit_confirm_password)).setText("246810");
        tap(set.findViewById(R.id.button_set_password));
        // The password is on the device, in whatever slot it took.
        await(() -> fixture.device.passwords.containsValue("246810"));
        // The screen's bound BLE service still holds the link and a scan is running
        set.getService().startScan(null);
        // A scan is started on the service the screen bound, so there is a scan to drop.
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        // Before leaving, the link is up and the adapter holds at least one scan callback.
        assertTrue(fixture.device.linked() && !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Tearing the screen down must drop the link and the scan.
        screen.pause().stop().destroy();
        assertTrue(!fixture.device.linked() && shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // The screen's one service connection has been unbound.
        assertEquals(1, shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void wipingAllPasswordsGivesTheLockANewSecret() {
        // A password is stored in slot 3, so the wipe has something to remove.
        fixture.device.passwords.put(3, "13579246");
        // A copy of the server's key is kept, so the change can be seen even if the stored array
        // is replaced.
        byte[] before = fixture.server.state().lockKeys.get(fixture.lockId).clone();
        NewLockerSettingActivity settings = settings();
        tap(settings.findViewById(R.id.nfragment_locker_setting_delete_all));
        LockerDeleteAllActivity wipe = next(settings, LockerDeleteAllActivity.class);
        tap(wipe.findViewById(R.id.start));
        // The wipe asks for confirmation in a dialog first.
        tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        // The server's key must differ from before and match the device's key.
        await(() -> !java.util.Arrays.equals(before, fixture.server.state().lockKeys.get(fixture.lockId))
                && java.util.Arrays.equals(fixture.device.key, fixture.server.state().lockKeys.get(fixture.lockId)));
        // The device holds no passwords after the wipe.
        assertTrue(fixture.device.passwords.isEmpty());
    }

    @Test
    public void clockScreenOpenedWithoutAKeyStaysOpenWhenTheServiceConnects() {
        // Started with no intent extras, so the screen has no key to work with.
        SyncTimeActivity sync = Robolectric.buildActivity(SyncTimeActivity.class).setup().get();
        // Runs the queued main-thread work, including the service connection callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sync.isFinishing());
    }
}
