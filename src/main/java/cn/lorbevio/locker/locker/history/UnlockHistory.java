/*
 * Keeps unlock records in a local xUtils SQLite database named "history" in the app cache
 * directory, fills it from app unlocks and from history read off a lock over BLE, and uploads it
 * to the server as JSON. Each database method opens its own DbUtils through initDb and closes it
 * before returning. requestHistoryUpload runs uploadUnlockHistory on a new thread. When the server
 * answers with code "HH0000", uploadUnlockHistory deletes the sent rows locally, or sends them
 * back to the lock with deleteUnlockHistory, depending on the locker type. syncUnlockHistory
 * blocks on a SyncWaiter while the lock replies, so it needs to run off the main thread.
 */
package cn.lorbevio.locker.locker.history;

import android.content.Context;

import cn.lorbevio.base.BaseBean;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.http.HttpClient;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleHistoryAck;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.old.Constants;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.config.DbConfig;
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
 * 开锁历史记录
 */
@Table(name = "HH_F053B29D7D733EE6")
public class UnlockHistory extends BaseBean {
	/**
	 * Auto primary key assigned on save; deleteHistory matches rows by this value.
	 */
	@Id
	private int id;
	@Column(column = "HH_7EBC0D27D45532ED")
	private String lockerId;
	/**
	 * Stays 0xFF (255) unless a setter changes it. Uploads send it as op_way, and only type 0 adds
	 * open_user_id.
	 */
	@Column(column = "HH_BDE58C66731024E9")
	private int unlockerType = 0xFF;// 开锁方式，0为APP开锁
	/**
	 * Stays 0xFF (255) for app unlocks, because addAppUnlockHistory never sets it; uploads send it
	 * as pwd_no.
	 */
	@Column(column = "HH_0964D4D21B1B261B")
	private short lockerPos = 0xFF;
	/**
	 * Held in seconds. Uploads multiply by 1000L into a long, so 1,700,000,000 becomes
	 * 1,700,000,000,000 ms without int overflow.
	 */
	@Column(column = "HH_EA4545080284AA9F")
	private int unlockTime;// 开锁时间
	/**
	 * Set only by addAppUnlockHistory; rows saved from BLE history leave it null.
	 */
	@Column(column = "HH_9B076E18A718EB9C")
	private String userId;// 开锁人

	public int getId() {
		return id;
	}

	public String getLockerId() {
		return this.lockerId;
	}

	public short getLockerPos() {
		return this.lockerPos;
	}

	public int getUnlockTime() {
		return this.unlockTime;
	}

	public int getUnlockerType() {
		return this.unlockerType;
	}

	public String getUserId() {
		return this.userId;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public void setLockerId(final String lockId) {
		this.lockerId = lockId;
	}

	public void setLockerPos(final short lockerPos) {
		this.lockerPos = lockerPos;
	}

	public void setUnlockTime(final int unlockTime) {
		this.unlockTime = unlockTime;
	}

	public void setUnlockerType(final int unlockerType) {
		this.unlockerType = unlockerType;
	}

	public void setUserId(final String userId) {
		this.userId = userId;
	}

	/**
	 * APP手机操作一次，记录一次操作记录
	 */
	public static synchronized void addAppUnlockHistory(String lockerId, int unlockTime) {
		// 记录一个操作记录
		final DbUtils db = UnlockHistory.initDb();
		// Type 0 marks the record as an app unlock, so uploads add the current account's user id
		// to it.
		final UnlockHistory unlockHistory = new UnlockHistory();
		unlockHistory.setLockerId(lockerId);
		unlockHistory.setUnlockerType(0);
		unlockHistory.setUnlockTime(unlockTime);
		unlockHistory.setUserId(AccountManager.getUserId());
		try {
			// A failed save is only printed, and the connection is still closed after it.
			db.save(unlockHistory);
		} catch (final DbException e) {
			e.printStackTrace();
		}
		db.close();
	}

	/**
	 * 保存从蓝牙设备下载的记录清单
	 */
	public static synchronized void addHistory(final String lockerId, final BleHistoryAck historyAck) {
		// Nothing is stored unless the ack is non-null, its status is 0, its count is positive and
		// its item list is non-empty. The count only gates the work; one row is written per list
		// item.
		if ((historyAck != null) && (historyAck.getStatus() == 0)) {
			final int cnt = historyAck.getHistoryCount();
			if (cnt > 0) {
				final ArrayList<BleHistoryAck.HistoryItem> arratList = historyAck.getHistoryItems();
				if ((arratList != null) && (arratList.size() > 0)) {
					final DbUtils db = initDb();
					final ArrayList<UnlockHistory> list = new ArrayList<UnlockHistory>();
					for (final BleHistoryAck.HistoryItem item : arratList) {
						final UnlockHistory h = new UnlockHistory();
						h.setLockerId(lockerId);
						h.setUnlockerType(item.unlockerType);
						h.setLockerPos(item.lockerPos);
						h.setUnlockTime(item.unlockTime);
						list.add(h);
					}
					try {
						// Creates the table before the batch save, so a fresh cache directory does
						// not make saveAll fail.
						db.createTableIfNotExist(UnlockHistory.class);
						db.saveAll(list);
					} catch (final DbException e) {
						e.printStackTrace();
						LogUtils.log("exception:" + e.getMessage());
					}
					db.close();
				}
			}
		}
	}

	/**
	 * The result is first followed by second, so 2 and 3 bytes give 5. A null argument throws.
	 */
	public static byte[] byteMerger(byte[] first, byte[] second) {
		byte[] merged = new byte[first.length + second.length];
		System.arraycopy(first, 0, merged, 0, first.length);
		System.arraycopy(second, 0, merged, first.length, second.length);
		return merged;
	}

	/**
	 * 清空应用里的开锁操作记录
	 */
	public static void clearHistory() {
		final DbUtils db = UnlockHistory.initDb();
		try {
			// Removes every row, including any saved after the caller read the table; exceptions
			// are printed and swallowed.
			db.deleteAll(UnlockHistory.class);
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Deletes row by row using each record's id. An exception ends the loop, and the rows after it
	 * stay in the table.
	 */
	private static void deleteHistory(final List<UnlockHistory> records) {
		final DbUtils db = UnlockHistory.initDb();
		try {
			for (final UnlockHistory record : records) {
				db.delete(UnlockHistory.class, WhereBuilder.b("id", "==", record.getId()));
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * 删除锁功能记录
	 */
	public static void deleteUnlockHistory(final Key key, final BleService service) {
		LogUtils.log("删除开门记录！");
		// A null payload means the table is empty, so no command is sent and nothing is cleared.
		final byte[] historyData = UnlockHistory.uploadUnlockerHistory();
		if (historyData != null) {
			LogUtils.log("historyData+" + DateUtils.toHex(historyData));
			LogUtils.log("historyData+" + UnlockHistory.getUnlockerHistory().size());
			// The payload holds every cached row, not just the rows of the upload that led here.
			final byte[] data = BleCmd.getSetCmdSuc(0, historyData.length, historyData);
			LogUtils.log("historyData  data+" + DateUtils.toHex(data));
			final SyncWaiter waiter = new SyncWaiter();
			waiter.reset();
			BleInterface.send(service, data, new BleCallback() {
				@Override
				public void onDataReceived(final String lockerMac, final byte[] data) {
					// The reply is parsed with BleInterface.mType, not the key argument. Any reply
					// clears the local table and disconnects, but only a type-8335 reply sets the
					// waiter result.
					final BleCmdAck receiveAck = BleCmd.parse(BleInterface.mType, data);
					if (receiveAck != null) {
						if (receiveAck.getCmdType() == 8335) {
							waiter.setResult(receiveAck.getStatus() == 0);
						}
					}
					UnlockHistory.clearHistory();
					service.reset(); // 断开
				}

			});
		}
	}

	/**
	 * Returns all rows, or null when the query throws. Callers treat null the same as an empty
	 * list.
	 */
	public static List<UnlockHistory> getUnlockerHistory() {
		final DbUtils db = UnlockHistory.initDb();
		try {
			return db.findAll(UnlockHistory.class);
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return null;
	}

	/**
	 * This builds the same JSON as uploadUnlockHistory. After a successful upload it deletes only
	 * the records passed in.
	 */
	public static void history(final List<UnlockHistory> result) {
		final JSONArray ja = new JSONArray();
		for (final UnlockHistory record : result) {
			try {
				final JSONObject unlockHistory = new JSONObject();
				unlockHistory.put("lock_id", record.getLockerId());
				unlockHistory.put("op_time", record.getUnlockTime() * 1000L);
				if (record.getUnlockerType() == 0) {
					unlockHistory.put("open_user_id", record.getUserId());
				}
				unlockHistory.put("pwd_no", record.getLockerPos());
				unlockHistory.put("op_way", record.getUnlockerType());
				ja.put(unlockHistory);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		final String url = ApiUrls.UPLOAD_HISTORY_URL;
		final RequestParams params = new RequestParams(url);
		params.addParameter("open_his", ja.toString());
		// Keeps the exact list passed in for the callback, so rows added after this call are not
		// deleted on success.
		final List<UnlockHistory> records = result;
		HttpClient.send(params, new HttpCallback() {
			@Override
			public void onFinished(final String result) {
			}

			@Override
			public void onSuccess(final String result) {
				final ApiResponse ar = new ApiResponse(result);
				if ("HH0000".equals(ar.getCode())) {
					UnlockHistory.deleteHistory(records); // 清空记录
				}
			}
		});
	}

	/**
	 * Creates a new DbUtils on each call, so each caller owns the instance it gets and closes it
	 * itself.
	 */
	private static DbUtils initDb() {
		final Context context = GoPlusApplication.getContext();
		final File cacheDir = context.getCacheDir();
		final DbConfig config = new DbConfig().setDbName("history");
		final DbUtils db = DbUtils.create(context, cacheDir.getAbsolutePath(), config);
		db.configAllowTransaction(true);
		db.configDebug(false);
		return db;
	}

	/**
	 * 请求整理清空开门记录
	 */
	public static synchronized void requestHistoryUpload(final Key key, final BleService service) {
		LogUtils.log("Request History Upload!");
		// The synchronized lock covers only starting the thread. The database, network and BLE
		// work runs on the new thread, and two calls can overlap.
		new Thread(new Runnable() {
			@Override
			public void run() {
				UnlockHistory.uploadUnlockHistory(key, service);
			}
		}).start();
	}

	/**
	 * 同步开门记录。
	 *
	 * @param lockerType
	 */
	public static void syncUnlockHistory(final short lockerType, final BleService service, final String lockerId) {
		LogUtils.log("同步开门记录！");
		// Step one asks the lock for its history and waits up to 5000 ms for a BleHistoryAck,
		// which is parsed with the given locker type.
		final byte[] data = BleCmd.getHistory();
		final SyncWaiter waiter = new SyncWaiter();
		waiter.reset();
		BleInterface.send(service, data, new BleCallback() {
			@Override
			public void onDataReceived(final String lockerMac, final byte[] data) {
				final BleCmdAck receiveAck = BleCmd.parse(lockerType, data);
				// Any BleHistoryAck is handed to addHistory, which stores nothing unless the status
				// is 0.
				if (receiveAck instanceof BleHistoryAck) {
					waiter.setResult(receiveAck.getStatus() == 0);
					final BleHistoryAck historyAck = (BleHistoryAck) receiveAck;
					UnlockHistory.addHistory(lockerId, historyAck);
				}
			}
		});
		// Only when this first wait returns 0 is queryHistory sent. The waiter is reset first, so
		// the result of step one cannot end the 30-second wait for a type-8203 reply.
		if (waiter.await(5 * 1000) == 0) {
			final byte[] queryHistoryCmd = BleCmd.queryHistory();
			waiter.reset();
			BleInterface.send(service, queryHistoryCmd, new BleCallback() {
				@Override
				public void onDataReceived(final String lockerMac, final byte[] data) {
					final BleCmdAck receiveAck = BleCmd.parse(lockerType, data);
					if (receiveAck != null) {
						if (receiveAck.getCmdType() == 8203) {
							waiter.setResult(receiveAck.getStatus() == 0);
						}
					}
				}
			});
			waiter.await(30 * 1000);
		}
	}

	/**
	 * 上传记录，上传成功以后清空记录
	 */
	private static void uploadUnlockHistory(final Key key, final BleService service) {
		// Every record in one request goes into a single JSON array, sent as the open_his
		// parameter.
		final JSONArray ja = new JSONArray();
		final List<UnlockHistory> result = UnlockHistory.getUnlockerHistory();
		// With no cached rows, nothing is sent and no delete path runs.
		if ((result == null) || (result.size() == 0)) {
			LogUtils.log("没有缓存的开门记录！");
		} else {
			final List<UnlockHistory> uploadResult = new ArrayList<UnlockHistory>();
			final List<UnlockHistory> history = new ArrayList<UnlockHistory>();
			if (result.size() > 50) {
				// The loop takes indexes 0 to 50, so 51 records go in this request, and history()
				// sends everything from index 51 on once this request succeeds. With 120 cached
				// records, 51 are sent here and 69 go through history().
				for (int i = 0; i <= 50; i++) {
					uploadResult.add(result.get(i));
				}
				history.addAll(result.subList(50 + 1, result.size()));
				for (final UnlockHistory record : uploadResult) {
					try {
						final JSONObject json = new JSONObject();
						json.put("lock_id", record.getLockerId());
						json.put("op_time", record.getUnlockTime() * 1000L);
						// Only records of type 0 get open_user_id, the userId stored with the
						// record.
						if (record.getUnlockerType() == 0) {
							json.put("open_user_id", record.getUserId());
						}
						json.put("pwd_no", record.getLockerPos());
						json.put("op_way", record.getUnlockerType());
						ja.put(json);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
				// Records past index 50 are not in this request; they go through history() only if
				// it succeeds.
				final String url = ApiUrls.UPLOAD_HISTORY_URL;
				final RequestParams params = new RequestParams(url);
				params.addParameter("open_his", ja.toString());
				HttpClient.send(params, new HttpCallback() {
					@Override
					public void onFinished(final String result) {
						// Runs after the request ends whether it worked or not, so it only logs
						// and never deletes.
						LogUtils.log("-----删除开门记录！" + result);
					}

					@Override
					public void onSuccess(final String result) {
						final ApiResponse ar = new ApiResponse(result);
						if ("HH0000".equals(ar.getCode())) {
							// With more than 50 records, only locker type 16 gets the device-side
							// delete; every other type only deletes this request's records locally.
							// The rest is sent after that, so its local delete cannot take records
							// out of the device-side delete.
							if (key.getLockerType() == Constants.LOCKER_TYPE_F1) {
								UnlockHistory.deleteUnlockHistory(key, service);
							} else {
								UnlockHistory.deleteHistory(uploadResult);
							}
							UnlockHistory.history(history);
						}
					}
				});
			} else {
				// With 50 or fewer rows, every record goes out in one request.
				for (final UnlockHistory record : result) {
					try {
						final JSONObject json = new JSONObject();
						json.put("lock_id", record.getLockerId());
						json.put("op_time", record.getUnlockTime() * 1000L);
						if (record.getUnlockerType() == 0) {
							json.put("open_user_id", record.getUserId());
						}
						json.put("pwd_no", record.getLockerPos());
						json.put("op_way", record.getUnlockerType());
						ja.put(json);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
				final String url = ApiUrls.UPLOAD_HISTORY_URL;
				final RequestParams params = new RequestParams(url);
				params.addParameter("open_his", ja.toString());
				HttpClient.send(params, new HttpCallback() {
					@Override
					public void onFinished(final String result) {
						LogUtils.log("-----删除开门记录！" + result);
					}

					@Override
					public void onSuccess(final String result) {
						final ApiResponse ar = new ApiResponse(result);
						if ("HH0000".equals(ar.getCode())) {
							// BLE and F0 locks only clear the local table after a successful
							// upload. Every other type goes through deleteUnlockHistory, which
							// sends the cached rows to the lock and clears the table when the lock
							// replies.
							if ((key.getLockerType() == Constants.LOCKER_TYPE_BLE) || (key.getLockerType() == Constants.LOCKER_TYPE_F0)) {
								UnlockHistory.clearHistory();
							} else {
								UnlockHistory.deleteUnlockHistory(key, service);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * 将缓存的开门记录编码为蓝牙数据
	 *
	 * @return 无记录时为null
	 */
	public static byte[] uploadUnlockerHistory() {
		// The frame is a count prefix followed by one block per record. Each block is command
		// 8320, the encoded unlock time, then an encoded 0.
		byte[] mData = null;
		final List<UnlockHistory> result = UnlockHistory.getUnlockerHistory();
		if ((result == null) || (result.size() == 0)) {
			mData = null;
		} else {
			// The row count is cast to char before encoding, so the prefix holds values 0 to
			// 65535.
			mData = DateUtils.encodeCount((char) result.size());
			for (final UnlockHistory record : result) {
				final byte[] lxCmd = DateUtils.encodeCmd(8320);
				final byte[] lxTime = DateUtils.encodeInt(record.getUnlockTime());
				final byte[] lxPhone = DateUtils.encodeInt(0);
				// Each step copies the whole array built so far, so n records take n rounds of
				// copying that grow with the array.
				mData = byteMerger(mData, byteMerger(byteMerger(lxCmd, lxTime), lxPhone));
			}
		}
		return mData;
	}
}
