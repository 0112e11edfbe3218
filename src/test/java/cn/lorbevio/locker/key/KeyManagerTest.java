/*
 * Checks the KeyManager singleton against the stub server. Keys given to a freshly created user
 * are fetched by refreshKeys, counted and announced by a KEY_UPDATE_BROADCAST intent. They also
 * survive deinit followed by loadKeys from the per-user store. A second test gives keys whose
 * windows are current, past and future, and only the current one passes lookup and the permission
 * checks.
 */
package cn.lorbevio.locker.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.inputs.KeyPermissionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The user's keys, kept in the per-user database; a key is valid within its window. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = G1Start.SANDBOX)
public class KeyManagerTest {

    @Test
    public void keysFromTheServerAreStoredForTheUser() throws Exception {
        String phone = G1Start.newUser();
        G1Start.addValidKey(phone, "10.0.1.1", 16);
        G1Start.addValidKey(phone, "10.0.1.2", 21);
        G1Start.logIn(phone);
        KeyManager.getInstance().refreshKeys();
        // refreshKeys completes asynchronously, so the count is polled rather than read right
        // away.
        G1Start.waitFor(() -> KeyManager.getInstance().getKeyCount() == 2);
        boolean broadcast = false;
        // Every broadcast the application has sent is scanned; one matching action is enough.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            broadcast |= "KEY_UPDATE_BROADCAST".equals(intent.getAction());
        }
        assertTrue(broadcast);

        // deinit drops the keys held in memory, so the count after loadKeys can only come from the
        // stored copy. The test also expects index 1 to hold the type-21 key, the second one
        // added.
        KeyManager.getInstance().deinit();
        KeyManager.getInstance().loadKeys();
        assertEquals(2, KeyManager.getInstance().getKeyCount());
        assertEquals(21, KeyManager.getInstance().getKey(1).getLockerType());
    }

    @Test
    public void onlyKeysWithinTheirWindowAreValid() throws Exception {
        long now = System.currentTimeMillis();
        String phone = G1Start.newUser();
        G1Start.addKey(phone, "10.0.2.1", 16, now - 3600000L, now + 3600000L);
        G1Start.addKey(phone, "10.0.2.2", 16, now - 7200000L, now - 3600000L);
        G1Start.addKey(phone, "10.0.2.3", 16, now + 3600000L, now + 7200000L);
        G1Start.logIn(phone);
        KeyManager.getInstance().refreshKeys();
        // All three keys are stored, whatever their window.
        G1Start.waitFor(() -> KeyManager.getInstance().getKeyCount() == 3);
        KeyManager keys = KeyManager.getInstance();
        // findKeyId returns null for keys outside their window, while getKey still returns them
        // for the permission check.
        assertEquals("10.0.2.1", keys.findKeyId("10.0.2.1").getLockerNo());
        assertNull(keys.findKeyId("10.0.2.2"));
        assertNull(keys.findKeyId("10.0.2.3"));
        assertTrue(KeyPermissionChecker.hasPermission(keys.getKey("10.0.2.1")));
        assertFalse(KeyPermissionChecker.hasPermission(keys.getKey("10.0.2.2")));
        assertFalse(keys.authLocker("10.0.2.3"));
    }
}
