/*
 * Stores unlock records as rows of a local xUtils database and moves them between a lock, that
 * database and the server. syncUnlockHistory sends two Bluetooth commands in turn and hands the
 * replies to callbacks, and addHistory turns a successful BleHistoryAck into rows while
 * addAppUnlockHistory adds one row for an app unlock. uploadUnlockHistory and history post rows as
 * JSON to the history endpoint, while deleteUnlockHistory packs all rows into bytes with
 * uploadUnlockerHistory and sends them to the lock. Each database helper opens its own handle
 * through initDb and closes it before returning.
 */
package cn.lorbevio.locker.history;

import android.content.Context;

import cn.lorbevio.base.BaseEntity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.ack.BleHistoryAck;
import cn.lorbevio.locker.key.Key;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 开门历史记录。
 */
@Table(name = "HH_F053B29D7D733EE6")
public class UnlockHistory extends BaseEntity {
	/**
	 * 主键。
	 */
	@Id
	private int id;

	/**
	 * 开门记录的发生对应的门锁Id。
	 */
	@Column(column = "HH_7EBC0D27D45532ED")
	private String lockerId;

	/**
	 * 开门时间, 单位秒。
	 */
	@Column(column = "HH_EA4545080284AA9F")
	private int unlockTime;

	/**
	 * 开门的账户。
	 */
	@Column(column = "HH_9B076E18A718EB9C")
	private String userId;
	
	/**
	 * 开锁方式，0表示APP。
	 */
	@Column(column = "HH_BDE58C66731024E9")
	private int unlockerType = 255;
	/**
	 * 开门用的位置，如用的是密码key，则表示密码位置。
	 */
	@Column(column = "HH_0964D4D21B1B261B")
	private short lockerPos = 255;

	public int getId() {
		return id;
	}

	public String getLockerId() {
		return lockerId;
	}

	public short getLockerPos() {
		return lockerPos;
	}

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

	/**
	 * 添加app开门历史记录
	 * 
	 * @param lockerId
	 * @param datetime
	 */
	public static synchronized void addAppUnlockHistory(String lockerId,
			int datetime) {
		// Synchronized on the class, like addHistory, so these two writers never run at the same
		// time.
		DbUtils db = initDb();
		UnlockHistory uh = new UnlockHistory();
		uh.setLockerId(lockerId);
		// lockerPos is not set here, so the row keeps its default of 255, and userId comes from
		// AccountManager.
		uh.setUnlockerType(0);
		uh.setUnlockTime(datetime);
		uh.setUserId(AccountManager.getUserId());
		try {
			db.save(uh);
		} catch (DbException e) {
			e.printStackTrace();
		}
		db.close();
	}

	/**
	 * 添加历史记录
	 * 
	 * @param lockerId
	 * @param uh
	 */
	public static synchronized void addHistory(String lockerId,
			BleHistoryAck uh) {
		// Rows are written only when the ack status is 0, it reports at least one record and its
		// item list is non-empty, otherwise nothing is saved.
		if (uh != null && uh.getStatus() == 0x00) {
			if (uh.getHistoryCount() > 0) {
				ArrayList<BleHistoryAck.HistoryItem> list = uh.getHistoryItems();
				if (list == null || list.size() <= 0) {
					return;
				}
				DbUtils db = initDb();
				ArrayList<UnlockHistory> uhList = new ArrayList<UnlockHistory>();
				for (BleHistoryAck.HistoryItem record : list) {
					UnlockHistory history = new UnlockHistory();
					// userId is left unset for records read from the lock, unlike
					// addAppUnlockHistory.
					history.setLockerId(lockerId);
					history.setUnlockerType(record.unlockerType);
					history.setLockerPos(record.lockerPos);
					history.setUnlockTime(record.unlockTime);
					uhList.add(history);
				}
				try {
					// The table is created first so saveAll works on a fresh database file, and a
					// DbException is logged while the handle is still closed.
					db.createTableIfNotExist(UnlockHistory.class);
					db.saveAll(uhList);
				} catch (DbException e) {
					e.printStackTrace();
					LogUtils.log("exception:" + e.getMessage());
				}
				db.close();
			}
		}
	}

	public static byte[] byteMerger(byte[] first, byte[] second) {
		// Result is first followed by second. A null argument throws NullPointerException.
		byte[] merged = new byte[first.length + second.length];
		System.arraycopy(first, 0, merged, 0, first.length);
		System.arraycopy(second, 0, merged, first.length, second.length);
		return merged;
	}

	/**
	 * 清除所有开门记录。
	 */
	public static void clearHistory() {
		DbUtils db = initDb();
		try {
			// Removes rows for every lock, not only one lockerId.
			db.deleteAll(UnlockHistory.class);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * 删除蓝牙历史记录
	 */
	public static void deleteUnlockHistory(final Key key, BleService bleService) {
		LogUtils.log("删除开门记录！");
		// Null when there are no rows, in which case nothing is sent.
		byte[] historyData = uploadUnlockerHistory();
		if (historyData != null) {
			LogUtils.log("historyData+" + DateUtils.toHexString(historyData));
			List<UnlockHistory> list = getUnlockerHistory();
			LogUtils.log("historyData+" + list.size());
			byte[] data = BleCmd.getSetCmdSuc(0, historyData.length,
					historyData);
			LogUtils.log("historyData  data+" + DateUtils.toHexString(data));

			// The waiter is reset and handed to DeleteHistoryCallback, and this method does not
			// wait on it but returns right after sending.
			final SyncWaiter waiter = new SyncWaiter();
			waiter.reset();
			BleInterface.send(bleService, data,
					new DeleteHistoryCallback(key,
							waiter, bleService));
		}
	}

	/**
	 * 获取本地开门记录。
	 * 
	 * @return
	 */
	public static List<UnlockHistory> getUnlockerHistory() {
		DbUtils db = initDb();
		List<UnlockHistory> l = null;
		try {
			// findAll returns rows for all locks, and on an exception l stays null, so callers get
			// null rather than an empty list.
			l = db.findAll(UnlockHistory.class);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
		return l;
	}

	/**
	 * 上报开门历史记录
	 * 
	 * @param list
	 */
	public static void history(List<UnlockHistory> list) {
		// Each row becomes one JSON object with the same keys as in uploadUnlockHistory, and a row
		// that throws is skipped while the rest still go out.
		JSONArray array = new JSONArray();
		for (UnlockHistory unlockHistory : list) {
			try {
				JSONObject member = new JSONObject();
				member.put("lock_id", unlockHistory.getLockerId());
				// Seconds are cast to long before multiplying, so 1,600,000,000 s becomes
				// 1,600,000,000,000 ms instead of overflowing int.
				member.put("op_time", ((long) unlockHistory.getUnlockTime() * 1000));
				if (unlockHistory.getUnlockerType() == 0) {
					member.put("open_user_id", unlockHistory.getUserId());
					member.put("pwd_no", unlockHistory.getLockerPos());
				} else {
					member.put("pwd_no", unlockHistory.getLockerPos());
				}
				member.put("op_way", unlockHistory.getUnlockerType());
				array.put(member);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String apiUrl = ApiUrls.OPEN_HISTORY_URL;
		com.lidroid.xutils.http.RequestParams mParams = new com.lidroid.xutils.http.RequestParams();
		mParams.addBodyParameter("open_his", array.toString());
		// Sent with RemainingHistoryUploadCallback rather than HistoryUploadCallback, and no key
		// or service is passed.
		ApiClient.request(apiUrl, mParams, new RemainingHistoryUploadCallback());
	}

	/**
	 * The database "history" lives in the external cache directory, or the internal cache when
	 * that is unavailable, with transactions enabled and debug logging off. Every caller must
	 * close the returned handle.
	 */
	private static DbUtils initDb() {
		Context context = GoPlusApplication.getAppContext();
		File cacheDir = context.getExternalCacheDir();
		String path = cacheDir != null ? cacheDir.getAbsolutePath() : context
				.getCacheDir().getAbsolutePath();
		DbUtils db = DbUtils.create(context, path, "history");
		db.configAllowTransaction(true);
		db.configDebug(false);
		return db;
	}

	/**
	 * 请求上报历史数据(使用异步方法)
	 */
	public static synchronized void requestHistoryUpload(final Key key,
			final BleService bleService) {
		LogUtils.log("Request History Upload!");
		// Returns at once, because the synchronized lock covers only starting the thread, not the
		// upload in HistoryUploadTask.
		new Thread(
				new HistoryUploadTask(key, bleService)).start();
	}

	/**
	 * 同步开门记录
	 */
	public static void syncUnlockHistory(short pwdPosition,
			BleService bleService, final String lockerId) {
		LogUtils.log("同步开门记录！");
		byte[] historyCmd = BleCmd.getHistory();
		final SyncWaiter waiter = new SyncWaiter();

		waiter.reset();
		BleInterface.send(bleService, historyCmd, new GetHistoryCallback(
				pwdPosition, waiter, lockerId));
		// The query command is sent only if waitFor(5000) returns 0 after the first command, and
		// any other status ends the sync with no second command.
		int status = waiter.waitFor(5000);
		if (status == 0) {
			byte[] data = BleCmd.queryHistory();
			waiter.reset();
			BleInterface.send(bleService, data, new QueryHistoryCallback(pwdPosition, waiter));
			// The second wait uses the longer 30000 limit and its result is ignored, so the method
			// returns either way.
			waiter.waitFor(30000);
		}
	}

	/**
	 * 上报历史数据
	 * 
	 * @param key
	 * @param bleService
	 */
	static void uploadUnlockHistory(final Key key, final BleService bleService) {
		JSONArray array = new JSONArray();
		// Reads rows for every lock, not just key, and a null or empty list ends the method
		// without a request.
		List<UnlockHistory> list = getUnlockerHistory();
		if (list == null || list.size() == 0) {
			LogUtils.log("没有缓存的开门记录！");
			return;
		}

		List<UnlockHistory> ls = new ArrayList<UnlockHistory>();
		List<UnlockHistory> s = new ArrayList<UnlockHistory>();
		// With more than 50 rows, indexes 0 to 50 (51 rows) go in this request and the rest go in
		// a separate request through history(); for 120 rows that is 51 here and 69 there.
		if (list.size() > 50) {
			for (int i = 0; i <= 50; i++) {
				ls.add(list.get(i));
			}
			s = list.subList(51, list.size());
			history(s);
			for (UnlockHistory unlockHistory : ls) {
				try {
					JSONObject member = new JSONObject();
					member.put("lock_id", unlockHistory.getLockerId());
					member.put("op_time", ((long) unlockHistory.getUnlockTime() * 1000));
					// App unlocks (type 0) report the userId stored with the row. Every type
					// reports pwd_no.
					if (unlockHistory.getUnlockerType() == 0) {
						member.put("open_user_id", unlockHistory.getUserId());
						member.put("pwd_no", unlockHistory.getLockerPos());
					} else {
						member.put("pwd_no", unlockHistory.getLockerPos());
					}
					member.put("op_way", unlockHistory.getUnlockerType());
					array.put(member);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// These first 51 rows use HistoryUploadCallback with key and bleService, while the
			// rest went through RemainingHistoryUploadCallback.
			String apiUrl = ApiUrls.OPEN_HISTORY_URL;
			com.lidroid.xutils.http.RequestParams mParams = new com.lidroid.xutils.http.RequestParams();
			mParams.addBodyParameter("open_his", array.toString());
			ApiClient.request(apiUrl, mParams, new HistoryUploadCallback(key,bleService));

		} else {
			// At most 50 rows reach this branch, and all of them are sent in one request.
			for (UnlockHistory unlockHistory : list) {
				try {
					JSONObject member = new JSONObject();
					member.put("lock_id", unlockHistory.getLockerId());
					member.put("op_time", ((long) unlockHistory.getUnlockTime() * 1000));
					if (unlockHistory.getUnlockerType() == 0) {
						member.put("open_user_id", unlockHistory.getUserId());
						member.put("pwd_no", unlockHistory.getLockerPos());
					} else {
						member.put("pwd_no", unlockHistory.getLockerPos());
					}
					member.put("op_way", unlockHistory.getUnlockerType());
					array.put(member);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String apiUrl = ApiUrls.OPEN_HISTORY_URL;
			com.lidroid.xutils.http.RequestParams mParams = new com.lidroid.xutils.http.RequestParams();
			mParams.addBodyParameter("open_his", array.toString());
			ApiClient.request(apiUrl, mParams, new HistoryUploadCallback(key, bleService));
		}

	}

	public static byte[] uploadUnlockerHistory() {
		byte[] historyData = null;
		// Returns null when the database has no rows or cannot be read.
		List<UnlockHistory> list = getUnlockerHistory();
		if (list == null || list.size() == 0) {
			return historyData;
		}
		// Starts with the row count cast to char, so only its low 16 bits are kept.
		historyData = DateUtils.charToBytes((char)list.size());
		for (UnlockHistory unlockHistory : list) {
			// Each row adds the same fixed header, then unlockTime, then a zero int, appended
			// after everything built so far.
			byte[] header =DateUtils.shortToBytes(8320);
			byte[] datetime = DateUtils.intToBytes(
					(int)(unlockHistory.getUnlockTime()));
			byte[] tail = DateUtils.intToBytes(0);
			historyData = UnlockHistory.byteMerger(historyData, UnlockHistory.byteMerger(UnlockHistory.byteMerger(header, datetime), tail));
		}
		return historyData;
	}
}
