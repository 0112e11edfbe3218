/*
 * Factory-resets one lock and then deletes it on the server. onCreate reads the lock id and the
 * is_new_ble flag, looks up the Key, and only when the Key is found builds the views and
 * initializes BleCmd with a value derived from the lock number. After gesture verification, result
 * code 260 with request 1 starts DeleteLockerTask, and request 2 starts ResetLockerTask, each on a
 * new thread behind a progress dialog. resetLocker blocks on SyncWaiter waits with timeouts: it
 * gets a reset key from the server if none is held, connects over BLE, sends the key, and on
 * success calls deleteLockerRemote.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;

/**
 * 删除智能门锁
 *
 */
public class DeleteLockerActivity extends BaseActivity {

	BleService bleService = null;
	private boolean serviceBound = false;
	
	String lockerId;
	Key key;
	
	private boolean isNewBle;
	View deleteButton;
	private ImageView imageView;
	private final ServiceConnection serviceConnection = new DeleteLockerServiceConnection(this);
	
	/**
	 * Package-private so that callback objects given this activity can reach them. Each waiter is
	 * reset before the request it waits on.
	 */
	SyncWaiter fetchWaiter = new SyncWaiter();
	SyncWaiter resetWaiter = new SyncWaiter();
	private SyncWaiter deleteWaiter = new SyncWaiter();
	private SyncWaiter checkWaiter = new SyncWaiter();
	private SyncWaiter verifyWaiter = new SyncWaiter();
	
	/**
	 * Reset command bytes. resetLocker fetches them only while this is null, and nothing in this
	 * class clears it, so a later attempt reuses the same bytes.
	 */
	byte[] resetKey;

	private void showError(final String msg) {
		postDelayed(new DeleteErrorTask(this, msg), 0);
	}
	
	private void initViews() {
		// Sets the stored "deletelong" value back to 0 each time the views are built. The delete
		// button starts unclickable.
		PreferenceUtils.putInt("deletelong", 0);
		deleteButton = findViewById(R.id.start_delete);
		deleteButton.setClickable(false);
		deleteButton.setOnClickListener(new DeleteClickListener(this));
		deleteButton.setOnLongClickListener(new DeleteLongClickListener(this));
		
		imageView = (ImageView) findViewById(R.id.image);
		if(isNewBle){
			imageView.setImageResource(R.drawable.newble_delete_lock);
		}else{
			imageView.setImageResource(R.drawable.delete_locker_hint_icon);
		}
	}
	
	final void resetLockerAfterVerify() {
		showProgressDialogIntederminate(false);
		// resetLocker blocks for seconds on waiters, so it runs off the UI thread.
		new Thread(new ResetLockerTask(this)).start();
	}

	final void deleteLockerAfterVerify() {
		showProgressDialogIntederminate(false);
		new Thread(new DeleteLockerTask(this)).start();
	}
	
	// 请求获取重置密钥
	private void requestResetKey() {
		String url = ApiUrls.RESET_KEY_CMD;
		com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
		params.addBodyParameter("source", "21");
		params.addBodyParameter("lock_id", key.getLockerId());
		params.addBodyParameter("op_type", "0");
		ApiClient.request(url, params, new ResetKeyCallback(this));
	}
	
	// 重置门锁(成功后，立即删除锁, 不再提示是否要删除)
	final boolean resetLocker() {
		boolean success = false;
		String message = "";
		do {
			if (bleService == null) {
				message = "\u5e94\u7528\u51fa\u73b0\u9519\u8bef\uff0c\u8bf7\u91cd\u542f\u672c\u5e94\u7528\u3002";
				break;
			}
			// 获取重置密钥指令
			if (resetKey == null) {
				fetchWaiter.reset();
				requestResetKey();
				// Any non-zero result, whether a failure or a timeout after
				// ApiClient.REQUEST_TIMEOUT, ends the flow with a network error.
				if (fetchWaiter.waitFor(ApiClient.REQUEST_TIMEOUT) == 0) {
					LogUtils.log("\u83b7\u53d6\u91cd\u7f6e\u5bc6\u94a5\u6307\u4ee4\u6210\u529f\uff01");
				} else {
					LogUtils.log("\u83b7\u53d6\u91cd\u7f6e\u5bc6\u94a5\u6307\u4ee4\u5931\u8d25\uff01");
					message = getString(R.string.get_cmd_network_exception);
					break;
				}
			}
			// 连接门锁，并进行验证
			int result = BleInterface.connect(
					key.getLockerType(), bleService, key);
			// Default message for the reset branch. The code 1 and code 2 outcomes below keep it,
			// since they do not set their own.
			message = getString(R.string.delete_locker_failed_cause_by_reset_secret_failed);
			if (result == 0) {
				// 连接成功，验证成功
				resetWaiter.reset();
				// 向门锁发送重置密钥指令
				BleInterface.send(bleService, resetKey, new ResetKeyResponseCallback(this));
				// Waits up to 5 s for the lock's reply. Only a code of 0 counts as success.
				int code = resetWaiter.waitFor(5000);
				if (code == 2) {
					LogUtils.log("\u91cd\u7f6e\u5bc6\u94a5\u5931\u8d25\uff01");
					// 重置密钥失败，直接返回，提示用户手动复位门锁
				} else if (code == 1) {
					LogUtils.log("\u91cd\u7f6e\u5bc6\u94a5\uff1a\u95e8\u9501\u65e0\u54cd\u5e94\uff01");
				} else {
					// 重置密钥成功
					LogUtils.log("\u91cd\u7f6e\u5bc6\u94a5\u6210\u529f\uff01");
					success = true;
				}
			} else if (result == 1) {
				// 不能找到门锁
				message = getString(R.string.ble_error_not_found_device);
			} else {
				// 初始化门锁失败
				message = getString(R.string.ble_error_init_failed);
			}
		} while (false);
		// On failure, the error is posted and the dialog dismissed here. On success, the outcome
		// depends on the remote delete.
		if (!success) {
			// 重置失败，结束流程提示用户手动复位
			showError(message);
			dismissProgressDialog();
		} else {
			// 重置成功，发送远程删除请求
			success = deleteLockerRemote();
		}
		return success;
	}
	
	// 远程删除门锁
	public boolean deleteLockerRemote() {
		String url = ApiUrls.DELETE_LOCKER;
		com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
		params.addBodyParameter("lock_id", lockerId);
		params.addBodyParameter("op_type", "0");
		// 同步获取返回结果
		SyncWaiter waiter = new SyncWaiter();
		waiter.reset();
		ApiClient.request(url, params, new DeleteLockerCallback(this, waiter));
		int code = waiter.waitFor(31000);
		return (code == 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 手势验证通过后继续执行对应操作
		if (resultCode == 260) {
			if (data != null) {
				boolean successed = data.getBooleanExtra(
						"GestureActivity.REQUEST_VERIFY_STATE", false);
				if (successed) {
					switch (requestCode) {
					case 1:
						deleteLockerAfterVerify();
						break;
					case 2:
						resetLockerAfterVerify();
						break;
					}
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_delete_locker);
		setTitle("\u6062\u590d\u51fa\u5382\u8bbe\u7f6e");
		// 解析参数
		Bundle bundle = getExtra();
		if(bundle == null){
			showDialog(getString(R.string.param_error_hint));
		}else{
			lockerId = bundle.getString("PARAM_KEY_ID", null);
			isNewBle = bundle.getBoolean("is_new_ble", false);
		}

		// 获取门锁信息
		if (!TextUtils.isEmpty(lockerId)) {
			key = KeyManager.getInstance().getKey(lockerId);
		}
		// With no Key, the views are never initialized and deleteButton stays null.
		if (key != null) {
			initViews();
			BleCmd.init(DateUtils.fromLockerNo(key.getLockerNo()));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bleService != null) {
			bleService.setConnectCallback(null);
			// Releases the service's resources as well as clearing the callback, since this screen
			// owns the BLE session it opened.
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
			bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
			serviceBound = true;
		}
	}
}
