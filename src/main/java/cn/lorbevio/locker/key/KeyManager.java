/*
 * Keeps the signed-in user's keys in two in-memory collections and an xUtils SQLite database in
 * the app cache directory whose file name is the user id. init and _init open or reopen that
 * database and reload both collections from it. refreshKeys fetches the server's list, updateKeys
 * inserts, updates or deletes rows to match it, and notifyChanged reloads memory, notifies
 * Observers and starts a thread that fetches unlock command bytes for keys stored without them.
 * Lookups match by key id, lock id or lock number, which is compared ignoring case, and some of
 * them accept a key only inside its start/end time window. The map and list hold the same Key
 * objects, and every method that adds or removes keys changes both.
 */
package cn.lorbevio.locker.key;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.network.NetworkUtils;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.utils.DataUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;

/**
 * Observers get notifyObservers with no argument from notifyChanged, so they must re-read keys
 * through getKeys or getItem.
 */
public class KeyManager extends Observable {
    /**
     * Created eagerly when the class loads; the constructor only registers a preference listener
     * and opens no database.
     */
    private static KeyManager _instance = new KeyManager();
    /**
     * Stays null until _init runs; deinit resets it to null, while logout closes it but keeps the
     * closed handle, which the next _init replaces.
     */
    private DbUtils mDB = null;
    /**
     * Key id to Key, used to reject duplicate ids and for direct lookup; Hashtable throws
     * NullPointerException for a null key id.
     */
    private Hashtable<String, Key> mKeyTable = new Hashtable<>();
    /**
     * The same Key objects as the map, kept sorted by Key.KeyComparator, so positions given to
     * getItem follow that order.
     */
    private final List<Key> mKeys = Collections.synchronizedList(new ArrayList<Key>());
    /**
     * Non-null while a GetKeyDataThread still has requests pending; notifyChanged starts a new
     * thread only when this is null.
     */
    private GetKeyDataThread mThread;

    public static KeyManager getInstance() {
        return _instance;
    }

    private KeyManager() {
        // The registered listener only logs each change.
        PreferenceUtils.setOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                LogUtils.d("change:" + sharedPreferences + "," + key);
            }
        });
    }

    /**
     * Ensures mDB is an open handle on the current user's database, choosing the external cache
     * directory when there is one and the internal cache otherwise.
     */
    private synchronized void _init() {
        Context context = GoPlusApplication.getApplication();

        String cachePath;
        // getExternalCacheDir returns null when external storage is unavailable, hence the
        // fallback.
        File dir = context.getExternalCacheDir();
        if (dir != null) {
            cachePath = dir.getAbsolutePath();
        } else {
            cachePath = context.getCacheDir().getAbsolutePath();
        }

        String cacheName = currentUserId();
        File dbPath = new File(cachePath, cacheName);
        // When the user's file is absent, the held handle is dropped so DbUtils.create below makes
        // a fresh database at that path; the empty catch also absorbs mDB being null.
        if (!dbPath.exists()) {
            try {
                mDB.close();
            } catch (Exception e) {
            }
            mDB = null;
        }

        try {
            // A null mDB throws here and the outer catch leaves it null; a handle that is no
            // longer open is closed and dropped as well.
            if (!mDB.getDatabase().isOpen()) {
                try {
                    mDB.close();
                } catch (Exception e) {
                }
                mDB = null;
            }
        } catch (Exception e) {
            mDB = null;
        }

        // Only reached with no usable handle, so an open database is reused rather than opened
        // twice.
        if (mDB == null) {
            mDB = DbUtils.create(context, cachePath, cacheName);
            mDB.configAllowTransaction(true);
            mDB.configDebug(false);
        }
    }

    /**
     * The user signed in on the first login screens, or else the one the mvp login screens signed
     * in (their lock homes keep the same keys).
     */
    private static String currentUserId() {
        // An empty or null id from AccountManager falls back to LockManager's user id.
        String userId = AccountManager.currentUserId();
        return TextUtils.isEmpty(userId) ? LockManager.getInstance().getUserId() : userId;
    }

    /**
     * Does nothing when neither source has a user id; otherwise replaces the in-memory keys with
     * every row stored in the database.
     */
    public synchronized void init() {
        String currentUserId = currentUserId();
        if (TextUtils.isEmpty(currentUserId)) {
            return;
        }

        _init();

        try {
            List<Key> keys = mDB.findAll(Key.class);

            // The clears must come first because addKeys skips ids already in the map, so stale
            // Key objects would otherwise stay in place of the reloaded ones.
            mKeyTable.clear();
            mKeys.clear();
            addKeys(keys);
        } catch (Exception e) {
            // If findAll throws, the clears are skipped and the previous in-memory keys remain.
            e.printStackTrace();
        }

    }

    /**
     * Drops the whole Key table rather than deleting its rows, so the next _init starts from an
     * empty database.
     */
    public synchronized void logout() {
        if (mDB != null) {
            try {
                mDB.dropTable(Key.class);
            } catch (DbException e) {
                e.printStackTrace();
            }
            mDB.close();
        }

        mKeys.clear();
        mKeyTable.clear();
    }

    /**
     * Unlike logout, the stored rows are kept, so a later init can reload them.
     */
    public synchronized void deinit() {
        if (mDB != null) {
            try {
                mDB.close();
            } catch (Exception e) {
            }
        }
        mDB = null;

        mKeys.clear();
        mKeyTable.clear();
    }

    /**
     * Memory only, nothing is written to the database; the first key seen for an id wins, e.g. two
     * keys with id 7 keep only the first. The sort runs even when keys is null.
     */
    public synchronized void addKeys(List<Key> keys) {
        if (keys != null) {
            for (Key one : keys) {
                String keyId = one.getKeyId();
                if (!mKeyTable.containsKey(keyId)) {
                    mKeyTable.put(keyId, one);
                    mKeys.add(one);
                }
            }
        }

        Collections.sort(mKeys, new Key.KeyComparator());
    }

    /**
     * When the id is already held, the in-memory entry is not replaced, but the passed key is
     * still saved to the database.
     */
    public synchronized void addKey(Key key) {
        String keyId = key.getKeyId();
        if (!mKeyTable.containsKey(keyId)) {
            mKeyTable.put(keyId, key);
            mKeys.add(key);
        }

        try {
            mDB.saveBindingId(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Collections.sort(mKeys, new Key.KeyComparator());
    }

    /**
     * Writes the database only, so the held Key objects do not change until the next init;
     * failures are ignored without logging.
     */
    public void updateKey(Key key) {
        try {
            mDB.saveOrUpdate(key);
        } catch (Exception e) {
        }
    }

    /**
     * Makes the stored rows match the given list, e.g. stored ids {2,3} and list ids {1,2}: 1 is
     * added, 2 updated, 3 deleted; a null list counts as empty and deletes every stored key.
     */
    public void updateKeys(List<Key> keys) {

        ArrayList<String> keyIds = new ArrayList<String>();

        if (keys == null) {
            keys = new ArrayList<Key>();
        }

        for (Key key : keys) {
            WhereBuilder builder = WhereBuilder.b().and("keyId", "==", key.getKeyId());
            long count = 0;
            try {
                Selector selector = Selector.from(Key.class).where(builder);
                // With no database handle the count stays 0, so the key is sent to addKey.
                if (mDB != null) {
                    count = mDB.count(selector);
                }
            } catch (DbException e1) {
                e1.printStackTrace();
            }
            if (count == 0) {
                addKey(key);
            } else {
                try {
                    // Only these columns are overwritten, so anything else stored for the row,
                    // such as values saved by updateKeyData or updateKeyLockInfo, keeps its stored
                    // value.
                    mDB.update(key, builder, "startTime", "endTime", "keyName", "lockerUserId", "lockerPower", "regionCode", "address", "lockerName",
                            "lockerNo", "lockerId", "type", "defaultFlag");
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
            // The id is recorded even if the write above failed, so the deletion pass below keeps
            // that row.
            keyIds.add(key.getKeyId());
        }

        try {
            // Read after the inserts, so the deletion pass compares against every stored row.
            List<Key> keysTemp = mDB.findAll(Key.class);

            // A null result returns before notifyChanged, so observers are not told.
            if (keysTemp == null)
                return;

            for (Key key : keysTemp) {
                if (!keyIds.contains(key.getKeyId())) {
                    // deleteKey also removes the key from both in-memory collections.
                    deleteKey(key.getKeyId());
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        // notifyChanged reloads memory from the rows just written, so the in-memory objects match
        // the database.
        notifyChanged();
    }

    /**
     * Calls _init first so a database handle exists; an unknown id deletes no rows and, since the
     * map returns null, leaves the list unchanged.
     */
    public synchronized void deleteKey(String keyId) {
        _init();

        WhereBuilder builder = WhereBuilder.b().and("keyId", "==", keyId);
        try {
            mDB.delete(Key.class, builder);
        } catch (DbException e) {
            e.printStackTrace();
        }
        Key keyTemp = mKeyTable.remove(keyId);
        mKeys.remove(keyTemp);
    }

    public synchronized int getCount() {
        return mKeys.size();
    }

    /**
     * True only when a held key for this lock number, ignoring case, has the current time within
     * its start and end times, both inclusive; a null number gives false.
     */
    public synchronized boolean authLocker(String lockerNum) {
        if (lockerNum != null) {
            long current = System.currentTimeMillis();
            for (Key one : mKeys) {
                if (current < one.getStartTime() || current > one.getEndTime()) {
                    continue;
                }
                if (one.getLockerNo().equalsIgnoreCase(lockerNum)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ignores time windows; when several keys share the lock number, the last one met in the map's
     * iteration order decides the result, and null is returned when none match.
     */
    public String getLockerId(String lockerNum) {
        String lockerId = null;
        for (Key one : mKeyTable.values()) {
            if (one.getLockerNo().equalsIgnoreCase(lockerNum))
                lockerId = one.getLockerId();
        }
        return lockerId;
    }

    /**
     * Positions index the sorted list; any out-of-range position, negative included, gives null.
     */
    public synchronized Key getItem(int position) {
        if (position >= 0 && position < mKeys.size()) {
            return mKeys.get(position);
        }
        return null;
    }

    /**
     * The id must be held in the map, otherwise keyData is null and the setData call throws to the
     * caller. The bytes are set on both objects because callers may pass a Key read straight from
     * the database rather than the held one.
     */
    private byte[] updateKeyData(Key key, String command) {
        Key keyData = mKeyTable.get(key.getKeyId());
        byte[] data = DataUtils.command2Bytes(command);
        keyData.setData(data);
        key.setData(data);

        try {
            mDB.saveOrUpdate(keyData);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Clears and saves the command bytes of every key for the lock, so the next getKeyData for
     * those keys fetches a new command from the server.
     */
    public void removeKeyData(String lockNo) {
        for (Key key : mKeys) {
            if (key.getLockerNo().equalsIgnoreCase(lockNo)) {
                key.setData(null);

                try {
                    mDB.saveOrUpdate(key);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on its own thread and returns at once; copies the MAC address and the versions and type
     * the BLE device reports onto each key for its lock number, then saves each.
     */
    public void updateKeyLockInfo(final String address, final BleDevice device) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Locks the list itself, unlike the other iterating methods, which lock the
                // manager.
                synchronized (mKeys) {
                    if (device != null) {
                        for (Key k : mKeys) {
                            if (k != null && k.getLockerNo().equalsIgnoreCase(device.getLockNo())) {
                                k.setLockerMac(address);
                                short swVersion = device.getSwVersion();
                                // Zero or negative values are treated as not reported and leave
                                // the key's stored version unchanged; the hardware version and
                                // locker type below follow the same rule.
                                if (swVersion > 0) {
                                    k.setSwVersion(swVersion);
                                }
                                short hwVersion = device.getHwVersion();
                                if (hwVersion > 0) {
                                    k.setHwVersion(hwVersion);
                                }

                                short lockerType = device.getLockerType();
                                if (lockerType > 0) {
                                    k.setLockerType(lockerType);
                                }

                                try {
                                    mDB.saveOrUpdate(k);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Asynchronous; when the key id is not held, neither object changes and nothing is saved.
     */
    public void updateKeyUnlockTime(final Key key, final long unlockTime) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (key != null) {
                    Key k = mKeyTable.get(key.getKeyId());
                    if (k != null) {
                        k.setUnlockTime(unlockTime);
                        key.setUnlockTime(unlockTime);
                        try {
                            mDB.saveOrUpdate(k);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Asynchronous like updateKeyUnlockTime, with the same handling of ids that are not held.
     */
    public void updateLockerPower(final Key key, final int power) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (key != null) {
                    Key k = mKeyTable.get(key.getKeyId());
                    if (k != null) {
                        k.setLockerPower(power);
                        key.setLockerPower(power);
                        try {
                            mDB.saveOrUpdate(k);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Returns the first key in sorted order whose time window contains now and whose lock number
     * matches ignoring case, or null; exceptions raised while matching are logged and yield
     * whatever was found so far.
     */
    public synchronized Key findKeyId(String lockesNo) {
        Key key = null;
        try {
            if (mKeys != null) {
                long time = System.currentTimeMillis();
                for (Key one : mKeys) {
                    if (one != null) {
                        long startTime = one.getStartTime();
                        long endTime = one.getEndTime();
                        if (time >= startTime && time <= endTime) {
                            if (one.getLockerNo().equalsIgnoreCase(lockesNo)) {
                                key = one;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Returns cached bytes at once; otherwise the calling thread blocks on the server request. An
     * unknown id returns null without any request.
     */
    public byte[] getKeyData(String keyId) {
        byte[] data = null;
        final Key key = mKeyTable.get(keyId);
        if (key != null) {
            data = key.getData();
            if (data == null) {
                // Fetch the unlock command from the server, blocking up to 30 seconds
                final SyncWaiter waitEvent = new SyncWaiter();
                waitEvent.init();
                String url = Urls.GET_COMMAND;
                RequestParams params = new RequestParams();
                params.addQueryStringParameter("lock_id", key.getLockerId());
                params.addQueryStringParameter("op_type", "1");
                params.addQueryStringParameter("source", "21");
                NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {

                    @Override
                    public void onSucc(String responseStr) {
                        Response response = new Response(responseStr);
                        String rtlCode = response.getReturnCode();
                        if ("HH0000".equalsIgnoreCase(rtlCode)) {
                            try {
                                long time = System.currentTimeMillis();
                                // Records when a command was last fetched successfully.
                                PreferenceUtils.setLong("KEYMANAGER_TWO", time);
                                String command = response.getDatas().getJSONObject("data").getString("command_val");
                                LogUtils.d("command received");
                                updateKeyData(key, command);
                                // Signalled only after updateKeyData, so the waiting thread finds
                                // the bytes already set on the key.
                                waitEvent.setSignal(true);
                            } catch (Exception e) {
                                // A reply missing the data object or command field is reported as
                                // a failure.
                                waitEvent.setSignal(false);
                            }

                        } else {
                            waitEvent.setSignal(false);
                        }
                    }

                    @Override
                    public void onfailed(String error) {
                        waitEvent.setSignal(false);
                    }

                });

                // Only a zero result from waitSignal re-reads the key's bytes; a timeout or
                // failure signal leaves data null.
                if (waitEvent.waitSignal(30000) == 0) {
                    data = key.getData();
                }
            }
        }
        LogUtils.d("getKey:" + (data != null));
        return data;
    }

    public Key getKeyById(String keyId) {
        return mKeyTable.get(keyId);
    }

    /**
     * Fetches commands for every stored key lacking data: one asynchronous request per key, each
     * callback removing its key from _keys and clearing mThread once _keys is empty.
     */
    private class GetKeyDataThread extends Thread {
        ArrayList<Key> _keys = new ArrayList<Key>();

        @Override
        public void run() {
            try {
                // Reads rows from the database, not mKeys, so these are separate objects;
                // updateKeyData stores the bytes on the held key by looking up its id.
                List<Key> keys = KeyManager.this.mDB.findAll(Key.class);
                if (keys != null) {
                    for (Key key : keys) {
                        if (key.getData() == null) {
                            LogUtils.d("开始获取开门指令:" + key.getLockerNo());
                            _keys.add(key);
                        }
                    }
                }
                // With nothing to fetch the manager can start a new thread on the next
                // notifyChanged.
                if (_keys.size() == 0) {
                    mThread = null;
                }

                // The loop only issues requests; completion happens in the callbacks after run
                // returns.
                for (Key key : _keys) {
                    final Key _key = key;
                    String url = Urls.GET_COMMAND;
                    RequestParams params = new RequestParams();
                    params.addQueryStringParameter("lock_id", key.getLockerId());
                    params.addQueryStringParameter("op_type", "1");
                    NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {
                        @Override
                        public void onSucc(String responseStr) {
                            Response response = new Response(responseStr);
                            String rtlCode = response.getReturnCode();
                            // A reply with any other return code leaves the key in _keys, so
                            // mThread stays set.
                            if ("HH0000".equalsIgnoreCase(rtlCode)) {
                                String command = response.getDatas().getJSONObject("data").getString("command_val");
                                LogUtils.d("command received");
                                updateKeyData(_key, command);
                                _keys.remove(_key);
                                if (_keys.size() == 0) {
                                    mThread = null;
                                }
                            }
                        }

                        @Override
                        public void onfailed(String error) {
                            _keys.remove(_key);
                            if (_keys.size() == 0) {
                                mThread = null;
                            }
                            // The key leaves the pending list before updateKeyData runs with a
                            // null command.
                            updateKeyData(_key, null);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads memory before notifying, so observers read the freshly stored keys.
     */
    public void notifyChanged() {
        init();

        setChanged();
        notifyObservers();

        // Starts a command fetch only when no earlier thread is still pending.
        if (mThread == null) {
            mThread = new GetKeyDataThread();
            mThread.start();
        }
    }

    /**
     * Returns the live list rather than a copy; it changes on later reloads, adds and deletes.
     */
    public synchronized List<Key> getKeys() {
        return mKeys;
    }


    /**
     * Loads the stored keys of the logged-in user.
     */
    public void loadKeys() {
        init();
    }

    /**
     * onFailure receives either the server's return code, the network error text, or CM0003 when
     * no user or token is present.
     */
    public interface RefreshCallback {
        void onSuccess(ArrayList<Key> keys);

        void onFailure(String errorCode);
    }

    /**
     * Fetches the user's keys from the server (lock/list.do, first page of 100) and stores them;
     * without a callback it then broadcasts "KEY_UPDATE_BROADCAST". Does nothing when no user is
     * logged in.
     */
    public void refreshKeys() {
        refreshKeys(null);
    }

    /**
     * Same as refreshKeys(), with no callback.
     */
    public void refresh() {
        refreshKeys(null);
    }

    public void refreshKeys(final RefreshCallback callback) {
        // Checks AccountManager only, without the LockManager fallback that currentUserId uses.
        if (TextUtils.isEmpty(AccountManager.currentUserId()) || TextUtils.isEmpty(AccountManager.getToken())) {
            if (callback != null) {
                callback.onFailure("CM0003");
            }
            return;
        }
        RequestParams params = new RequestParams();
        // Only the first page of up to 100 keys is requested, and updateKeys treats that list as
        // complete.
        params.addQueryStringParameter("current_page", "1");
        params.addQueryStringParameter("page_size", "100");
        NetworkUtils.requestUrl(Urls.FETCH_KEY_LIST, params, new NetworkUtils.NetworkCallback() {
            @Override
            public void onSucc(String result) {
                Response response = new Response(result);
                if (!"HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    if (callback != null) {
                        callback.onFailure(response.getReturnCode());
                    }
                    return;
                }
                ArrayList<Key> keys = null;
                JSONObject data = response.getDatas().getJSONObject("data");
                // A reply without data, or one where Key.parse gives null, yields an empty list,
                // which makes updateKeys delete every stored key.
                if (data != null) {
                    keys = Key.parse(data.getJSONArray("rows"));
                }
                if (keys == null) {
                    keys = new ArrayList<Key>();
                }
                // Holding the manager's lock keeps _init and the update from interleaving with the
                // other synchronized methods.
                synchronized (KeyManager.this) {
                    _init();
                    updateKeys(keys);
                }
                if (callback != null) {
                    callback.onSuccess(keys);
                } else {
                    // A refresh nobody waits for tells the screens showing keys.
                    Intent intent = new Intent("KEY_UPDATE_BROADCAST");
                    intent.setPackage(GoPlusApplication.getApplication().getPackageName());
                    GoPlusApplication.getApplication().sendBroadcast(intent);
                }
            }

            @Override
            public void onfailed(String msg) {
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }
        });
    }

    /**
     * The held key with this key id; failing that, the key of the lock with this id or number.
     */
    public synchronized Key getKey(String id) {
        // Null gives null; the lock id is compared exactly and the lock number ignoring case,
        // returning the first match in sorted order, with no time window check.
        if (id == null) {
            return null;
        }
        Key key = mKeyTable.get(id);
        if (key == null) {
            for (Key one : mKeys) {
                if (id.equals(one.getLockerId()) || id.equalsIgnoreCase(one.getLockerNo())) {
                    return one;
                }
            }
        }
        return key;
    }

    /**
     * Alias of getItem.
     */
    public Key getKey(int position) {
        return getItem(position);
    }

    /**
     * findKey and findById below are both aliases of getKey(String).
     */
    public Key findKey(String id) {
        return getKey(id);
    }

    public Key findById(String id) {
        return getKey(id);
    }

    /**
     * Exact lock id match, first in sorted order, without a time window check; a null id returns
     * null.
     */
    public synchronized Key findKeyByLockerId(String lockerId) {
        for (Key one : mKeys) {
            if (lockerId != null && lockerId.equals(one.getLockerId())) {
                return one;
            }
        }
        return null;
    }

    /**
     * Unlike authLocker, ignores the key's time window.
     */
    public synchronized boolean hasKey(String lockerNo) {
        for (Key one : mKeys) {
            if (lockerNo != null && lockerNo.equalsIgnoreCase(one.getLockerNo())) {
                return true;
            }
        }
        return false;
    }

    public int getKeyCount() {
        return getCount();
    }

    /** The lock bound last. */
    private String currentLockNo;

    public void setCurrentLockNo(String lockNo) {
        currentLockNo = lockNo;
    }

    /**
     * Alias of deleteKey.
     */
    public void removeKey(String keyId) {
        deleteKey(keyId);
    }

    /**
     * Iterates over a copy because deleteKey removes entries from mKeys during the loop.
     */
    public synchronized void deleteByLockerNo(String lockerNo) {
        for (Key one : new ArrayList<Key>(mKeys)) {
            if (lockerNo != null && lockerNo.equalsIgnoreCase(one.getLockerNo())) {
                deleteKey(one.getKeyId());
            }
        }
    }

    /**
     * Alias of updateKey, so only the database row changes.
     */
    public void update(Key key) {
        updateKey(key);
    }

    /**
     * Same as update: writes the database only.
     */
    public void saveKey(Key key) {
        updateKey(key);
    }

    /**
     * Alias of updateKeyUnlockTime and equally asynchronous.
     */
    public void updateUnlockTime(Key key, long unlockTime) {
        updateKeyUnlockTime(key, unlockTime);
    }

    /**
     * Alias of getKeyData, so it may block the caller for up to 30 seconds.
     */
    public byte[] getUnlockCommand(String keyId) {
        return getKeyData(keyId);
    }

}
