/*
 * The static methods share two stores. Sign-in state (token, user id, phone and last phone) lives
 * in private SharedPreferences, and the lock map, keyed by lock number, is loaded lazily from a
 * serialized file in the app's files folder. Every change to the map is written back to that file
 * at once. Logout removes only the sign-in keys; saved locks stay until a different user id signs
 * in. The current lock is a static reference into the map and is lost when the process ends. The
 * instance exists only so getCurrentUser can return something non-null and give access to
 * getUserId.
 */
package cn.lorbevio.locker.net.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.utils.log.model.LogBean;

import org.litepal.LitePal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user and his locks, kept on the phone: token, user id and phone in preferences,
 * the locks from lock/list.do in a file, keyed by lock number. The current lock is the one the
 * user opened last; it lives only in memory.
 */
public class LockManager {

    private static final String PREFS_NAME = "lock_manager";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_LAST_PHONE = "last_phone";
    /**
     * Name of the file under getFilesDir that holds the serialized lock map.
     */
    private static final String LOCKS_FILE = "locks.dat";

    private static LockManager instance;
    private static Lock currentLock;
    /**
     * null until getLocks first reads the file; after that the in-memory map is the one read, and
     * the file is only written.
     */
    private static Map<String, Lock> locks;

    /**
     * Lazily created single instance; it holds no state of its own.
     */
    public static synchronized LockManager getInstance() {
        if (instance == null) {
            instance = new LockManager();
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getUserId() {
        // Empty string, never null, when no user is stored.
        return prefs().getString(KEY_USER_ID, "");
    }

    /**
     * The signed-in user, or null when nobody is signed in.
     */
    public static LockManager getCurrentUser() {
        // Signed in means a non-empty token; the returned instance is the same shared one for any
        // user.
        return TextUtils.isEmpty(getToken()) ? null : getInstance();
    }

    public static LockManager getUser() {
        return getCurrentUser();
    }

    public static String getToken() {
        return prefs().getString(KEY_TOKEN, "");
    }

    public static String getAccessToken() {
        return getToken();
    }

    public static String getPhone() {
        return prefs().getString(KEY_PHONE, "");
    }

    /**
     * The phone last signed in with; it stays after logout so the login page can show it.
     */
    public static String getLastPhone() {
        return prefs().getString(KEY_LAST_PHONE, "");
    }

    public static boolean saveLoginInfo(String phone, String token, String userId) {
        // Read before the new values are written, so it is the previous sign-in's id.
        String oldUserId = prefs().getString(KEY_USER_ID, "");
        // Another user's locks are not kept.
        if (!TextUtils.isEmpty(oldUserId) && !oldUserId.equals(userId)) {
            clear();
        }
        // commit writes synchronously and returns false when the write fails, so the caller learns
        // whether the sign-in was stored.
        return prefs().edit()
                .putString(KEY_PHONE, phone)
                .putString(KEY_LAST_PHONE, phone)
                .putString(KEY_TOKEN, token)
                .putString(KEY_USER_ID, userId)
                .commit();
    }

    public static void onLoginPageShown() {
        reset();
    }

    /**
     * Signs the user out: token, user id, phone and current lock go; the last phone stays.
     */
    public static void reset() {
        currentLock = null;
        // The lock map and its file are not touched, so the same user finds his locks again after
        // signing in.
        prefs().edit().remove(KEY_TOKEN).remove(KEY_USER_ID).remove(KEY_PHONE).commit();
    }

    /**
     * Forgets every saved lock.
     */
    public static synchronized void clear() {
        currentLock = null;
        // getLocks loads the file first if needed, so the cleared map is what gets written.
        getLocks().clear();
        // Writes the empty map, so the file keeps no lock afterwards.
        storeLocks();
    }

    public static Lock getCurrentLock() {
        return currentLock;
    }

    public static Lock getLock() {
        return currentLock;
    }

    public static Lock readLockData() {
        return currentLock;
    }

    public static void setCurrentLock(Lock lock) {
        // The lock is stored before it becomes current; a lock with no number is not stored but
        // still becomes current.
        currentLock = (lock == null) ? null : saveLock(lock);
    }

    public static void clearCurrentLock(Lock lock) {
        if (lock != null) {
            // Removes the lock from the saved map and file as well, not just the current
            // reference.
            deleteLock(lock.getLockNo());
        }
        currentLock = null;
    }

    public static synchronized Lock getLockByNo(String lockNo) {
        if (TextUtils.isEmpty(lockNo)) {
            // A null or empty number gives null without loading the map.
            return null;
        }
        return getLocks().get(lockNo);
    }

    public static Lock getLock(String lockNo) {
        return getLockByNo(lockNo);
    }

    public static Lock findLock(String lockNo) {
        return getLockByNo(lockNo);
    }

    public static synchronized Lock getLockById(String lockId) {
        // A linear scan over every saved lock; a null id matches nothing and gives null.
        for (Lock lock : getLocks().values()) {
            if (lockId != null && lockId.equals(lock.getLockId())) {
                return lock;
            }
        }
        return null;
    }

    public static synchronized List<Lock> getLocksList() {
        // A copy in saved order, so callers can change the list without changing the map.
        return new ArrayList<>(getLocks().values());
    }

    /**
     * Stores the lock under its number and returns the stored copy. A lock from the server takes
     * what only the phone knows (MAC, versions, unlock data) from the copy stored before.
     */
    public static synchronized Lock saveLock(Lock lock) {
        if (lock == null || TextUtils.isEmpty(lock.getLockNo())) {
            // A null lock or one without a number is returned unchanged and nothing is stored.
            return lock;
        }
        Lock stored = getLocks().get(lock.getLockNo());
        // The merge runs only for a different object with the same number and no unlock data of
        // its own; passing the stored object itself skips it.
        if (stored != null && stored != lock && lock.getUnlockData() == null) {
            // The incoming MAC is kept aside so a fresh non-empty MAC wins over the one
            // setLocalData brings from the stored copy.
            String mac = lock.getMac();
            lock.setLocalData(stored);
            if (!TextUtils.isEmpty(mac)) {
                lock.setMac(mac);
            }
        }
        getLocks().put(lock.getLockNo(), lock);
        // If the current lock is an older object with this number, it is moved to the new one so
        // both point to the same lock.
        if (currentLock != null && currentLock != lock && lock.getLockNo().equals(currentLock.getLockNo())) {
            currentLock = lock;
        }
        storeLocks();
        return lock;
    }

    public static void insertLock(Lock lock) {
        saveLock(lock);
    }

    public static void updateLock(Lock lock) {
        saveLock(lock);
    }

    public static synchronized void deleteLock(String lockNo) {
        // The file is rewritten only when something was actually removed.
        if (lockNo != null && getLocks().remove(lockNo) != null) {
            storeLocks();
        }
        // The current lock is cleared when its number matches, even if it was not in the map.
        if (currentLock != null && lockNo != null && lockNo.equals(currentLock.getLockNo())) {
            currentLock = null;
        }
    }

    public static void updateLockMac(String lockNo, String mac) {
        Lock lock = getLockByNo(lockNo);
        // An empty MAC or unknown number changes nothing.
        if (lock != null && !TextUtils.isEmpty(mac)) {
            lock.setMac(mac);
            saveLock(lock);
        }
    }

    public static void updateLockMac(String lockNo, String type, String mac) {
        Lock lock = getLockByNo(lockNo);
        if (lock != null && !TextUtils.isEmpty(mac)) {
            lock.setMac(mac);
            if (!TextUtils.isEmpty(type)) {
                // A type that is not a valid short throws NumberFormatException here, before
                // saveLock runs.
                lock.setType(Short.parseShort(type));
            }
            saveLock(lock);
        }
    }

    private static File locksFile() {
        return new File(AppContext.getContext().getFilesDir(), LOCKS_FILE);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Lock> getLocks() {
        if (locks == null) {
            locks = new LinkedHashMap<>();
            File file = locksFile();
            // No file means an empty map, e.g. on first start.
            if (file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    locks.putAll((Map<String, Lock>) in.readObject());
                } catch (Exception e) {
                    // An unreadable file is only logged; the map stays empty and the next store
                    // overwrites the file.
                    e.printStackTrace();
                }
            }
        }
        return locks;
    }

    private static void storeLocks() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(locksFile()))) {
            // The map is copied before it is written, and the whole map is rewritten on every
            // change.
            out.writeObject(new LinkedHashMap<>(getLocks()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The current lock in one line for an uploaded log batch, or "no lock".
     */
    public static String getLockerInfo() {
        Lock lock = getCurrentLock();
        if (lock == null) {
            return "no lock";
        }
        // Fields that are null appear as "null", e.g. "lock_id=7, lock_no=A1, type=2, kind=null,
        // mac=null".
        return "lock_id=" + lock.getLockId() + ", lock_no=" + lock.getLockNo() + ", type=" + lock.getLockType()
                + ", kind=" + lock.getLockKind() + ", mac=" + lock.getMac();
    }

    /**
     * Keeps log lines that could not be uploaded (LitePal), for a later upload.
     */
    public static void saveLogs(List<LogBean> logs) {
        for (LogBean log : logs) {
            // Each line is saved as a new LogBean row built from the fields, so the same list
            // saved twice gives duplicate rows.
            new LogBean(log.tag, log.time, log.msg, log.isError).save();
        }
    }

    public static List<LogBean> getLogsFromDb() {
        // The "id > 0" condition matches every stored row.
        return new ArrayList<>(LitePal.where("id > ?", "0").find(LogBean.class));
    }

    public static void clearLogs() {
        for (LogBean log : getLogsFromDb()) {
            // Rows are deleted one at a time by their LitePal id, so lines saved after the read
            // stay in the database.
            LitePal.delete(LogBean.class, log.getBaseObjId());
        }
    }
}
