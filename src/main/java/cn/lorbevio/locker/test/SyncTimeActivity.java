/*
 * Test screen that shows a ticking local clock and sets a lock's time over Bluetooth for the key
 * named in the launch extras. The sync button stays unclickable until the Bluetooth service binds.
 * A click fetches the server time, and only when the phone clock is within five minutes of it does
 * syncLockTime connect on a worker thread, send the set-time command and wait up to 30 seconds for
 * the ack. Results reach the UI thread through postDelayed with zero delay, and the button is
 * enabled again at the end of every attempt.
 */
package cn.lorbevio.locker.test;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleSetTimeAck;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.utils.HeaderUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import org.xutils.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 测试：校准时间
 */
public class SyncTimeActivity extends BaseActivity {

	/**
	 * 使用的key
	 */
	private Key key;

	/**
	 * 从外部传入的需要获取keys的id
	 */
	private String keyId;

	/**
	 * 校准按钮
	 */
	private View syncButton;

	/**
	 * 显示时钟用
	 */
	private TextView clockText;

	/**
	 * 蓝牙服务
	 */
	private BleService bleService = null;
	/**
	 * Set when bindService is called, so onDestroy unbinds only after a bind; bleService can't
	 * show this, as it stays null until the connection arrives.
	 */
	private boolean serviceBound = false;

	/**
	 * 用以和蓝牙发生关系
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Scanning is stopped and the service reset before the button is enabled, since
			// syncLockTime uses bleService directly; syncButton is null when onCreate found no
			// extras.
			bleService = ((BleService.LocalBinder) service).getService();
			bleService.stopScan();
			bleService.reset();
			if (syncButton != null) {
				syncButton.setClickable(true);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the field lets onResume bind again, as it binds whenever bleService is
			// null.
			bleService = null;
		}
	};

	/**
	 * 用来刷新时钟
	 */
	private Runnable clockTicker = new Runnable() {
		@Override
		public void run() {
			refreshClock();
			// The ticker re-posts itself every second; onResume starts it and onPause removes it.
			postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getExtra(); // 外部传入的参数
		// Without extras only a dialog and the title are set: no content view is created, so
		// clockText and syncButton stay null, which refreshClock and onServiceConnected check for.
		if (bundle == null) {
			showDialog(getString(R.string.param_error_hint));
		} else {
			keyId = bundle.getString("SyncTimeActivity.PARAM_KEY_ID", null);
			key = KeyManager.getInstance().getKey(keyId);
			setContentView(R.layout.activity_sync_time);

			// 显示当前时间
			clockText = (TextView) findViewById(R.id.current_time);
			refreshClock();

			syncButton = findViewById(R.id.sync_time);
			// Disabled until onServiceConnected supplies bleService.
			syncButton.setClickable(false);
			syncButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ToastUtils.show("校准门锁时间开始-key_id:" + key.getKeyId() + " lock_no:" + key.getLockerNo());
					fetchServerTime();
				}
			});

			HeaderUtils.applyHeader(findViewById(R.id.locker_info_header_bg), key); // 显示基本的headerbg
		}
		setTitle(R.string.sync_time_activity_title);
	}

	/**
	 * 拉取服务器时间
	 */
	public void fetchServerTime() {
		// On the success path the dialog stays up until the worker in syncLockTime closes it.
		showProgressDialogIntederminate(false);
		final String url = ApiUrls.SERVER_TIME;
		HttpClient.get(new RequestParams(url), httpCallback);
	}

	/**
	 * 服务器时间请求的回调
	 */
	private HttpCallback httpCallback = new HttpCallback() {

		@Override
		public void onSuccess(String result) {
			// 本地时间与服务器时间相差不超过5分钟才进行对时
			final ApiResponse response = new ApiResponse(result);
			if ("HH0000".equalsIgnoreCase(response.getCode())) {
				final long sysTime = response.getJson().getJSONObject("data").getLong("sys_time");
				final long localTime = System.currentTimeMillis();
				// diff is local minus server time in milliseconds and the window is inclusive: a
				// phone 300000 ms ahead passes, one 300001 ms ahead is refused.
				final long diff = localTime - sysTime;
				if (diff >= -5 * 60 * 1000 && diff <= 5 * 60 * 1000) {
					// 没有时差，可以开始对时
					syncLockTime();

				} else {
					// 时差不允许
					showDialog("请设置正确的时间");
					dismissProgressDialog();
					return;
				}
			} else {
				// A response code other than HH0000, compared ignoring case, shows the server's
				// message instead.
				dismissProgressDialog();
				showDialog(response.getMessage());
			}
		}

		@Override
		public void onFinished(String error) {
			// Closes the progress dialog and posts the network-exception dialog rather than
			// showing it inline.
			dismissProgressDialog();
			postDelayed(new Runnable() {
				@Override
				public void run() {
					showDialog(getString(R.string.network_exception));
				}
			}, 0);
		}
	};

	/**
	 * 开始校准时间
	 */
	private void syncLockTime() {
		// The button stays disabled for the whole attempt and is re-enabled by the Runnable posted
		// at the end of the worker.
		syncButton.setClickable(false);
		bleService.reset();

		// Connecting and waiting block, so they run on a new thread, and its UI work goes through
		// postDelayed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int connectResult = BleInterface.connect(key.getLockerType(), bleService, key);

				// connect returns 0 when data can be sent; 1 leads to the device-not-found dialog
				// and any other value to the init-failed dialog.
				if (connectResult == 0) { // 可以发送数据了

					// The locker number is handed to BleCmd before setTime() builds the bytes to
					// send.
					BleCmd.setLockerNo(DateUtils.toBytes(key.getLockerNo()));
					byte[] sendValue = BleCmd.setTime();

					final SyncWaiter waiter = new SyncWaiter();
					waiter.reset();
					// The callback may see other packets: a BleSetTimeAck releases the waiter,
					// with status 0 meaning success, while any other packet only closes the
					// progress dialog and the wait goes on.
					BleInterface.send(bleService, sendValue, new BleCallback() {
						@Override
						public void onDataReceived(String addresss, byte[] value) {
							BleCmdAck rawAck = BleCmd.parseAck(key.getLockerType(), value);
							if (rawAck instanceof BleSetTimeAck) {
								waiter.notifyResult(rawAck.getStatus() == 0);
							} else {
								dismissProgressDialog();
							}

						}
					});
					// Waits up to 30000 ms; only a result of 0 counts as success, and any other
					// value shows the failure dialog.
					int result = waiter.await(30000);
					if (result == 0) {
						ToastUtils.show("校准门锁时间成功");
						dismissProgressDialog();
						StatisticUtil.onEvent(AnalyticsEvents.SYNC_TIME_SUCCESS, null);
						// onSyncSucceeded closes the screen once its dialog is dismissed.
						onSyncSucceeded();

					} else {
						dismissProgressDialog();
						showDialogLater(getString(R.string.sync_time_handle_failed));
					}
				} else {
					String toastHint = "校准门锁时间失败-";
					if (connectResult == 1) {
						dismissProgressDialog();
						StatisticUtil.onEvent(AnalyticsEvents.SYNC_TIME_NOT_FOUND, null);
						showDialogLater(getString(R.string.ble_error_not_found_device));
						toastHint += "无法找到该门锁";
					} else {
						dismissProgressDialog();
						StatisticUtil.onEvent(AnalyticsEvents.SYNC_TIME_INIT_FAILED, null);
						showDialogLater(getString(R.string.ble_error_init_failed));
						toastHint += "设置通知失败";
					}
					ToastUtils.show(toastHint);
				}

				// 一定需要恢复的过程
				dismissProgressDialog();
				postDelayed(new Runnable() {
					@Override
					public void run() {
						syncButton.setClickable(true);
					}
				}, 0);
			}
		}).start();
	}

	/**
	 * 成功校准时间的处理
	 */
	private void onSyncSucceeded() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				showDialog(getString(R.string.sync_time_handle_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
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
				// message is final so the posted Runnable can read it after this method returns.
				showDialog(message);
			}
		}, 0);
	}

	/**
	 * 刷新时钟显示
	 */
	private void refreshClock() {
		// A new formatter per call, using the default time zone and a 24-hour clock to the second.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String s = format.format(new Date(System.currentTimeMillis()));
		if (clockText != null) {
			clockText.setText(s);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		removeDelayed(clockTicker); // 停止时钟
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first tick comes one second after resume, since onCreate already drew the time once.
		postDelayed(clockTicker, 1000); // 开始对钟
		if (bleService == null) {
			bindService(new Intent(this, BleService.class), serviceConnection, Context.BIND_AUTO_CREATE);
			serviceBound = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The callback is cleared and the service reset before unbinding. Unbinding happens
		// whenever a bind was made.
		if (bleService != null) {
			bleService.setConnectCallback(null);
			bleService.reset();
		}
		if (serviceBound) {
			serviceBound = false;
			unbindService(serviceConnection);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 260 with data and a true GestureActivity.REQUEST_VERIFY_STATE extra
		// goes on; request code 1 then retries fetchServerTime, and other request codes do
		// nothing.
		if (resultCode != 260 || data == null) {
			return;
		}

		boolean needRequestOperation = data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false);

		if (!needRequestOperation) {
			return;
		}

		switch (requestCode) {
		case 1: // 由于特殊操作进行的密码认证
			fetchServerTime();
			break;

		}
	}
}
