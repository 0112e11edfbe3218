/*
 * Checks LockManager's static store in one sequence. It clears the store, saves a login, and saves
 * a lock scanned with data only the phone has. It then sets a listed lock with the same number as
 * current and reads back the merged lock. Finally it resets and clears, leaving only the last
 * phone number.
 */
package cn.lorbevio.locker.net.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.bean.Lock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The signed-in user and his locks, kept on the phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class LockManagerTest {

    private static Lock lock(String lockNo) {
        // Builds a lock whose id is "id-" plus its number, so one lock can be looked up either
        // way.
        Lock lock = new Lock();
        lock.setLock_no(lockNo);
        lock.setLock_id("id-" + lockNo);
        return lock;
    }

    @Test
    public void loginAndLocksStayOnThePhoneUntilLogout() {
        LockManager.clear();
        LockManager.saveLoginInfo("13800138000", "token-1", "user-1");
        assertEquals("token-1", LockManager.getAccessToken());
        assertEquals("user-1", LockManager.getCurrentUser().getUserId());

        // what only the phone knows survives a reload of the lock list
        Lock scanned = lock("L1");
        scanned.setMac("AA:BB:CC:DD:EE:FF");
        scanned.setUnlockData(new byte[]{1, 2, 3});
        LockManager.saveLock(scanned);
        Lock listed = lock("L1");
        listed.setRemark_name("前门");
        // The listed copy has no MAC and no unlock data. getCurrentLock returns them from the lock
        // saved earlier under L1, merged with the new remark name.
        LockManager.setCurrentLock(listed);

        Lock current = LockManager.getCurrentLock();
        assertEquals("前门", current.getRemarkName());
        assertEquals("AA:BB:CC:DD:EE:FF", current.getMac());
        assertArrayEquals(new byte[]{1, 2, 3}, current.getUnlockData());
        assertEquals(current, LockManager.getLockById("id-L1"));

        LockManager.reset();
        // After reset and clear, the user, the current lock and the saved locks are gone. The last
        // phone number is kept.
        LockManager.clear();
        assertNull(LockManager.getCurrentUser());
        assertNull(LockManager.getCurrentLock());
        assertNull(LockManager.getLockByNo("L1"));
        assertEquals("13800138000", LockManager.getLastPhone());
    }
}
