/*
 * Runs LockController's G2 unlock and power query against a LockServer started for each test and a
 * SimulatedLock attached as the device in range. setUp registers a user, signs in, and adds a lock
 * carrying the device's key to the server. It also saves the same login and lock into LockManager,
 * so each test starts from a bound lock the app already knows. Callbacks report through one-slot
 * arrays, and waitUntil advances the main looper while polling so that work posted to it runs.
 * Tests then read the device's counters and the server's history lists.
 */
package cn.lorbevio.locker.addlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.stub.device.SimulatedLock;
import cn.lorbevio.stub.server.LockServer;

/** The G2 unlock as the lock home runs it, then the lock's log and power. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class LockControllerTest {

    /**
     * Counts tests across the run, giving each lock its own address and MAC suffix.
     */
    private static int locks;
    private LockServer server;
    private SimulatedLock device;
    private Lock lock;
    private String lockId;
    private String userId;

    @Before
    public void setUp() {
        server = LockServer.start();
        userId = server.state().registerUser("13800000001", "secret1");
        String token = server.state().signIn(userId, "phone-1");
        // A lock of its own for each test: the app keeps its locks and links for the whole run.
        int n = ++locks;
        device = new SimulatedLock("10.1.2." + n, String.format("AA:BB:CC:DD:EE:%02X", n), 22);
        // Marked bound so the device behaves as a lock that is already bound.
        device.bound = true;
        lockId = server.state().addLock(userId, device.lockNo, 22, device.key);
        LockManager.saveLoginInfo("13800000001", token, userId);
        lock = new Lock();
        lock.setLock_no(device.lockNo);
        lock.setLock_id(lockId);
        lock.setType((short) 22);
        LockManager.saveLock(lock);
        device.attach();
    }

    @After
    public void tearDown() {
        // Detaches the device and stops the server after every test, so the next setUp starts both
        // afresh.
        device.detach();
        server.stop();
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // Up to 600 rounds, each advancing the main looper's clock by 50 ms (30 s in all) and
        // sleeping 5 ms for background threads. The final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(done.call());
    }

    private String unlock() throws Exception {
        final String[] result = {null};
        // The result is "ok" on success, or the failure code and message joined by a space, so
        // tests match on a code prefix.
        LockController.unlock(lock, new LockController.UnlockCallback() {
            @Override
            public void unLockSuc() {
                result[0] = "ok";
            }

            @Override
            public void unLockFail(int i, String message) {
                result[0] = i + " " + message;
            }
        });
        waitUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void unlockOpensTheDoorThenUploadsAndClearsTheLog() throws Exception {
        device.openBy(1, 3);

        assertEquals("ok", unlock());
        assertEquals(1, device.unlockCount);

        // The device's log must be emptied once uploaded, and the server must hold two opening
        // records, the first with op_way 1.
        waitUntil(() -> device.history.isEmpty());
        assertEquals(2, server.state().openHistory.size());
        assertEquals(1, server.state().openHistory.get(0).getIntValue("op_way"));
        waitUntil(() -> !server.state().powerHistory.isEmpty());
    }

    @Test
    public void lockRefusesACommandSignedWithAnotherKey() throws Exception {
        // Replaces the server's copy of the lock key with a different 16-byte array, so the
        // commands it signs no longer match the device's key.
        server.state().lockKeys.put(lockId, new byte[16]);

        // Failure code 1 is expected, and the door must stay shut.
        assertTrue(unlock().startsWith("1 "));
        assertEquals(0, device.unlockCount);
    }

    @Test
    public void secondUnlockWithinFourSecondsIsRefused() throws Exception {
        assertEquals("ok", unlock());
        // A second unlock straight after the first fails with code 100 and leaves the count at 1.
        assertTrue(unlock().startsWith("100 "));
        assertEquals(1, device.unlockCount);
    }

    @Test
    public void lockOutOfRangeFailsAsNotFound() throws Exception {
        // Registered with the server and the app but never attached, so the app cannot find it.
        SimulatedLock away = new SimulatedLock("10.9.9." + locks, "AA:BB:CC:DD:EF:01", 22);
        lock = new Lock();
        lock.setLock_no(away.lockNo);
        lock.setLock_id(server.state().addLock(userId, away.lockNo, 22, away.key));
        lock.setType((short) 22);
        LockManager.saveLock(lock);

        assertTrue(unlock().startsWith("2 "));
    }

    @Test
    public void silentLockTimesOutAndDropsTheCachedCommand() throws Exception {
        // A silent device never answers, so the unlock must end in timeout code 6.
        device.silent = true;

        assertTrue(unlock().startsWith("6 "));
        // After the timeout, the saved lock must no longer hold cached unlock data.
        assertEquals(null, LockManager.getLockByNo(device.lockNo).getUnlockData());
    }

    @Test
    public void powerIsReadAndUploaded() throws Exception {
        device.power = 64;
        // -1 marks that no callback has run yet; onFailure writes -2, so the wait also ends on
        // failure.
        final int[] power = {-1};
        LockController.queryPower(lock, new LockController.PowerCallback() {
            @Override
            public void onSuccess(int value) {
                power[0] = value;
            }

            @Override
            public void onFailure() {
                power[0] = -2;
            }
        });
        waitUntil(() -> power[0] != -1);
        assertEquals(64, power[0]);
        waitUntil(() -> !server.state().powerHistory.isEmpty());
        // The 64 set on the device must come back through the callback and then reach the server's
        // power history.
        assertEquals(64, server.state().powerHistory.get(0).getIntValue("power"));
    }
}
