/*
 * Clears every password on a lock by resetting its key over BLE and then fetching a new key.
 * Gesture verification with result 260 and request 1 calls startDeleteAll, which shows a progress
 * dialog and runs DeleteAllTask on a new thread. deleteAllPasswords uses the single shared waiter
 * for each step: fetch the reset key from the server if none is held (REQUEST_TIMEOUT), connect,
 * send the reset key (5 s), start ResetSuccessTask, send the fetch-key command (5 s), then wait
 * for a rebind (REQUEST_TIMEOUT) and a final 2000 ms confirmation. It always dismisses the dialog,
 * reports an error or posts DeleteAllDoneTask, and clears resetKey. uploadDeleteAllRecord sends
 * lockKey to the server only when the user is logged in.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.utils.ErrorLog;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;

public class LockerDeleteAllActivity extends BaseActivity {

	Key key;
	boolean isNewBle;
	BleService bleService = null;
	/**
	 * Fetched from the server when null and set back to null at the end of every
	 * deleteAllPasswords run, so each run asks for a fresh one.
	 */
	byte[] resetKey = null;

	private String keyId;
	View deleteButton;
	private ImageView imageView;
	private final ServiceConnection serviceConnection = new DeleteAllServiceConnection(this);
	private boolean serviceBound;
	
	/**
	 * One waiter is shared by every step. Callback objects given this activity reach it through
	 * this package-private field.
	 */
	SyncWaiter waiter = new SyncWaiter();
	/**
	 * New key bytes, sent as Base64 with NO_WRAP. When null, only lock_id is uploaded.
	 */
	byte[] lockKey;
	
	private void initViews() {
		deleteButton = this.findViewById(R.id.start_delete);
		// Starts unclickable, so the user cannot start a delete until the button is made clickable
		// again.
		deleteButton.setClickable(false);
		deleteButton.setOnClickListener(new DeleteAllClickListener(this));
		
		imageView = (ImageView) findViewById(R.id.image);
		if(isNewBle){
			imageView.setImageResource(R.drawable.newble_delete_all_pwd);
		}else{
			imageView.setImageResource(R.drawable.locker_delete_all_hint_icon);
		}
	}
	
	private void showError(final String msg) {
		postDelayed(new DeleteAllErrorTask(this, msg), 0);
	}

	// 正在删除(弹出进度条，不可取消)
	final void startDeleteAll() {
		showProgressDialogIntederminate(false);
		// deleteAllPasswords-style work blocks for seconds, so it runs off the UI thread.
		new Thread(new DeleteAllTask(this)).start();
	}
	
	// 请求获取重置密钥
	private void requestResetKey() {
		String url = ApiUrls.RESET_KEY_CMD;
		com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
		// Uses the lock id from the Key rather than the id passed in extras.
		params.addBodyParameter("lock_id", key.getLockerId());
		params.addBodyParameter("op_type", "0");
		ApiClient.request(url, params, new DeleteAllResetKeyCallback(this));
	}

	// 删除所有密码
	final void deleteAllPasswords() {
		// Runs on a worker thread. Worst case it blocks for REQUEST_TIMEOUT + 5000 + 5000 +
		// REQUEST_TIMEOUT + 2000 ms. Like resetLocker, it uses do/while(false) so that any failed
		// step can break to the shared tail.
		boolean success = false;
		String errMsg = "";
		do {
			// 判断是否有重置码, 如果没有, 从服务器获取
			if (resetKey == null) {
				// 向服务器请求重置码
				waiter.reset();
				requestResetKey();
				if (waiter.waitFor(ApiClient.REQUEST_TIMEOUT) == 0) {
					LogUtils.log("\u83b7\u53d6\u91cd\u7f6e\u5bc6\u94a5\u6307\u4ee4\u6210\u529f\uff01");
				} else {
					// 指令获取失败，直接结束流程，提示用户操作失败
					errMsg = getString(R.string.get_cmd_network_exception);
					LogUtils.log("\u83b7\u53d6\u91cd\u7f6e\u5bc6\u94a5\u6307\u4ee4\u5931\u8d25\uff01");
					ErrorLog.record("\u5220\u9664\u6240\u6709\u5bc6\u7801-\u83b7\u53d6\u91cd\u7f6e\u5bc6\u94a5\u6307\u4ee4\u5931\u8d25");
					break;
				}
			}
			// 连接门锁
			int result = BleInterface.connect(key.getLockerType(), bleService, key);
			if (result == 0) {
				// 连接成功，重置密钥
				waiter.reset();
				BleInterface.send(bleService, resetKey, new DeleteAllResetResponseCallback(this));
				// Code 2 means the lock reported a failure, 1 means it did not respond within 5 s,
				// and 0 means success.
				int code = waiter.waitFor(5000);
				if (code == 2) {
					// 重置密钥失败，直接结束流程，提示用户手动复位
					LogUtils.log("\u91cd\u7f6e\u5bc6\u94a5\u5931\u8d25\uff01");
					errMsg = getString(R.string.reset_secret_failed);
				} else if (code == 1) {
					// 重置密钥失败，直接结束流程，提示用户手动复位
					LogUtils.log("\u91cd\u7f6e\u5bc6\u94a5\uff1a\u95e8\u9501\u65e0\u54cd\u5e94\uff01");
					errMsg = getString(R.string.locker_not_response);
					ErrorLog.record("\u5220\u9664\u95e8\u9501\u6240\u6709\u5bc6\u7801\u5931\u8d25-\u95e8\u9501\u65e0\u54cd\u5e94");
				} else {
					// 重置密钥成功，获取新密钥并重新绑定门锁
					LogUtils.log("\u91cd\u7f6e\u5bc6\u94a5\u6210\u529f\uff01");
					ErrorLog.record("\u5220\u9664\u95e8\u9501\u6240\u6709\u5bc6\u7801\u6210\u529f");
					// ResetSuccessTask runs on its own thread, so the fetch-key exchange below
					// starts without waiting for it.
					new Thread(new ResetSuccessTask(this)).start();
					// 获取密钥
					waiter.reset();
					// The command comes from BleCmd, which onCreate initialized from this lock's
					// number.
					byte[] k = BleCmd.fetchKey();
					BleInterface.send(bleService, k, new FetchKeyResponseCallback(this));
					code = waiter.waitFor(5000);
					if (code == 2) {
						// 获取新密钥失败，直接结束流程，提示用户手动复位
						LogUtils.log("\u83b7\u53d6\u65b0\u5bc6\u94a5\u5931\u8d25\uff01");
						errMsg = getString(R.string.reset_secret_failed_get_new_secret);
					} else if (code == 1) {
						LogUtils.log("\u5220\u9664\u95e8\u9501\u6240\u6709\u5bc6\u7801\u5931\u8d25\uff1a\u95e8\u9501\u65e0\u54cd\u5e94\uff01");
						errMsg = getString(R.string.reset_secret_failed_get_new_secret_no_response);
						ErrorLog.record("\u5220\u9664\u95e8\u9501\u6240\u6709\u5bc6\u7801\u5931\u8d25-\u83b7\u53d6\u65b0\u5bc6\u94a5\uff1a\u95e8\u9501\u65e0\u54cd\u5e94");
					} else {
						// 获取新密钥成功，重新绑定门锁
						waiter.reset();
						// A result of 0 within REQUEST_TIMEOUT is taken as a successful rebind. A
						// further wait of up to 2000 ms must also return 0 before success is set.
						int ret = waiter.waitFor(ApiClient.REQUEST_TIMEOUT);
						if (ret == 0) {
							LogUtils.log("\u91cd\u65b0\u7ed1\u5b9a\u95e8\u9501\u6210\u529f\uff01");
							// 绑定门锁成功, 设置门锁密钥
							code = waiter.waitFor(2000);
							if (code == 0) {
								success = true;
							} else {
								ErrorLog.record("\u5220\u9664\u95e8\u9501\u6240\u6709\u5bc6\u7801\u5931\u8d25-\u8bbe\u7f6e\u83b7\u53d6\u65b0\u5bc6\u94a5\u6210\u529f\u6307\u4ee4\u5931\u8d25");
								errMsg = getString(R.string.reset_secret_failed_set_new_secret_failed);
							}
						} else {
							LogUtils.log("\u91cd\u65b0\u7ed1\u5b9a\u95e8\u9501\u5931\u8d25\uff01");
							errMsg = getString(R.string.get_cmd_network_exception);
							ErrorLog.record("\u5220\u9664\u95e8\u9501\u6240\u6709\u5bc6\u7801\u5931\u8d25-\u65e0\u6cd5\u83b7\u53d6\u6307\u4ee4\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
						}
					}
				}
			} else if (result == 1) {
				// 不能找到门锁
				errMsg = getString(R.string.ble_error_not_found_device);
				ErrorLog.record("\u5220\u9664\u95e8\u9501\u6240\u6709\u5bc6\u7801\u5931\u8d25-\u65e0\u6cd5\u627e\u5230\u8be5\u95e8\u9501");
			} else {
				// 初始化门锁失败
				errMsg = getString(R.string.ble_error_init_failed);
				ErrorLog.record("\u5220\u9664\u95e8\u9501\u6240\u6709\u5bc6\u7801\u5931\u8d25-\u8bbe\u7f6e\u901a\u77e5\u5931\u8d25");
			}
		} while (false);
		// Dismissed on both paths before the result is shown, so the dialog never outlives the
		// task.
		dismissProgressDialog();
		if (!success) {
			showError(errMsg);
		} else {
			// Posted to the UI so that completion handling runs there rather than on this worker
			// thread.
			postDelayed(new DeleteAllDoneTask(this), 0);
		}
		// 清空重置密钥，下次执行时重新获取
		resetKey = null;
	}
	
	final void uploadDeleteAllRecord() {
		// When the user is not logged in, no upload is made and only the dialog is dismissed.
		if (AccountManager.checkLogin(false)) {
			String url = ApiUrls.UPLOAD_LOCK_KEY;
			com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
			params.addBodyParameter("lock_id", key.getLockerId());
			if (lockKey != null) {
				// 转换为Base64编码
				params.addBodyParameter("lock_key", Base64.encodeToString(lockKey, Base64.NO_WRAP));
			}
			ApiClient.request(url, params, new UploadLockKeyCallback(this));
		} else {
			dismissProgressDialog();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 手势验证通过后继续执行对应操作
		if (resultCode == 260) {
			if (data != null) {
				boolean successed = data.getBooleanExtra(
						"GestureActivity.REQUEST_VERIFY_STATE", false);
				if (successed) {
					switch (requestCode) {
					case 1:
						startDeleteAll();
						break;
					}
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_locker_delete_all);
		// 解析参数
		Bundle bundle = getExtra();
		if(bundle == null){
			showDialog(getString(R.string.param_error_hint));
		}else{
			keyId = bundle.getString("PARAM_KEY_ID", null);
			isNewBle = bundle.getBoolean("is_new_ble", false);
		}

		// 获取门锁信息
		if (!TextUtils.isEmpty(keyId)) {
			key = KeyManager.getInstance().getKey(keyId);
		}
		// Without a Key, neither the views nor BleCmd are set up.
		if (key != null) {
			initViews();
			BleCmd.init(DateUtils.fromLockerNo(key.getLockerNo()));
		}
		// The title follows is_new_ble even when the bundle is missing, in which case isNewBle
		// stays false.
		if(isNewBle){
			setTitle(R.string.locker_setting_delete_all_pwd);
		}else{
			setTitle(R.string.locker_setting_delete_all);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bleService != null) {
			bleService.setConnectCallback(null);
			bleService.release();
		}
		if (serviceBound) {
			serviceBound = false;
			unbindService(serviceConnection);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bleService == null) {
			Intent bindIntent = new Intent(this, BleService.class);
			// serviceBound is set only when the bind succeeds, so onDestroy unbinds only a
			// connection that was actually registered.
			if (bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE)) {
				serviceBound = true;
			}
		}
	}
}
