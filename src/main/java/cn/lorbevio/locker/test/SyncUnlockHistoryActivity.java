/*
 * Test screen that lists stored unlock records for a lock and pulls new ones from it over
 * Bluetooth. onCreate loads the stored list on a worker thread. The sync button, enabled once the
 * Bluetooth service binds, runs syncHistory on another worker. That worker connects, sends the
 * get-history command and waits for a HistoryAck, whose records handleSyncResult stores and
 * reloads, then sends a query command and waits for an ack of command type 8203. The unlockHistory
 * list read by HistoryAdapter is replaced only inside posted Runnables, followed by
 * notifyDataSetChanged.
 */
package cn.lorbevio.locker.test;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.HistoryAck;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.history.UnlockHistory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 历史记录
 */
public class SyncUnlockHistoryActivity extends BaseActivity {

	/**
	 * 使用的key
	 */
	private Key key;

	/**
	 * 从外部传入的需要获取keys的id
	 */
	private String keyId;

	/**
	 * 获取历史记录数据，拉取
	 */
	private View syncButton;

	/**
	 * 开锁列表
	 */
	private ListView historyList;

	/**
	 * 蓝牙服务
	 */
	private BleService bleService = null;

	/**
	 * 开锁列表显示数据
	 */
	private List<UnlockHistory> unlockHistory = null;

	/**
	 * 开锁历史的适配器
	 */
	private HistoryAdapter adapter = new HistoryAdapter();

	/**
	 * Set when bindService is called, so onDestroy unbinds only after a bind, even if the
	 * connection never arrived.
	 */
	private boolean serviceBound = false;
	/**
	 * 用以和蓝牙发生关系
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			bleService = ((BleService.LocalBinder) service).getService();
			bleService.stopScan();
			bleService.reset();
			// syncButton exists here because onCreate sets the layout whatever the extras; the
			// button waits for this callback because syncHistory calls bleService directly.
			syncButton.setClickable(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bleService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getExtra(); // 外部传入的参数
		// With no extras key stays null, yet the screen is still built, and syncHistory later
		// stops with the parameter dialog.
		if (bundle == null) {
			showDialog(getString(R.string.param_error_hint));
		} else {
			keyId = bundle.getString("TestUnlockHistoryActivity.PARAM_KEY_ID", null);
			key = KeyManager.getInstance().getKey(keyId);
			// This title is replaced by the one set at the end of onCreate.
			setTitle(key.getLockerName());
		}

		setContentView(R.layout.activity_test_unlock_history);

		syncButton = findViewById(R.id.sync_history);
		syncButton.setClickable(false);
		syncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				syncHistory();
			}
		});

		historyList = (ListView) findViewById(R.id.history_list);
		historyList.setAdapter(adapter);

		// Covers the initial load; the loader thread dismisses it.
		showProgressDialogIntederminate(false);

		// Stored history is loaded off the UI thread. unlockHistory is replaced and the adapter
		// notified through a post.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Until the post below runs, unlockHistory is null and the adapter reports no
				// rows.
				final List<UnlockHistory> loaded = UnlockHistory.getUnlockerHistory();
				postDelayed(new Runnable() {
					@Override
					public void run() {
						unlockHistory = loaded;
						adapter.notifyDataSetChanged();
					}
				}, 0);

				dismissProgressDialog();
			}
		}).start();

		setTitle(R.string.sync_unlock_history);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bleService == null) { // 开始绑定蓝牙服务
			bindService(new Intent(this, BleService.class), serviceConnection, Context.BIND_AUTO_CREATE);
			serviceBound = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bleService != null) {
			bleService.setConnectCallback(null);
			bleService.reset();
		}
		if (serviceBound) {
			serviceBound = false;
			unbindService(serviceConnection);
		}
	}

	/**
	 * 同步开锁记录
	 */
	private void syncHistory() {
		// Handles the missing-extras case before key is used.
		if (key == null) {
			showDialog(getString(R.string.param_error_hint));
			return;
		}
		showProgressDialogIntederminate(false);
		bleService.reset();

		new Thread(new Runnable() {
			@Override
			public void run() {
				int connectResult = BleInterface.connect(key.getLockerType(), bleService, key);

				// connect returns 0 when data can be sent; 1 leads to the device-not-found dialog
				// and any other value to the init-failed dialog.
				if (connectResult == 0) { // 可以发送数据了

					// The locker number is set on BleCmd before getHistory() builds the request
					// bytes.
					BleCmd.setLockerNo(DateUtils.toBytes(key.getLockerNo()));
					byte[] sendValue = BleCmd.getHistory();

					final SyncWaiter waiter = new SyncWaiter();
					waiter.reset();
					BleInterface.send(bleService, sendValue, new BleCallback() {
						@Override
						public void onDataReceived(String addresss, byte[] value) {
							// Acks are parsed with BleInterface.mType; only a HistoryAck ends the
							// wait, and handleSyncResult runs for every HistoryAck whatever its
							// status.
							BleCmdAck rawAck = BleCmd.parseAck(BleInterface.mType, value);
							if (rawAck instanceof HistoryAck) {
								waiter.notifyResult(rawAck.getStatus() == 0);
								handleSyncResult((HistoryAck) rawAck);
							} // 假如是其他数据包，直接忽略，接着等等来
						}
					});
					// Waits up to 30000 ms: 2 shows nothing further here, 1 shows the timeout
					// dialog, and any other value such as 0 goes on to the query step.
					int result = waiter.await(30000);
					if (result == 2) {
						// 不做处理
					} else if (result == 1) {
						showDialogLater(getString(R.string.sync_unlock_history_timeout));
					} else {
						// 查询开锁记录
						byte[] queryValue = BleCmd.queryHistory();
						// The same waiter is reset before the second send so the query is waited
						// on afresh.
						waiter.reset();
						BleInterface.send(bleService, queryValue, new BleCallback() {
							@Override
							public void onDataReceived(String addresss, byte[] value) {
								BleCmdAck rawAck = BleCmd.parseAck(BleInterface.mType, value);
								// Packets that parse to null or carry another command type are
								// skipped; only command type 8203 releases the wait, with status 0
								// counting as success.
								if (rawAck == null) {
									return;
								}
								if (rawAck.getCmdType() == 8203) {
									waiter.notifyResult(rawAck.getStatus() == 0);
								} // 假如是其他数据包，直接忽略，接着等等来

							}
						});

						int queryResult = waiter.await(30000);
						// A failed query only adds a dialog; records already stored from the
						// HistoryAck are kept.
						if (queryResult != 0) {
							showDialogLater("无法获取开门记录！");
						}
					}
				} else {
					if (connectResult == 1) {
						showDialogLater(getString(R.string.ble_error_not_found_device));
					} else {
						showDialogLater(getString(R.string.ble_error_init_failed));
					}
				}

				// Reached on every path, so the progress dialog opened by syncHistory is closed
				// after success and after each failure.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						dismissProgressDialog();
					}
				}, 0);
			}
		}).start();
	}

	/**
	 * 数据获取成功之后需要进行的处理
	 */
	private void handleSyncResult(final HistoryAck ack) {
		// Called from the Bluetooth callback: the ack is stored under the key's locker id and the
		// whole list reloaded there, then the list swap, adapter refresh and dialog run in a
		// posted Runnable. Status 0 shows the finish hint with getHistoryCount(), any other status
		// the failure hint.
		LogUtils.d("doHandleSucc:" + ack.getStatus() + ", " + ack.getHistoryCount());

		UnlockHistory.addHistory(key.getLockerId(), ack);
		final List<UnlockHistory> loaded = UnlockHistory.getUnlockerHistory();

		postDelayed(new Runnable() {
			@Override
			public void run() {
				unlockHistory = loaded;
				adapter.notifyDataSetChanged();
				if (ack.getStatus() == 0) {
					showDialog(getString(R.string.sync_unlock_history_finish_hint, ack.getHistoryCount()));
				} else {
					showDialog(getString(R.string.sync_unlock_history_failed));
				}

			}
		}, 0);
	}

	/**
	 * 显示一个对话框，允许外部线程调用
	 * 
	 * @param message 显示的提示信息
	 */
	private void showDialogLater(final String message) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				showDialog(message);
			}
		}, 0);
	}

	/**
	 * 开锁历史的适配器
	 */
	private class HistoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// No rows until a list has been loaded.
			if (unlockHistory != null) {
				return unlockHistory.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return getHistory(position);
		}

		public UnlockHistory getHistory(int position) {
			// A missing list or an out-of-range position gives null, and getView then leaves the
			// row's text as it was.
			if (unlockHistory == null || position < 0 || position >= unlockHistory.size()) {
				return null;
			}

			return unlockHistory.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change whenever the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are inflated with the application context and passed through
			// ActivityUtils.applyLayout; recycled rows reuse the ViewHolder kept in their tag.
			if (convertView == null) {
				convertView = View.inflate(GoPlusApplication.getAppContext(), R.layout.activity_test_unlock_history_item, null);
				holder = new ViewHolder();
				holder.typeText = (TextView) convertView.findViewById(R.id.unlock_type);
				holder.timeText = (TextView) convertView.findViewById(R.id.unlock_time);
				holder.userText = (TextView) convertView.findViewById(R.id.who_unlock);
				convertView.setTag(holder);
				ActivityUtils.applyLayout(SyncUnlockHistoryActivity.this, convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			UnlockHistory history = getHistory(position);
			if (history != null) {
				int unlockType = history.getUnlockerType();
				// Type codes 0, 1, 4 and 2 get labels; any other code leaves typeText unchanged.
				switch (unlockType) {
				case 0:
					holder.typeText.setText("App");
					break;
				case 1:
					holder.typeText.setText("按键密码");
					break;
				case 4:
					holder.typeText.setText("时效密码");
					break;
				case 2:
					holder.typeText.setText("一次性");
					break;
				default:
					break;
				}

				// App unlocks show the user id; the rest show getLockerPos() as at least four hex
				// digits, e.g. 26 becomes 0x001a.
				if (unlockType == 0) { // app显示用户id
					holder.userText.setText(history.getUserId());
				} else {
					holder.userText.setText(String.format("0x%04x", history.getLockerPos()));
				}

				int time = history.getUnlockTime();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				// getUnlockTime is in seconds; multiplying by 1000L makes the product long, e.g.
				// 1700000000 * 1000L = 1700000000000, which an int could not hold.
				Date date = new Date(time * 1000L);
				holder.timeText.setText(format.format(date));
			}
			return convertView;
		}
	}

	/**
	 * Holds one row's three TextViews so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView typeText;
		TextView userText;
		TextView timeText;
	}
}
