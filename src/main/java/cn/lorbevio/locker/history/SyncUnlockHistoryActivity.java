/*
 * Screen that lists stored unlock records and pulls new ones from a lock over Bluetooth. onCreate
 * resolves the Key from the intent extra, attaches the adapter to the list and starts
 * LoadHistoryTask on a worker thread, while onResume binds BleService through one shared
 * connection object. startSync runs SyncHistoryTask on a new thread, which reports back through
 * handleSyncSuccess or notifyFailure, and both post their UI work. onDestroy clears the service
 * callback and unbinds.
 */
package cn.lorbevio.locker.history;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.cmd.ack.BleHistoryAck;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import java.util.List;

/**
 * 同步开门记录。
 */
public class SyncUnlockHistoryActivity extends BaseActivity {

	/**
	 * Id read from the launch extras and used to look up the Key in KeyManager.
	 */
	private String keyId;

	/**
	 * 当前开门记录所属的门锁。
	 */
	Key key;

	/**
	 * 同步按钮。
	 */
	View syncButton;

	/**
	 * 历史记录列表。
	 */
	private ListView historyList;

	/**
	 * 蓝牙服务对象。
	 */
	BleService bleService = null;
	/**
	 * One connection instance is used for both bindService and unbindService, since Android needs
	 * the same object to unbind.
	 */
	private ServiceConnection serviceConnection = new BleServiceConnection(this);
	private boolean serviceBound = false;

	/**
	 * 开门记录列表。
	 */
	List<UnlockHistory> histories = null;
	/**
	 * 用来展示历史记录的ListView的Adapter。
	 */
	UnlockHistoryAdapter adapter = new UnlockHistoryAdapter(this);

	/**
	 * 开始同步。
	 */
	final void startSync() {
		// Key stays null when the activity started without extras, so sync is refused with the
		// parameter error dialog.
		if (key == null) {
			showDialog(getString(R.string.param_error_hint));
			return;
		}
		showProgressDialogIntederminate(false);
		bleService.reset();

		// 在新线程中执行同步。
		new Thread(new SyncHistoryTask(this)).start();
	}

	/**
	 * 同步成功时调用。
	 * 
	 * @param response
	 *            同步得到的数据。
	 */
	void handleSyncSuccess(BleHistoryAck response) {
		// Runs on the calling thread, so storage and reload happen there; the list swap and the
		// view refresh are posted.
		LogUtils.log("doHandleSucc:" + response.getStatus() + ", "
				+ response.getHistoryCount());
		// 保存同步到的记录。
		UnlockHistory.addHistory(key.getLockerId(), response);
		// 重新加载历史记录。
		final List<UnlockHistory> loaded = UnlockHistory.getUnlockerHistory();

		// 通过UI线程刷新界面。
		postDelayed(new Runnable() {
			@Override
			public void run() {
				histories = loaded;
			}
		}, 0L);
		// Posted after the list swap, so it is queued behind it.
		postDelayed(new SyncSuccessTask(this, response), 0L);
	}

	/**
	 * 处理同步失败的情况。
	 * 
	 * @param msg
	 *            失败原因。
	 */
	void notifyFailure(String msg) {
		// Posting with zero delay lets a caller on any thread hand the failure message to
		// SyncFailureTask.
		postDelayed(new SyncFailureTask(this, msg), 0L);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 获取启动当前Activity的Intent传递过来的参数
		Bundle extras = getExtra();
		if (extras == null) {
			showDialog(getString(R.string.param_error_hint));
		} else {
			// 获取参数：当前显示的Key记录的ID
			this.keyId = extras.getString("TestUnlockHistoryActivity.PARAM_KEY_ID", null);
			// 通过Key的ID，获取对应的Key对象。
			key = KeyManager.getInstance().getKey(keyId);
			// 显示门锁名为标题。
			this.setTitle(key.getLockerName());
		}

		// 布局初始化
		setContentView(R.layout.activity_test_unlock_history);

		syncButton = findViewById(R.id.sync_history);
		// 初始化为不可点击按钮。
		syncButton.setClickable(false);
		syncButton.setOnClickListener(new SyncButtonClickListener(this));

		historyList = (ListView) findViewById(R.id.history_list);
		historyList.setAdapter(adapter);

		showProgressDialogIntederminate(false);
		// 在工作者线程加载历史数据。
		new Thread(new LoadHistoryTask(this)).start();

		this.setTitle(R.string.sync_unlock_history);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (bleService != null) {
			// The callback is cleared before disconnecting so no result reaches the destroyed
			// activity. Unbinding happens whenever a bind was requested successfully.
			bleService.setConnectCallback(null);
			bleService.reset();
		}
		// The flag is cleared before unbinding so a repeated call cannot unbind twice.
		if (serviceBound) {
			serviceBound = false;
			this.unbindService(serviceConnection);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding is requested only while no service object is held, and BIND_AUTO_CREATE starts
		// the service if it is not running.
		if (bleService == null && this.bindService(new Intent(this, BleService.class),
					serviceConnection, Service.BIND_AUTO_CREATE))
			serviceBound = true;
	}

}
