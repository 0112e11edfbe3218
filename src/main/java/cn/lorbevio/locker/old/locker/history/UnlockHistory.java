/*
 * Keeps a local SQLite table of unlock records. The table is filled from unlocks made in the app
 * and from history read off a lock over BLE, and the rows are uploaded as JSON before being
 * removed locally and, for some locker types, on the lock as well. syncUnlockHistory sends the
 * get-history command, stores the reply through addHistory, then sends a query command;
 * requestHistoryUpload later runs uploadUnlockHistory on a new thread. That method reads every
 * row, posts them, and on a success code deletes rows, hands rows past the first 51 to history(),
 * or calls deleteUnlockHistory, which sends the lock the payload built by uploadUnlockerHistory.
 * Every database helper opens its own DbUtils handle through initDb and closes it when done.
 */
package cn.lorbevio.locker.old.locker.history;

import android.content.Context;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.base.NoProguardClass;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleHistoryAck;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.cache.MD5FileNameGenerator;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * Each instance is one unlock record, mapped by the xUtils ORM to the table and columns named in
 * these annotations.
 */
@Table(name = "HH_F053B29D7D733EE6")
public class UnlockHistory extends NoProguardClass {
    /**
     * Primary key; deleteHistories removes uploaded rows one at a time by matching this column.
     */
    @Id
    private int id;

    @Column(column = "HH_7EBC0D27D45532ED")
    private String lockerId;

    @Column(column = "HH_EA4545080284AA9F")
    private int unlockTime;

    @Column(column = "HH_9B076E18A718EB9C")
    private String userId;

    /**
     * Stays 0xFF (255) until a setter runs: app unlocks store 0, rows read from the lock store the
     * lock's value, and uploads send it as op_way.
     */
    @Column(column = "HH_BDE58C66731024E9")
    private int unlockerType = 0xFF;

    /**
     * Also defaults to 255; addAppUnlockHistory never sets it, so rows made by the app upload
     * pwd_no 255.
     */
    @Column(column = "HH_0964D4D21B1B261B")
    private short lockerPos = 0xFF;

    /**
     * Records one unlock made through the app: type 0, the current user id from LockManager and
     * the given time, with lockerPos left at 255. The method is synchronized on the class together
     * with addHistory, so the two never write at the same moment. A DbException from save is only
     * printed, and the handle is closed afterwards either way.
     */
    public synchronized static void addAppUnlockHistory(String lockerId, int unlockTime) {

        DbUtils dbManager = initDb();

        UnlockHistory unlockHistory = new UnlockHistory();
        unlockHistory.setLockerId(lockerId);
        unlockHistory.setUnlockerType(0);
        unlockHistory.setUnlockTime(unlockTime);
        unlockHistory.setUserId(LockManager.getInstance().getUserId());
        try {
            dbManager.save(unlockHistory);
        } catch (DbException e) {
            e.printStackTrace();
        }
        dbManager.close();
    }

    /**
     * Saves the records carried by a history ack, all under the given lockerId. It returns before
     * opening the database when the ack is null, has a non-zero status, reports a count of zero or
     * less, or has a null or empty item list. These rows get no userId, and the table is created
     * first if it is missing.
     */
    public synchronized static void addHistory(String lockerId, BleHistoryAck historyAck) {

        if (historyAck == null)	return;
        if (historyAck.getStatus() != 0)	return;
        if (historyAck.getHistoryCount() <= 0)	return;
        ArrayList<BleHistoryAck.HistoryItem> historyList = historyAck.getHistoryItems();
        if (historyList == null || historyList.size() <= 0)	return;

        DbUtils dbManager = initDb();
        List<UnlockHistory> unlockHistories = new ArrayList<UnlockHistory>();
        // One row per item, so an ack carrying 3 items becomes 3 rows sharing the same lockerId.
        for (BleHistoryAck.HistoryItem historyRecord: historyList) {
            UnlockHistory unlockHistory = new UnlockHistory();
            unlockHistory.setLockerId(lockerId);
            unlockHistory.setUnlockerType(historyRecord.unlockerType);
            unlockHistory.setLockerPos(historyRecord.lockerPos);
            unlockHistory.setUnlockTime(historyRecord.unlockTime);

            unlockHistories.add(unlockHistory);
        }
        try {
            dbManager.createTableIfNotExist(UnlockHistory.class);
            dbManager.saveAll(unlockHistories);
        } catch (DbException e) {
            e.printStackTrace();
            Logger.debug("exception:" + e.getMessage());
        }
        dbManager.close();
    }

    /**
     * Returns a new array holding first followed by second. Lengths 2 and 10 give 12 bytes.
     */
    public static byte[] byteMerger(byte[] first, byte[] second){
        byte[] merged = new byte[first.length+second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    /**
     * Deletes every row in the table, including rows stored after the caller last read it. Any
     * exception is printed, and the handle is closed in finally.
     */
    public static void clearHistory() {

        DbUtils dbManager = initDb();

        try {
            dbManager.deleteAll(UnlockHistory.class);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbManager != null)
                dbManager.close();
        }
    }

    /**
     * Deletes rows by id with one query each. An exception ends the loop, so rows after the
     * failing one stay stored; the handle is closed in finally.
     */
    private static void deleteHistories(List<UnlockHistory> histories) {
        DbUtils dbManager = initDb();
        try {
            for (UnlockHistory history : histories) {
                dbManager.delete(UnlockHistory.class, WhereBuilder.b("id", "==", history.getId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbManager.close();
        }
    }

    /**
     * Sends the lock a command whose body is the stored records encoded by uploadUnlockerHistory,
     * and returns without sending when there are none. When a reply arrives, the callback clears
     * the whole local table and resets the BLE service. An ack of command type 8335 also sets the
     * waiter signal from its status.
     */
    public static void deleteUnlockHistory(final Key key, final BleService bleService) {
        Logger.debug("删除开门记录！");
        final SyncWaiter waitEvent = new SyncWaiter();
        byte[] historyData = uploadUnlockerHistory();

        if (historyData == null)
            return;
        Logger.debug("historyData+" + ByteUtils.bytesToHexString(historyData));
        // Reads the table a second time only to log the row count.
        Logger.debug("historyData+" + UnlockHistory.getUnlockerHistory().size());
        // The payload comes from a fresh read of the table, so rows saved after this point are not
        // sent, yet clearHistory in the reply callback still removes them.
        byte[] data = BleCmd.getSetCmdSuc(0,historyData.length,historyData);
        Logger.debug("historyData  data+" + ByteUtils.bytesToHexString(data));
        waitEvent.init();

        BleInterface.send(bleService, data, new BleCallback() {
            @Override
            public void onDataReceived(String address, byte[] data) {
                BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                if (ack != null && ack.getCmdType() == 8335) {
                    waitEvent.setSignal(ack.getStatus() == 0);
                }
                clearHistory();
                bleService.reset();
            }
        });
    }

    /**
     * Returns all stored rows, or null when findAll throws. The inner try produces the result and
     * the outer finally then closes the handle, so it closes on both the result path and the null
     * path.
     */
    public static List<UnlockHistory> getUnlockerHistory() {

        DbUtils dbManager = initDb();

        try {

            try {
                return dbManager.findAll(UnlockHistory.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } finally {
            if (dbManager != null)
                dbManager.close();
        }
    }

    /**
     * Posts the given rows to the upload URL as a JSON array in the open_his query parameter, one
     * object per row holding lock_id, op_time, pwd_no and op_way. Only when the server's return
     * code is HH0000 are exactly these rows deleted by id; any other code leaves them stored. A
     * row whose JSON build throws is left out of the array but is still deleted on success.
     */
    public static void history(List<UnlockHistory> unlockHistories) {
        JSONArray unlockHis = new JSONArray();

        for (UnlockHistory unlockHistory : unlockHistories) {
            try {
                JSONObject jso = new JSONObject();
                jso.put("lock_id", unlockHistory.getLockerId());
                // The int is widened to long before the multiply, so a stored 2000000000 gives
                // 2000000000000 instead of overflowing.
                jso.put("op_time", unlockHistory.getUnlockTime() * 1000L);
                // Type 0 rows send the userId stored with the row.
                if (unlockHistory.getUnlockerType() == 0) {
                    jso.put("open_user_id", unlockHistory.getUserId());
                    jso.put("pwd_no", unlockHistory.getLockerPos());
                } else {
                    jso.put("pwd_no", unlockHistory.getLockerPos());
                }
                jso.put("op_way", unlockHistory.getUnlockerType());
                unlockHis.put(jso);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String url = Urls.UPLOAD_UNLOCK_HISTORY;
        RequestParams reqParams = new RequestParams(url);
        reqParams.addQueryStringParameter("open_his", unlockHis.toString());
        final List<UnlockHistory> uploaded = unlockHistories;
        NetworkHttps.postHttpRequest(reqParams, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                Response res = new Response(response);

                boolean ok = "HH0000".equals(res.getReturnCode());
                if (ok) {
                    deleteHistories(uploaded);
                }
            }

            @Override
            public void onFinished(String response) {
            }
        });
    }

    /**
     * Opens a DbUtils handle on a file in the external cache directory, falling back to the
     * internal cache when getExternalCacheDir returns null, as it does when shared storage is
     * unavailable. The file name is the one MD5FileNameGenerator produces for "history", so every
     * call reaches the same database. Transactions are enabled and SQL debug logging is off.
     */
    private static DbUtils initDb() {
        Context context = AppContext.getAppContext();

        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }

        DbUtils dbManager = DbUtils.create(context, cacheDir.getAbsolutePath(),
        		new MD5FileNameGenerator().generate("history"));
        dbManager.configAllowTransaction(true);
        dbManager.configDebug(false);

        return dbManager;
    }

    /**
     * Starts uploadUnlockHistory on a new thread and returns at once. The class lock is held only
     * while the thread starts, so two calls can run uploads at the same time.
     */
    public synchronized static void requestHistoryUpload(final Key key, final BleService bleService) {
        Logger.debug("Request History Upload!");
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadUnlockHistory(key, bleService);
            }
        }).start();
    }

    /**
     * Asks the lock for its stored history and saves the reply under lockerId. Only if waitSignal
     * then returns 0 within its 5000 timeout does it send the query command and wait up to 30000
     * for an ack of command type 8203. The type argument selects how replies are parsed.
     */
    public static void syncUnlockHistory(final short type, final BleService service, final String lockerId) {
        Logger.debug("同步开门记录！");
        byte[] cmd = BleCmd.getHistory();
        final SyncWaiter waitEvent = new SyncWaiter();

        waitEvent.init();
        BleInterface.send(service, cmd, new BleCallback() {
            @Override
            public void onDataReceived(String address, byte[] data) {
                BleCmdAck ack = BleCmd.parseAck(type, data);
                if (ack instanceof BleHistoryAck) {
                    // addHistory also runs when the status is non-zero, but it returns early in
                    // that case, so only a successful ack writes rows.
                    waitEvent.setSignal(ack.getStatus() == 0);
                    addHistory(lockerId, (BleHistoryAck)ack);
                }
            }
        });
        // Any return value other than 0 ends the method after the first exchange.
        int rtn = waitEvent.waitSignal(5000);

        if (rtn == 0) {
            byte[] qryCmd = BleCmd.queryHistory();

            waitEvent.init();
            BleInterface.send(service, qryCmd, new BleCallback() {
                @Override
                public void onDataReceived(String address, byte[] data) {
                    BleCmdAck ack = BleCmd.parseAck(type, data);
                    if (ack != null && ack.getCmdType() == 8203) {
                        waitEvent.setSignal(ack.getStatus() == 0);
                    }
                }
            });
            waitEvent.waitSignal(30000);
        }
    }

    /**
     * Reads every stored row for upload; with none stored it logs and returns. More than 50 rows
     * take the split path, otherwise all rows go in one request. On an HH0000 return code, the
     * locker type decides whether local rows are removed directly or through deleteUnlockHistory,
     * which clears the table only after the lock replies.
     */
    private static void uploadUnlockHistory(final Key key, final BleService bleService) {
        JSONArray unlockHis = new JSONArray();
        List<UnlockHistory> unlockHistories = getUnlockerHistory();
        final List<UnlockHistory> subHistories = new ArrayList<UnlockHistory>();
        if (unlockHistories == null || unlockHistories.size() == 0) {
            Logger.debug("没有缓存的开门记录！");
            return;
        }
        if(unlockHistories.size() > 50) {
            // Indices 0 through 50 go into this request, which is 51 records; index 51 onward goes
            // to history() as a separate upload once this one succeeds, so 120 stored rows split
            // into 51 here and 69 there.
            for (int i = 0; i <= 50; i++) {
                subHistories.add(unlockHistories.get(i));
            }

            // Same JSON fields as history(). A row that fails to build is left out of the array
            // but stays in subHistories, so deleteHistories removes it as if it had been sent.
            for (UnlockHistory unlockHistory : subHistories) {
                try {
                    JSONObject jso = new JSONObject();
                    jso.put("lock_id", unlockHistory.getLockerId());
                    jso.put("op_time", unlockHistory.getUnlockTime() * 1000L);
                    if (unlockHistory.getUnlockerType() == 0) {
                        jso.put("open_user_id", unlockHistory.getUserId());
                        jso.put("pwd_no", unlockHistory.getLockerPos());
                    } else {
                        jso.put("pwd_no", unlockHistory.getLockerPos());
                    }
                    jso.put("op_way", unlockHistory.getUnlockerType());
                    unlockHis.put(jso);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String url = Urls.UPLOAD_UNLOCK_HISTORY;
            RequestParams reqParams = new RequestParams(url);
            reqParams.addQueryStringParameter("open_his", unlockHis.toString());
            NetworkHttps.postHttpRequest(reqParams, new HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    Response res = new Response(response);
                    // This branch hands only locker type 0x10 to deleteUnlockHistory and deletes
                    // the rows it sent for every other type. The branch for 50 or fewer records
                    // selects the other way round.
                    if ("HH0000".equals(res.getReturnCode())) {
                        if (key.getLockerType() == Constants.LOCKER_TYPE_F1) {
                            deleteUnlockHistory(key, bleService);
                        } else {
                            deleteHistories(subHistories);
                        }
                        // history() deletes only the rows it sent, once its request succeeds;
                        // started after the lock's delete is built, so that still holds them.
                        history(unlockHistories.subList(51, unlockHistories.size()));
                    }
                }

                @Override
                public void onFinished(String response) {
                    Logger.debug("-----删除开门记录！" + response);
                }

            });
        } else {
            // All rows go in one request. On success, BLE and F0 lockers clear the whole local
            // table, while every other type asks the lock to delete its records through
            // deleteUnlockHistory.
            for (UnlockHistory unlockHistory : unlockHistories) {

                try {
                    JSONObject jso = new JSONObject();
                    jso.put("lock_id", unlockHistory.getLockerId());
                    jso.put("op_time", unlockHistory.getUnlockTime() * 1000L);
                    if (unlockHistory.getUnlockerType() == 0) {
                        jso.put("open_user_id", unlockHistory.getUserId());
                        jso.put("pwd_no", unlockHistory.getLockerPos());
                    } else {
                        jso.put("pwd_no", unlockHistory.getLockerPos());
                    }
                    jso.put("op_way", unlockHistory.getUnlockerType());
                    unlockHis.put(jso);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String url = Urls.UPLOAD_UNLOCK_HISTORY;
            RequestParams reqParams = new RequestParams(url);

            reqParams.addQueryStringParameter("open_his", unlockHis.toString());
            NetworkHttps.postHttpRequest(reqParams, new HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    Response res = new Response(response);
                    if ("HH0000".equals(res.getReturnCode())) {
                        if (key.getLockerType() == Constants.LOCKER_TYPE_BLE || key.getLockerType() == Constants.LOCKER_TYPE_F0) {
                            clearHistory();
                        } else {
                            deleteUnlockHistory(key, bleService);
                        }
                    }
                }

                @Override
                public void onFinished(String response) {
                    Logger.debug("-----删除开门记录！" + response);
                }

            });
        }
    }

    /**
     * Encodes every stored row for the lock, or returns null when there are none or the read
     * fails. With two-byte char and short encodings and four-byte int encodings, each row adds 10
     * bytes after the 2-byte count, so 3 rows give 2 + 3 × 10 = 32 bytes. The count goes through a
     * char cast, so only the low 16 bits of the size are kept.
     */
    public static byte[] uploadUnlockerHistory(){
        byte[] data = null;

        List<UnlockHistory> unlockHistories = getUnlockerHistory();
        if (unlockHistories == null || unlockHistories.size() == 0)
            return null;
        // record count, then per record: marker, unlock time and a zero word
        data = ByteUtils.charToBytes((char) unlockHistories.size());
        for(UnlockHistory unlockHistory : unlockHistories) {
            byte[] marker = ByteUtils.shortToBytes((short) 0x2080);
            byte[] time = ByteUtils.intToBytes(unlockHistory.getUnlockTime());
            byte[] zeroWord = ByteUtils.intToBytes(0x00000000);
            byte[] record = UnlockHistory.byteMerger(marker, UnlockHistory.byteMerger(time, zeroWord));
            // Each merge copies the whole buffer built so far into a new array one record longer.
            data = UnlockHistory.byteMerger(data, record);
        }

        return data;
    }

    public int getId() {
        return id;
    }

    public String getLockerId() {
        return lockerId;
    }

    /**
     * Rows made by addAppUnlockHistory return 255 here; uploads send this value as pwd_no whatever
     * the type.
     */
    public short getLockerPos() {
        return lockerPos;
    }

    /**
     * Uploads send this value multiplied by 1000 as op_time, while uploadUnlockerHistory sends it
     * unchanged as four bytes.
     */
    public int getUnlockTime() {
        return unlockTime;
    }

    public int getUnlockerType() {
        return unlockerType;
    }

    public String getUserId() {
        return userId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLockerId(String lockerId) {
        this.lockerId = lockerId;
    }

    public void setLockerPos(short lockerPos) {
        this.lockerPos = lockerPos;
    }

    public void setUnlockTime(int unlockTime) {
        this.unlockTime = unlockTime;
    }

    public void setUnlockerType(int unlockerType) {
        this.unlockerType = unlockerType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
