/*
 * Checks what GoPlusApplication's start leaves behind in the G1 sandbox. It starts BleService and
 * registers UnlockReceiver for screen-on and device-unlock broadcasts. With a logged-in user whose
 * in-memory keys were cleared, a second onCreate reloads them through the server's lock list call.
 */
package cn.lorbevio.locker;

import static cn.lorbevio.locker.G1Start.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.UnlockReceiver;
import cn.lorbevio.locker.key.KeyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The process start. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = G1Start.SANDBOX)
public class GoPlusApplicationTest {

    @Test
    public void startsBleServiceAndRegistersTheUnlockReceiver() {
        // Robolectric runs the application's onCreate before the test, so the service start is
        // already queued.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BleService.class.getName(), service.getComponent().getClassName());
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof UnlockReceiver) {
                // The filter must hold both actions, and a later UnlockReceiver wrapper overwrites
                // an earlier result.
                registered = wrapper.getIntentFilter().hasAction(Intent.ACTION_SCREEN_ON)
                        && wrapper.getIntentFilter().hasAction("BleConstants.BC_DEVICE_UNLOCK");
            }
        }
        assertTrue(registered);
    }

    /** With a stored token the stored keys are loaded at start. */
    @Test
    public void storedLoginLoadsTheKeys() throws Exception {
        String phone = G1Start.newUser();
        G1Start.addValidKey(phone, "10.0.0.7", 16);
        // Logging in stores the token that the repeated onCreate finds.
        G1Start.logIn(phone);
        KeyManager.getInstance().refreshKeys();
        G1Start.waitFor(() -> KeyManager.getInstance().getKeyCount() == 1);
        // deinit empties the in-memory list, so any key seen after onCreate must come from the
        // reload.
        KeyManager.getInstance().deinit();
        assertEquals(0, KeyManager.getInstance().getKeyCount());

        ((GoPlusApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals("10.0.0.7", KeyManager.getInstance().getKey(0).getLockerNo());
        // The recorded lock list call shows that the keys came from the server, not from memory.
        assertTrue(SERVER.calls().contains("lock/list.do"));
    }
}
