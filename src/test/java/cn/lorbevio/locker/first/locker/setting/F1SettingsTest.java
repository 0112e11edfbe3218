/*
 * Tests the F1 settings rows for rename, custom password, delete-all-passwords, firmware, help and
 * lock deletion. Each screen is built against the fixture lock under PARAM_KEY_ID. Outcomes are
 * read from the stub server state, from f1.device, or from the dialog text reported by F1Fixture.
 * Steps that talk to the lock first wait for the screen's bleService and then wait with
 * F1Fixture.waitForLock.
 */
package cn.lorbevio.locker.first.locker.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.F1Fixture;
import cn.lorbevio.locker.key.KeyManager;

/** The F1 settings rows: rename, custom password, delete all passwords, delete the lock, firmware versions, help. */
@RunWith(RobolectricTestRunner.class)
public class F1SettingsTest {
    @Rule
    public final F1Fixture f1 = new F1Fixture();

    @Test
    public void renameSavesTheRemarkName() throws Exception {
        LockerSetCommentActivity screen = Robolectric.buildActivity(LockerSetCommentActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();
        ((EditText) screen.findViewById(R.id.lock_comment)).setText("Front door");

        screen.findViewById(R.id.save).performClick();

        // The server's lock record is checked first, then the app's key.
        G1Start.waitFor(() -> "Front door".equals(f1.lock().getString("remark_name")));
        // The server stores the name before it answers; the app's key takes it with the answer.
        G1Start.waitFor(() -> "Front door".equals(KeyManager.getInstance().getKey(f1.lockId).getLockerComment()));
    }

    @Test
    public void customPasswordIsSetOnTheLock() throws Exception {
        LockerSetPasswordActivity screen = Robolectric.buildActivity(LockerSetPasswordActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();
        ((EditText) screen.findViewById(R.id.new_passwd)).setText("135790");
        ((EditText) screen.findViewById(R.id.confirm_new_passwd)).setText("135790");
        // The password goes to the lock over BLE, so the click waits for the bound service.
        G1Start.waitFor(() -> screen.bleService != null);

        screen.findViewById(R.id.confirm).performClick();

        // The simulated lock stores passwords in a map, so the new one is looked up by value.
        F1Fixture.waitForLock(() -> f1.device.passwords.containsValue("135790"));
        F1Fixture.waitForLock(() -> screen.getString(R.string.set_customize_password_succ).equals(F1Fixture.dialogText()));
    }

    @Test
    public void customPasswordShorterThanSixIsRefused() throws Exception {
        LockerSetPasswordActivity screen = Robolectric.buildActivity(LockerSetPasswordActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();
        ((EditText) screen.findViewById(R.id.new_passwd)).setText("12345");
        ((EditText) screen.findViewById(R.id.confirm_new_passwd)).setText("12345");

        // validateInputs is called directly, so five digits are refused without a click or any BLE
        // traffic.
        assertFalse(screen.validateInputs());
        assertEquals(screen.getString(R.string.set_customize_password_password_too_short), F1Fixture.dialogText());
    }

    @Test
    public void deleteAllPasswordsReKeysTheLock() throws Exception {
        // Cloned so the old bytes survive in case the device key array changes in place.
        byte[] oldKey = f1.device.key.clone();
        LockerDeleteAllActivity screen = Robolectric.buildActivity(LockerDeleteAllActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();
        G1Start.waitFor(() -> screen.bleService != null);

        screen.findViewById(R.id.start_delete).performClick();

        F1Fixture.waitForLock(() -> screen.getString(R.string.reset_secret_succ).equals(F1Fixture.dialogText()));
        // The lock's key must change.
        assertFalse(java.util.Arrays.equals(oldKey, f1.device.key));
        // The server must hold the new key as Base64 without line breaks.
        assertArrayEquals(f1.device.key, Base64.decode(G1Start.SERVER.state().lockKeyBase64(f1.lockId), Base64.NO_WRAP));
    }

    @Test
    public void firmwareScreenShowsTheLockVersionAndTheLatest() throws Exception {
        // The lock's stored software_version "273" is shown as "1.1.1" on the screen.
        f1.lock().put("software_version", "273");
        // Publishes firmware "274" for lock type 16 with a 16-byte zero image and a description.
        G1Start.SERVER.state().publishFirmware(16, "1", "274", new byte[16]).put("description", "1.1.2 new");
        cn.lorbevio.locker.ble.BleInterface.mType = 16; // the screen asks for the type of the lock last connected (the home's unlock)
        UpdateFirmwareActivity screen = Robolectric.buildActivity(UpdateFirmwareActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();

        // The latest-version row shows the published description, not the version number.
        G1Start.waitFor(() -> "1.1.2 new".equals(screen.latestVersionText.getText().toString()));
        assertEquals("1.1.1", screen.currentVersionText.getText().toString());
    }

    @Test
    public void helpCopiesTheServiceAccount() throws Exception {
        LockerHelpActivity screen = Robolectric.buildActivity(LockerHelpActivity.class).setup().get();

        screen.findViewById(R.id.copy_bt).performClick();

        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) screen.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The copy button puts the account text on the system clipboard.
        assertEquals("ExampleLock", clipboard.getText().toString());
    }

    @Test
    public void longPressDeletesTheLockOnTheServerOnly() throws Exception {
        DeleteLockerActivity screen = Robolectric.buildActivity(DeleteLockerActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();

        // Deletion is triggered by a long click, not a plain click.
        screen.findViewById(R.id.start_delete).performLongClick();

        G1Start.waitFor(screen::isFinishing);
        // The screen finishes with RESULT_OK, the owner's authorization is gone from the server,
        // and the simulated lock stays bound.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNull(G1Start.SERVER.state().auth(f1.lockId, G1Start.userId(f1.phone)));
        assertTrue(f1.device.bound);
    }
}
