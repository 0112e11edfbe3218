/*
 * Runs a firmware update end to end. The test publishes a 700-byte image for type 16 and the
 * device's hardware version, one version above the device's current one. It opens
 * UpdateFirmwareActivity for the fixture's lock, waits for the latest version to show and starts
 * the update. It then waits for repeated 0x600D frames on the device and advances the main looper
 * so the screen's timed progress can finish. Finally it expects the new version both on the device
 * and in the server's lock record.
 */
package cn.lorbevio.locker.locker.setting;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.F1Fixture;

/** A lock's firmware update as the settings screens open it: download, MD5, BLE packets, new version reported. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = G1Start.SANDBOX)
public class UpdateFirmwareTest {
    @Rule
    public final F1Fixture f1 = new F1Fixture();

    @Test
    public void newFirmwareIsWrittenToTheLockAndReported() throws Exception {
        // Device and server record both start at 0x0110, so the published version 0x0111 (273) is
        // newer; the record stores versions as decimal strings.
        f1.device.softwareVersion = 0x0110;
        f1.lock().put("hardware_version", String.valueOf(f1.device.hardwareVersion));
        f1.lock().put("software_version", String.valueOf(f1.device.softwareVersion));
        byte[] image = new byte[700];
        // Each byte holds the low 8 bits of its index, so the image repeats the pattern 0..255
        // until it reaches 700 bytes.
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        int newVersion = f1.device.softwareVersion + 1;
        G1Start.SERVER.state().publishFirmware(16, String.valueOf(f1.device.hardwareVersion), String.valueOf(newVersion), image);
        Bundle extra = new Bundle();
        extra.putString("PARAM_KEY_ID", f1.lockId);
        UpdateFirmwareActivity screen = Robolectric.buildActivity(UpdateFirmwareActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        android.widget.TextView latest = (android.widget.TextView) screen.findViewById(R.id.latest_firmware_version);
        G1Start.waitFor(() -> latest.getText().length() > 0);

        screen.findViewById(R.id.start_update).performClick();

        // The first and last 0x600D in the received list must be at least two entries apart, so
        // the value arrived at least twice with something between. A single occurrence gives 0,
        // and two adjacent ones give 1.
        F1Fixture.waitForLock(() -> f1.device.received.lastIndexOf(0x600D) - f1.device.received.indexOf(0x600D) >= 2);
        // the screen shows 100 s of progress before it sets the check code: let that time pass
        for (int attempt = 1; f1.device.softwareVersion != newVersion; attempt++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(105));
            try {
                F1Fixture.waitForLock(() -> f1.device.softwareVersion == newVersion);
            } catch (AssertionError stillSending) {
                // Up to three rounds of 105 s of looper time. A timeout in rounds one and two is
                // swallowed and time is advanced again; the third is rethrown.
                if (attempt == 3) {
                    throw stillSending;
                }
            }
        }
        // The app must also report the new version to the server, where it is stored as the
        // decimal string "273".
        G1Start.waitFor(() -> String.valueOf(newVersion).equals(f1.lock().getString("software_version")));
    }
}
