/*
 * Calls the static LockerHandler.getKeyListByPage directly with page 1, after the stub server
 * gives the fixture's user a second valid key. The test waits until KeyManager holds that new key,
 * then checks that a broadcast with LockerHandler.KEY_UPDATE_BROADCAST was sent.
 */
package cn.lorbevio.locker.locker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.first.F1Fixture;
import cn.lorbevio.locker.key.KeyManager;

/** LockerHandler (no screen calls it): refresh the keys and tell the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = G1Start.SANDBOX)
public class LockerHandlerTest {
    @Rule
    public final F1Fixture f1 = new F1Fixture();

    @Test
    public void keyRefreshStoresTheKeysAndBroadcasts() throws Exception {
        // The last part comes from System.nanoTime() % 200, so the extra lock rarely clashes with
        // one left by another run.
        String other = G1Start.addValidKey(f1.phone, "10.9.8." + (System.nanoTime() % 200), 16).getString("lock_id");

        LockerHandler.getKeyListByPage(1);

        // The refresh finishes asynchronously, so the new key's arrival is polled.
        G1Start.waitFor(() -> KeyManager.getInstance().getKey(other) != null);
        boolean broadcast = false;
        // Any matching broadcast since application start counts, whatever sent it.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            broadcast |= LockerHandler.KEY_UPDATE_BROADCAST.equals(intent.getAction());
        }
        assertTrue(broadcast);
    }
}
