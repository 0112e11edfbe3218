/*
 * Tests SetLockerPWActivity against the lock simulated by the F1Fixture rule. open() builds the
 * screen with the fixture's lock id, waits until reset is clickable and types the same password
 * into both fields. A six-character password must reach the device and be recorded on the server
 * with pwd_type "0". A five-character one must be refused with the too-short message and never
 * reach the device.
 */
package cn.lorbevio.locker.locker.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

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

/** The lock's function (admin) password, opened as the about screens open it; at least 6 characters. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = G1Start.SANDBOX)
public class FunctionPasswordTest {
    @Rule
    public final F1Fixture f1 = new F1Fixture();

    /**
     * The key-id extra name carries the class-name prefix, unlike the plain PARAM_KEY_ID other
     * screens take. The test treats reset becoming clickable as the screen being ready for input.
     */
    private SetLockerPWActivity open(String password) throws Exception {
        Bundle extra = new Bundle();
        extra.putString("SetLockerPWActivity.PARAM_KEY_ID", f1.lockId);
        SetLockerPWActivity screen = Robolectric.buildActivity(SetLockerPWActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        G1Start.waitFor(() -> screen.findViewById(R.id.reset).isClickable());
        ((EditText) screen.findViewById(R.id.new_passwd)).setText(password);
        ((EditText) screen.findViewById(R.id.confirm_new_passwd)).setText(password);
        return screen;
    }

    @Test
    public void functionPasswordIsSetOnTheLock() throws Exception {
        SetLockerPWActivity screen = open("246802");

        screen.findViewById(R.id.reset).performClick();

        // waitForLock is used because the result depends on the exchange with the simulated lock;
        // the dialog text is compared with the screen's own success string.
        F1Fixture.waitForLock(() -> screen.getString(R.string.reset_locker_succ).equals(F1Fixture.dialogText()));
        assertTrue(f1.device.passwords.containsValue("246802"));
        assertEquals("0", ServerState.first(G1Start.SERVER.state().pwds, "pwd_text", "246802").getString("pwd_type"));
    }

    @Test
    public void shorterThanSixIsRefused() throws Exception {
        SetLockerPWActivity screen = open("24680");

        screen.findViewById(R.id.reset).performClick();

        // Checked right after the click with no wait, so the refusal is expected before anything
        // is sent to the lock.
        assertEquals(screen.getString(R.string.reset_locker_password_too_short), F1Fixture.dialogText());
        assertFalse(f1.device.passwords.containsValue("24680"));
    }
}
