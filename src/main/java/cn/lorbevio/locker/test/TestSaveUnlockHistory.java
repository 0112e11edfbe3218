/*
 * Stores one row per unlock attempt in a local SQLite database through DbUtils for the statistics
 * screen. init opens log.sqlite once, in the external cache directory when there is one and in the
 * internal cache otherwise, and keeps it in mDB until deinit closes it. save builds the row on a
 * new thread and writes it while holding the class lock, the same lock that init and deinit use.
 */
package cn.lorbevio.locker.test;

import android.content.Context;

import java.io.File;

import cn.lorbevio.base.BaseBean;
import cn.lorbevio.locker.GoPlusApplication;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.annotation.Id;

public class TestSaveUnlockHistory extends BaseBean {
	
	public static enum UnlockStatus {
		UNKNOWN("未知"),
		SUCC("开锁成功"),
		FAILED("开锁失败"),
		NOT_FOUND_DEVICE("未找到设备"),
		CONNECT_FAILED("连接失败"),
		INIT_FAILED("设置通知失败"),
		SEND_FAILED("发送指令失败"),
		SEND_TIMEOUT("发送指令超时"),
		LOCKER_NO_RESPONSE("门锁无响应"),
		FETCH_CMD_FAILED("获取开门指令失败");
		private String label;
		UnlockStatus(String label) {
			this.label = label;
		}
		@Override
		public String toString() {
			return label;
		}
	}
	public long startTime;
	public long endTime;
	public int duration;
	/**
	 * Holds the status label text, not the enum name; the statistics queries match rows against
	 * that text.
	 */
	public String status;
	public int connectedDuration = 0;

	@Id
	private int id;
	
	private static DbUtils mDB;
	
	public static synchronized void deinit() {
		if (mDB != null) {
			mDB.close();
			mDB = null;
		}		
	}
	
	public static synchronized DbUtils init() {
		if (mDB != null) {
			return mDB;
		}
		Context context = GoPlusApplication.getContext();
		File cacheDir = context.getExternalCacheDir();
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		mDB = DbUtils.create(context, cacheDir.getAbsolutePath(), "log.sqlite");
		if (mDB != null) {
			mDB.configAllowTransaction(true);
		}
		return mDB;
	}

	public static synchronized void save(final long startTime, final long endTime, final long connectedTime, final UnlockStatus status) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				TestSaveUnlockHistory unlockHistoryBean = new TestSaveUnlockHistory();
				unlockHistoryBean.startTime = startTime;
				unlockHistoryBean.endTime = endTime;
				// Durations are milliseconds cast to int, e.g. start 1000, connected 1400 and end
				// 2600 give duration 1600 and connectedDuration 400.
				unlockHistoryBean.duration = (int) (endTime - startTime);
				unlockHistoryBean.connectedDuration = (int)(connectedTime - startTime);
				unlockHistoryBean.status = status.toString();
				synchronized (TestSaveUnlockHistory.class) {
					DbUtils db = init();
					try {
						db.save(unlockHistoryBean);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
}
