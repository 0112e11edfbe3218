/*
 * Walks the F1 lock's setting rows one screen at a time: address, clock sync, one-time password,
 * push switches and sound. Each screen is built with the fixture key under PARAM_KEY_ID. The test
 * acts on its views, then checks the outcome in the stub server state or in the simulated device
 * f1.device. Server-side results are awaited with G1Start.waitFor, and results that need the lock
 * to answer are awaited with F1Fixture.waitForLock.
 */
package cn.lorbevio.locker.first.locker.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.F1Fixture;
import cn.lorbevio.stub.server.ServerState;

/** The F1 settings rows: address, clock, one-time password, push switches, sound. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = G1Start.SANDBOX)
public class F1SettingRowsTest {
    @Rule
    public final F1Fixture f1 = new F1Fixture();

    @Test
    public void addressIsSaved() throws Exception {
        LockerSetAddressActivity screen = Robolectric.buildActivity(LockerSetAddressActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();
        // The address is typed only once the screen reports loaded.
        G1Start.waitFor(() -> screen.loaded);
        ((EditText) screen.findViewById(R.id.address_detail)).setText("1 Main Street");

        screen.findViewById(R.id.save).performClick();

        // The save is judged first by the success dialog's literal text, then by the server's lock
        // record.
        G1Start.waitFor(() -> "保存地址成功".equals(F1Fixture.dialogText()));
        assertEquals("1 Main Street", f1.lock().getString("address"));
    }

    @Test
    public void clockIsSetOnTheLock() throws Exception {
        // Puts the simulated lock's clock one hour (3600000 ms) ahead.
        f1.device.clockOffsetMillis = 3600000L;
        SyncTimeActivity screen = Robolectric.buildActivity(SyncTimeActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();
        // The sync runs over BLE, so the button is clicked only after the service is bound.
        G1Start.waitFor(() -> screen.bleService != null);

        screen.syncButton.performClick();

        // device.now() is in seconds, and it is compared with the current time in seconds; before
        // the sync the gap is about 3600, so being within 5 means the clock was set.
        F1Fixture.waitForLock(() -> Math.abs(f1.device.now() - System.currentTimeMillis() / 1000) < 5);
    }

    @Test
    public void oneTimePasswordIsSentToThePhone() throws Exception {
        LockerSetOnePasswordActivity list = Robolectric.buildActivity(LockerSetOnePasswordActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();
        list.findViewById(R.id.add_submit).performClick();
        // The add button starts the send screen, which the test takes over.
        PasswoddetailsActivity send = G1Start.open(PasswoddetailsActivity.class);
        ((EditText) send.findViewById(R.id.phone)).setText("13912345678");
        ((EditText) send.findViewById(R.id.locker_comment)).setText("Guest");

        send.findViewById(R.id.submit).performClick();

        // The dialog shows the phone split 3-4-4, so "13912345678" appears as "139-1234-5678".
        G1Start.waitFor(() -> F1Fixture.dialogText() != null && F1Fixture.dialogText().contains("139-1234-5678"));
        JSONObject pwd = ServerState.first(G1Start.SERVER.state().pwds, "lock_id", f1.lockId);
        assertEquals("1", pwd.getString("pwd_type"));
        // The list is asked again so that it includes the password just sent.
        list.requestPasswordList();
        G1Start.waitFor(() -> list.passwordAdapter.getCount() == 1);
        // A freshly issued password shows 23 h 59 min left.
        assertEquals("剩余23小时59分钟", ((android.widget.TextView) list.passwordAdapter.getView(0, null, null).findViewById(R.id.time)).getText().toString());
    }

    @Test
    public void pushSwitchesAreSavedOnLeaving() throws Exception {
        LockerNotificationSettingActivity screen = Robolectric.buildActivity(LockerNotificationSettingActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();
        // The switches are read only after the server holds a push config for this lock.
        G1Start.waitFor(() -> G1Start.SERVER.state().pushConfigs.containsKey(f1.lockId));
        CompoundButton doorUnlocked = (CompoundButton) screen.findViewById(R.id.notification_door_unlocked);
        G1Start.waitFor(doorUnlocked::isChecked);

        doorUnlocked.setChecked(false);
        // Leaving the screen is what sends the switches.
        screen.onBackPressed();

        // Unchecking the door-unlocked switch is saved as door_no_close "N".
        G1Start.waitFor(() -> "N".equals(G1Start.SERVER.state().pushConfigs.get(f1.lockId).getString("door_no_close")));
        // The untouched network switch keeps "Y".
        assertEquals("Y", G1Start.SERVER.state().pushConfigs.get(f1.lockId).getString("lock_no_network"));
    }

    @Test
    public void pushSwitchesLeftByAnotherLockAreNotSaved() throws Exception {
        // the door switch as the screen of another lock left it
        cn.lorbevio.base.utils.PreferenceUtils.put("mNotificationDoorUnlocked", true);
        // The server config disagrees with the preference, with door_no_close "N" against a door
        // switch saved as on.
        JSONObject config = new JSONObject().fluentPut("lock_longtimes_no_open", "N").fluentPut("lock_no_network", "Y")
                .fluentPut("door_no_close", "N").fluentPut("key_open_door", "N");
        // The test keeps this same object, so what the server saves into it can be read back
        // through config.
        G1Start.SERVER.state().pushConfigs.put(f1.lockId, config);
        LockerNotificationSettingActivity screen = Robolectric.buildActivity(LockerNotificationSettingActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();
        CompoundButton wifi = (CompoundButton) screen.findViewById(R.id.notification_wifi_disconnect);
        // The network switch turning on shows the screen has applied the server config.
        G1Start.waitFor(wifi::isChecked);

        screen.onBackPressed();

        // pwd_manytimes_error is absent from the seeded config, so its "Y" shows the save
        // happened.
        G1Start.waitFor(() -> "Y".equals(config.getString("pwd_manytimes_error")));
        // The door value stays "N", meaning the preference left by another lock was not sent.
        assertEquals("N", config.getString("door_no_close"));
    }

    @Test
    public void soundOffIsSetOnTheLockAndSaved() throws Exception {
        LockerNotificationSoundSettingActivity screen = Robolectric.buildActivity(LockerNotificationSoundSettingActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();
        CompoundButton sound = (CompoundButton) screen.findViewById(R.id.toggle_all_notification_sound);
        // Waits for both the server sound config and the switch showing it as on.
        G1Start.waitFor(() -> G1Start.SERVER.state().voiceConfigs.containsKey(f1.lockId) && sound.isChecked());

        sound.setChecked(false);

        // Turning the switch off saves operation "N" after the lock has been told.
        F1Fixture.waitForLock(() -> "N".equals(G1Start.SERVER.state().voiceConfigs.get(f1.lockId).getString("operation")));
        // The simulated lock's audioMode ends at 1.
        assertEquals(1, f1.device.audioMode);
    }
}
