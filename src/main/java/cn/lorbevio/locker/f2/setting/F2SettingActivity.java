/*
 * Settings screen for one lock key: the key id arrives in the launching intent's "extra" bundle
 * and the Key is looked up in KeyManager. Owners see rename, Wi-Fi, voice, firmware and delete
 * items, while other users see a quit item. Deleting first resets the lock's secret key over
 * Bluetooth with a server-issued command, then unbinds the lock on the server; holding the delete
 * item for 10 seconds instead offers a server-only unbind. Quitting runs a chain that removes the
 * user's long-term password, fingerprint and door card from the lock in that order, reporting each
 * to the server, and ends with a quit request. Blocking waits run on worker threads with
 * SyncWaiter, and BleService is bound in onResume and unbound in onDestroy.
 */
package cn.lorbevio.locker.f2.setting;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.base.utils.dialog.DialogInfo;
import cn.lorbevio.base.utils.dialog.DialogOptions;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiService;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.http.ApiCallback;
import cn.lorbevio.locker.api.http.ApiResult;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.DeleteFingerAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckDelateDoorAck;
import cn.lorbevio.locker.bean.AuthInfoBean;
import cn.lorbevio.locker.bean.CommandBean;
import cn.lorbevio.locker.f1s.homepage.F1sMainActivity;
import cn.lorbevio.locker.f2.homepage.F2MainActivity;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.inputs.JsonUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.widget.F2CommonItemView;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.widget.WheelViewWidget.CustomPopupWindow;
import cn.lorbevio.locker.widget.WheelViewWidget.CustomDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.xutils.http.RequestParams;

import retrofit2.Response;

public class F2SettingActivity extends BaseActivity {
	/**
	 * Preference key set to 1 while the delete item is held down; the long-press task only opens
	 * the reset dialog if it still reads 1 when it runs.
	 */
	private static final String DELETE_LONG = "deletelong";

	/**
	 * Copied from the key in onCreate; Key.TYPE_OWNER selects the owner layout in initViews, and
	 * any other value selects the member layout.
	 */
	private int keyType;
	/**
	 * Device id of the user's door card, filled by loadAuthInfo and sent as device_id when asking
	 * the server for the card delete command.
	 */
	private String cardId;
	/**
	 * Id from the "PARAM_KEY_ID" extra; used as lock_id for unbind and rename requests and as the
	 * id removed from KeyManager.
	 */
	private String keyId;
	/**
	 * Looked up once in onCreate; views and listeners are set up only when it is non-null, so the
	 * later methods that dereference it without checks run only in that case.
	 */
	private Key key;
	private F2CommonItemView tempPwdItem;
	private F2CommonItemView notificationItem;
	private RelativeLayout lockNameLayout;
	private View lockNameLine;
	private TextView lockNameText;
	private F2CommonItemView aboutItem;
	private F2CommonItemView wifiItem;
	private F2CommonItemView voiceItem;
	private F2CommonItemView updateItem;
	private F2CommonItemView syncTimeItem;
	private F2CommonItemView deleteItem;
	private F2CommonItemView quitItem;
	/**
	 * Device id returned alongside the card delete command; onCardDeleted reports it to the server
	 * once the lock acknowledges the deletion.
	 */
	private String cardDeleteDeviceId;

	/**
	 * Compared only against "Y" by the quit chain, so null (auth info not loaded yet) counts as
	 * disabled; submitPwdList sets it to "N" once the passwords are gone.
	 */
	private String lockPwdEnabled;
	/**
	 * Set in sendPwdCommands to the number of commands fetched, then compared with the number the
	 * lock acknowledged to decide whether every password was removed.
	 */
	private int pwdCommandCount;
	private String fingerEnabled;
	private String cardEnabled;
	/**
	 * From the "PARAM_NORMAL_MODE" extra, default false; when true, the unbind paths finish this
	 * screen without opening the locker list.
	 */
	private boolean normalMode = false;
	/**
	 * Reset command bytes cached after the first successful fetch, so a repeated delete attempt
	 * skips the server round trip.
	 */
	private byte[] resetCommand;

	/**
	 * Signalled by the reset-command fetch; resetKeyWaiter below is signalled by the lock's ack to
	 * that command.
	 */
	private SyncWaiter resetCmdWaiter = new SyncWaiter();//重置密钥指令
	private SyncWaiter resetKeyWaiter = new SyncWaiter();

	public boolean getNormalMode() {
		return normalMode;
	}

	private SyncWaiter authWaiter = new SyncWaiter();

	private SyncWaiter fingerWaiter = new SyncWaiter();
	/**
	 * Shared by the fingerprint and door card paths; each path fills it just before its own
	 * Bluetooth send, so it holds whichever command was fetched last.
	 */
	private byte[] deleteCommand;
	private String fingerDeleteDeviceId;

	private SyncWaiter cardWaiter = new SyncWaiter();
	/**
	 * Password number from the auth info's lock_pwd object, sent as pwd_no when deleting the
	 * long-term password; stays null when the auth info has none.
	 */
	private String lockPwdNo;

	/**
	 * Blocks the calling thread for up to 31000 ms while the unbind request runs, so it is only
	 * called from the worker thread started by deleteLock. It returns true only when the callback
	 * signals true, which happens on an "HH0000" response after the key is removed locally.
	 * clear_record is "Y" while clearRecord is true, which is the only value this class gives it.
	 */
	public boolean deleteLockSync() {

		String url = ApiUrls.UNBIND_LOCK;
		RequestParams params = new RequestParams(url);
		params.addBodyParameter("lock_id", keyId);
		params.addBodyParameter("op_type", "0");
		params.addBodyParameter("clear_record", clearRecord ? "Y" : "N");
		// A waiter local to each call, so one call's callbacks cannot signal another call's wait.
		final SyncWaiter waiter = new SyncWaiter();
		waiter.reset();
		HttpClient.request(params, new HttpCallback() {
			@Override
			public void onFinished(String ex) {
				dismissProgressDialog();
				showToast("请检查网络是否畅通");
				waiter.signal(false);
			}

			@Override
			public void onSuccess(String result) {
				dismissProgressDialog();

				final ApiResponse apiResponse = new ApiResponse(result);
				if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
					try {
						// 删除keymanager中的数据
						KeyManager.getInstance().removeKey(keyId);
						KeyManager.getInstance().notifyChanged();

						// 标识钥匙有变化
						PreferenceUtils.putInt("LockerListActivity.KEY_UPDATE", 1);
						// The default here is null; equals with a null argument returns false, so
						// nothing is cleared when no frequent locker is stored.
						String lockerId = PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER", null);
						// Clears the stored frequently used locker when it points at the lock just
						// removed.
						if (key.getLockerId().equals(lockerId)) {
							PreferenceUtils.putString("PARAM_FREQUENTLY_USED_LOCKER", "");
						}

						// The waiting thread is signalled 250 ms after KeyManager's change notice.
						Thread.sleep(250L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					waiter.signal(true);
				} else {
					showToast(apiResponse.getMessage());
					waiter.signal(false);
				}
			}
		});
		// A result of 0 means signal(true) arrived; a timeout, a network failure or a non-"HH0000"
		// code all make this method return false.
		int result = waiter.await(31000);
		return result == 0;
	}

	/**
	 * Starts the door card step of the quit chain. With Bluetooth off it stops with a message;
	 * otherwise it asks the server for the card delete command (op_type 1, device_id from cardId)
	 * and, on "HH0000", stores the command bytes and device id and hands the Bluetooth part to
	 * sendDoorCardDeleteCommand off the callback thread.
	 */
	public void startCardDelete() {
		if (!BleUtils.isBleEnabled(AppContext.getContext())) {
			dismissProgressDialog();
			showToast(getString(R.string.ble_not_open_dialog));
			return;
		}

		// 向服务器发送删除门卡消息
		showProgressDialogIntederminate(false);

		String url = ApiUrls.GET_CARD_COMMAND;
		RequestParams params = new RequestParams(url);
		params.addBodyParameter("lock_id", key.getLockerId());
		params.addBodyParameter("op_type", "1");
		params.addBodyParameter("device_id", cardId);

		HttpClient.request(params, new HttpCallback() {
			@Override
			public void onFinished(String ex) {
				dismissProgressDialog();
				showToast(getString(R.string.key_detail_name_error_network_exception));
			}

			@Override
			public void onSuccess(String result) {

				final ApiResponse apiResponse = new ApiResponse(result);
				if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {

					// The data object carries the hex command under "del_command" and the card's
					// device id under "device_id".
					JSONObject commandJsonObject = apiResponse.getJson().getJSONObject("data");
					deleteCommand = DateUtils.hexToBytes(commandJsonObject.getString("del_command"));
					cardDeleteDeviceId = commandJsonObject.getString("device_id");
					new Thread(new Runnable() {
						public void run() {
							sendDoorCardDeleteCommand();
						}
					}).start();

				} else {
					dismissProgressDialog();
					showToast(apiResponse.getMessage());
				}
			}
		});
	}

	/**
	 * Result handler for deleteLockRemote, the long-press unbind path. On "HH0000" it removes the
	 * key locally, clears the frequent locker if it matches, opens the locker list unless
	 * normalMode is set, and finishes both F2MainActivity and this screen. Any other code only
	 * shows the server message.
	 */
	private HttpCallback requestCallback = new HttpCallback() {
		@Override
		public void onFinished(String ex) {
			dismissProgressDialog();
			showToast(getString(R.string.wifi_exception));
		}

		@Override
		public void onSuccess(String result) {
			dismissProgressDialog();

			final ApiResponse apiResponse = new ApiResponse(result);
			if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {

				try {
					// 删除keymanager中的数据
					KeyManager.getInstance().removeKey(keyId);
					KeyManager.getInstance().notifyChanged();

					String lockerId = PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER", "");
					if (key.getLockerId().equals(lockerId)) {
						PreferenceUtils.putString("PARAM_FREQUENTLY_USED_LOCKER", "");
					}

					// The steps after this pause run 250 ms after KeyManager's change notice; an
					// exception from the block above is printed and the navigation below still
					// runs.
					Thread.sleep(250L);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					if (!getNormalMode()) {
						ActivityUtils.startActivity(F2SettingActivity.this, LockerListActivity.class);
					}
					boolean isContain = key.getLockerId().equals(PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER", ""));
					if (isContain) {
						PreferenceUtils.putString("PARAM_FREQUENTLY_USED_LOCKER", "");
					}

					ActivityUtils.finishActivity(F2MainActivity.class);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				showToast(apiResponse.getMessage());
			}
		}
	};

	/**
	 * Null until the binding connects; resetSecretKey checks it and reports an app error instead
	 * of connecting while it is still null.
	 */
	private BleService bleService = null;
	private ServiceConnection bleConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is stopped from scanning and reset as soon as it connects, before this
			// screen sends any command through it.
			bleService = ((BleService.LocalBinder) service).getService();
			bleService.stopScan();
			bleService.reset();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bleService = null;
		}
	};
	/**
	 * Sent as clear_record ("Y" or "N") by deleteLockSync.
	 */
	private boolean clearRecord = true;
	/**
	 * Records that bindService was called, so onDestroy unbinds only once and only after a bind.
	 */
	private boolean bleBound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_f2_setting);
		// Extras are nested: the values live in a Bundle stored under "extra", not directly in the
		// intent.
		Bundle bundle = getIntent().getBundleExtra("extra");
		if (bundle != null) {
			keyId = bundle.getString("PARAM_KEY_ID");
			normalMode = bundle.getBoolean("PARAM_NORMAL_MODE", false);
		}
		// With a missing or unknown id, key stays null and the screen keeps its raw layout with no
		// listeners and no auth info request.
		if (!TextUtils.isEmpty(keyId)) key = KeyManager.getInstance().getKey(keyId);

		if (key != null) {
			keyType = key.getType();
			initViews();
			loadAuthInfo();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The service's connect callback is cleared and the service reset before the binding is
		// released.
		if (bleService != null) {
			bleService.setConnectCallback(null);
			bleService.reset();
		}
		if (bleBound) {
			bleBound = false;
			unbindService(bleConnection);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Binds only while no service is held; bleBound is set at once, before onServiceConnected
		// runs, so onDestroy still unbinds if the connection never completed.
		if (bleService == null){
			bindService(new Intent(this, BleService.class), bleConnection, BIND_AUTO_CREATE);
			bleBound = true;
		}
	}

	private void initViews() {
		tempPwdItem = (F2CommonItemView) findViewById(R.id.f2_more_temp_pwd);
		notificationItem = (F2CommonItemView) findViewById(R.id.f2_more_notification);
		lockNameLayout = (RelativeLayout) findViewById(R.id.rl_lock_name);
		lockNameLine = findViewById(R.id.line_lock_name);
		lockNameText = (TextView) findViewById(R.id.f2_lock_name);
		// Names over 8 characters are cut to 8 plus an ellipsis; for example "FrontDoorMain" (13
		// characters) shows as "FrontDoo…".
		lockNameText.setText(key.getLockerComment().length() > 8 ? key.getLockerComment().substring(0, 8) + "…" : key.getLockerComment());
		aboutItem = (F2CommonItemView) findViewById(R.id.f2_more_about);
		wifiItem = (F2CommonItemView) findViewById(R.id.f2_more_wifi_setting);
		voiceItem = (F2CommonItemView) findViewById(R.id.f2_more_voice);
		updateItem = (F2CommonItemView) findViewById(R.id.f2_more_update);
		syncTimeItem = (F2CommonItemView) findViewById(R.id.f2_more_sync_time);
		deleteItem = (F2CommonItemView) findViewById(R.id.f2_more_delete);
		quitItem = (F2CommonItemView) findViewById(R.id.f2_more_quit);

		tempPwdItem.setOnClickListener(itemClickListener);
		notificationItem.setOnClickListener(itemClickListener);
		lockNameLayout.setOnClickListener(itemClickListener);
		aboutItem.setOnClickListener(itemClickListener);
		wifiItem.setOnClickListener(itemClickListener);
		voiceItem.setOnClickListener(itemClickListener);
		updateItem.setOnClickListener(itemClickListener);
		syncTimeItem.setOnClickListener(itemClickListener);
		deleteItem.setOnClickListener(itemClickListener);
		quitItem.setOnClickListener(itemClickListener);

		// Owners get rename, delete, Wi-Fi, voice and firmware items and no quit item; every other
		// key type gets only quit among these.
		if (keyType == Key.TYPE_OWNER) {
			lockNameLine.setVisibility(View.VISIBLE);
			lockNameLayout.setVisibility(View.VISIBLE);
			quitItem.setVisibility(View.GONE);
			deleteItem.setVisibility(View.VISIBLE);
			wifiItem.setVisibility(View.VISIBLE);
			voiceItem.setVisibility(View.VISIBLE);
			updateItem.setVisibility(View.VISIBLE);

			// 长按删除项10秒后弹出重置确认框
			deleteItem.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							PreferenceUtils.putInt(DELETE_LONG, 1);

							PreferenceUtils.putInt("Indelete", 0);
							postDelayed(deleteLongPressTask, 10000);
							break;
						case MotionEvent.ACTION_MOVE:

							break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_OUTSIDE:
							if (PreferenceUtils.getInt("Indelete", 0) == 1) {
								event.setAction(MotionEvent.ACTION_CANCEL);
							}
							cancelDeleteLongPress();
							break;
					}
					return false;
				}
			});

		} else {
			lockNameLine.setVisibility(View.GONE);
			lockNameLayout.setVisibility(View.GONE);
			quitItem.setVisibility(View.VISIBLE);
			deleteItem.setVisibility(View.GONE);
			wifiItem.setVisibility(View.GONE);
			voiceItem.setVisibility(View.GONE);
			updateItem.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs 10 seconds after ACTION_DOWN; the flag check skips it if the press already ended, and
	 * setting "Indelete" to 1 makes the touch listener cancel the following release.
	 */
	Runnable deleteLongPressTask = new Runnable() {
		@Override
		public void run() {
			if (PreferenceUtils.getInt(DELETE_LONG, 0) == 1) {
				PreferenceUtils.putInt("Indelete", 1);
				showResetKeyDialog();
			}
		}
	};

	/**
	 * Also called at the start of every item click, so a pending long-press task cannot fire after
	 * another item was chosen.
	 */
	private void cancelDeleteLongPress() {
		PreferenceUtils.putInt(DELETE_LONG, 0);
		removeDelayed(deleteLongPressTask);
	}

	/**
	 * Every item gets the same bundle with PARAM_KEY_ID and PARAM_LOCKER_ID; rename, quit and
	 * delete open dialogs here instead of starting another screen.
	 */
	SafeClickListener itemClickListener = new SafeClickListener() {

		@Override
		public void onNoMoreClick(View v) {
			cancelDeleteLongPress();
			Bundle b = new Bundle();
			b.putString("PARAM_KEY_ID", keyId);
			b.putString("PARAM_LOCKER_ID", key.getLockerId());

			switch (v.getId()) {
				case R.id.f2_more_temp_pwd:
					ActivityUtils.startActivity(F2SettingActivity.this, F2AddTempPwdActivity.class, b);
					break;
				case R.id.f2_more_notification:
					ActivityUtils.startActivity(F2SettingActivity.this, F2NotificationHistoryActivity.class, b);
					break;
				case R.id.rl_lock_name:
					showEditNameDialog();
					break;
				case R.id.f2_more_about:
					ActivityUtils.startActivity(F2SettingActivity.this, F2AboutLockActivity.class, b);
					break;
				case R.id.f2_more_wifi_setting:
					ActivityUtils.startActivity(F2SettingActivity.this, F2InstallWiFiActivity.class, b);
					break;
				case R.id.f2_more_voice:
					ActivityUtils.startActivity(F2SettingActivity.this, F2LockVoiceSettingActivity.class, b);
					break;
				case R.id.f2_more_update:
					ActivityUtils.startActivity(F2SettingActivity.this, F2UpdateFirmwareActivity.class, b);
					break;
				case R.id.f2_more_sync_time:
					ActivityUtils.startActivity(F2SettingActivity.this, F2SyncTimeActivity.class, b);
					break;
				case R.id.f2_more_quit:
					showQuitDialog();
					break;
				case R.id.f2_more_delete:
					showGoPlusDialog(getString(R.string.lock_setting_delete_lock)
							, getString(R.string.delete_lock_yes_or_not)
							, getString(R.string.confirm)
							, getString(R.string.cancel)
							, new DialogOptions.DialogButtonCallback() {
								@Override
								public boolean onClick(@NonNull DialogInfo dialogInfo, @NonNull DialogAction dialogAction) {
									if (DialogAction.POSITIVE.equals(dialogAction)) {
										deleteLock();
									}
									return true;
								}
							}, true);
					break;
			}
		}
	};

	/**
	 * resetSecretKey blocks on network and Bluetooth waits, so it runs on a new thread. Only on
	 * success does this thread navigate to the locker list and finish F2MainActivity and this
	 * screen; on failure the callee has already dismissed the progress dialog and queued an error
	 * dialog.
	 */
	private void deleteLock() {
		showProgressDialogIntederminate(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean syncResult = resetSecretKey();
				if (syncResult) {
					dismissProgressDialog();
					ActivityUtils.startActivity(F2SettingActivity.this, LockerListActivity.class);
					finish();
					ActivityUtils.finishActivity(F2MainActivity.class);
				}
			}
		}).start();
	}

	/**
	 * Popup width is the screen width minus the popup_window_margin dimension in pixels; for
	 * example a 1080 px screen with a 96 px margin gives 984 px. Confirm runs the server-only
	 * unbind in resetKeyWithDelay; confirm and cancel both reset "Indelete" to 0 and dismiss the
	 * popup.
	 */
	private void showResetKeyDialog() {

		View contentView = getLayoutInflater().inflate(R.layout.dialog_grey_point_base, null);
		final CustomPopupWindow popup = new CustomPopupWindow(this);

		int windowWidth = getWindowManager().getDefaultDisplay().getWidth();
		int widthPx = (int) (windowWidth - getResources().getDimension(R.dimen.popup_window_margin));
		popup.setWidth(widthPx);

		popup.setContentView(contentView);

		View main = findViewById(R.id.sv_main_view);
		popup.showAtLocation(main, Gravity.CENTER, 0, 0);

		Button cancel = (Button) contentView.findViewById(R.id.btn_cancel);
		Button confirm = (Button) contentView.findViewById(R.id.btn_confirm);
		confirm.setOnClickListener(new SafeClickListener() {
			@Override
			public void onNoMoreClick(View v) {

				resetKeyWithDelay();

				PreferenceUtils.putInt("Indelete", 0);
				if (popup != null && popup.isShowing()) popup.dismiss();
			}
		});
		cancel.setOnClickListener(new SafeClickListener() {
			@Override
			public void onNoMoreClick(View v) {
				PreferenceUtils.putInt("Indelete", 0);
				if (popup != null && popup.isShowing()) popup.dismiss();
			}
		});

	}

	/**
	 * Posts the dialog with zero delay instead of showing it directly; the worker threads in this
	 * class report their errors through this method.
	 */
	private void showDeleteDialogDelayed(final String message) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				showGoPlusDialog(message);
			}
		}, 0);
	}

	/**
	 * Requests the reset-key command (source "21", op_type "0") and signals resetCmdWaiter true
	 * only when the code equals "HH0000" exactly and a command_val was decoded. Network failure,
	 * another code, a missing data object or a parse error all signal false, and resetCommand
	 * stays null.
	 */
	private void fetchResetKeyCommand() {

		String url = ApiUrls.GET_RESET_KEY_COMMAND;
		RequestParams params = new RequestParams(url);
		params.addBodyParameter("source", "21");
		params.addBodyParameter("lock_id", key.getLockerId());
		params.addBodyParameter("op_type", "0");
		HttpClient.request(params, new HttpCallback() {
			@Override
			public void onFinished(String ex) {
				resetCmdWaiter.signal(false);
			}

			@Override
			public void onSuccess(String result) {
				final ApiResponse apiResponse = new ApiResponse(result);
				if ("HH0000".equals(apiResponse.getCode())) {
					try {
						JSONObject data = apiResponse.getJson().getJSONObject("data");
						if (data != null) resetCommand = DateUtils.hexToBytes(data.getString("command_val"));
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (resetCommand != null) {
						resetCmdWaiter.signal(true);
						return;
					}
				}

				resetCmdWaiter.signal(false);
			}
		});
	}

	/**
	 * Runs on a worker thread and chains three blocking steps: fetch the reset command if none is
	 * cached, connect to the lock and send it, then unbind on the server through deleteLockSync.
	 * Its return value is deleteLockSync's result when the lock confirmed the reset; any earlier
	 * failure posts a dialog with the chosen message, dismisses progress and returns false.
	 */
	private boolean resetSecretKey() {
		String message = null;
		boolean success = false;
		if (bleService == null) {
			message = "应用出现错误，请重启本应用。";
		} else {
			boolean commandReady = true;
			// Fetched only when nothing is cached; a cached command from an earlier attempt is
			// sent as it is.
			if (resetCommand == null) {
				resetCmdWaiter.reset();
				fetchResetKeyCommand();

				int awaitCode = resetCmdWaiter.await(ApiService.REQUEST_TIMEOUT);
				if (awaitCode != 0) {
					LogUtils.info("获取重置密钥指令失败！");
					message = getString(R.string.get_cmd_network_exception);
					commandReady = false;
				} else {
					LogUtils.info("获取重置密钥指令成功！");
				}
			}

			if (commandReady) {
				final int errorCode = BleInterface.connect(key.getLockerType(), bleService, key);
				// Preset to the generic reset failure text; the connect-error branches below
				// overwrite it, and it is shown only if the reset does not succeed.
				message = getString(R.string.delete_locker_failed_cause_by_reset_secret_failed);
				if (errorCode == 0) {
					resetKeyWaiter.reset();
					BleInterface.send(bleService, resetCommand, new BleCallback() {
						@Override
						public void onDataReceived(String mac, byte[] data) {
							BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
							if (ack == null) return;

							// Only an ack of command type 8200 ends the wait; status 0 signals
							// success and any other status signals failure. Other acks are
							// ignored.
							if (ack.getCmdType() == 8200) {
								resetKeyWaiter.signal(ack.getStatus() == 0);
							}
						}
					});

					// The code treats 0 as success; the branches log 2 as a failed reset and 1 as
					// no answer from the lock within 5000 ms.
					int awaitCode = resetKeyWaiter.await(5000);
					if (awaitCode == 2) {
						LogUtils.info("重置密钥失败！");
					} else if (awaitCode == 1) {
						LogUtils.info("重置密钥：门锁无响应！");
					} else {
						LogUtils.info("重置密钥成功！");
						success = true;
					}
				} else {
					// BleInterface.connect returns 0 when connected and 1 when the lock was not
					// found. Every other code is reported as an init failure.
					if (errorCode == 1) {
						message = getString(R.string.ble_error_not_found_device);
					} else {
						message = getString(R.string.ble_error_init_failed);
					}
				}
			}
		}

		if (!success) {
			showDeleteDialogDelayed(message);
			dismissProgressDialog();
		} else {
			return deleteLockSync();
		}

		return false;
	}

	/**
	 * Starts the server unbind, which completes asynchronously through requestCallback, then holds
	 * this worker thread for 5000 ms and dismisses progress regardless of the outcome; the
	 * callback may dismiss it earlier.
	 */
	private void resetKeyWithDelay() {
		showProgressDialogIntederminate(false);
		new Thread(new Runnable() {
			@Override
			public void run() {

				deleteLockRemote();

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				dismissProgressDialog();
			}
		}).start();
	}

	/**
	 * Sets the shared KEY_UPDATE flag to 1 before sending, so it is set even when the request
	 * fails. Unlike deleteLockSync, this request sends no clear_record parameter.
	 */
	private void deleteLockRemote() {

		PreferenceUtils.putInt("LockerListActivity.KEY_UPDATE", 1);
		String url = ApiUrls.UNBIND_LOCK;
		RequestParams params = new RequestParams(url);
		params.addBodyParameter("lock_id", keyId);
		params.addBodyParameter("op_type", "0");
		HttpClient.request(params, requestCallback);
	}

	private void showQuitDialog() {
		showGoPlusDialog(getString(R.string.quit_lock_title), getString(R.string.quit_lock_describe)
				, getString(R.string.confirm)
				, getString(R.string.cancel)
				, new DialogOptions.DialogButtonCallback() {
					@Override
					public boolean onClick(@NonNull DialogInfo dialogInfo, @NonNull DialogAction dialogAction) {
						if (DialogAction.POSITIVE.equals(dialogAction)) {
							quitLockFlow();
						}
						return true;
					}
				}, true);
	}

	/**
	 * Picks the first still-enabled credential in the order password, fingerprint, door card; each
	 * step's success handler marks its flag "N" and picks the next one the same way, ending in
	 * deleteLockRequest. For example, password "N", fingerprint "Y" and card "Y" runs
	 * requestFingerDelete, reportFingerDeleted, startCardDelete, onCardDeleted and
	 * deleteLockRequest. If the auth info never loaded, every flag is null and the chain goes
	 * straight to deleteLockRequest.
	 */
	private void quitLockFlow() {
		showProgressDialogIntederminate(false);
		if ("Y".equals(lockPwdEnabled)) {
			deletePwdRequest();
		} else if ("Y".equals(fingerEnabled)) {
			requestFingerDelete();
		} else if ("Y".equals(cardEnabled)) {
			startCardDelete();
		} else {
			deleteLockRequest();
		}
	}

	/**
	 * Loads which credentials this user has on the lock (rcv_id is the signed-in user) through the
	 * callback-style HttpClient. The quit chain reads the fields it fills; on failure they keep
	 * their previous values, null at first, and only a toast is shown.
	 */
	private void loadAuthInfo() {
		Map<String, String> params = new HashMap<>();
		params.put("lock_id", key.getKeyId());
		params.put("rcv_id", AccountManager.getUserId());

		cn.lorbevio.locker.api.http.HttpClient.request(ApiUrls.GET_AUTH_INFO, params, new ApiCallback<ApiResult>() {
			@Override
			public void onFailure(String message) {
				showToast(message);
			}

			@Override
			public void onSuccess(Response<ApiResult> response) {
				Gson gson = JsonUtils.getGson();
				// The response's generic data object is serialized back to JSON and parsed again
				// as AuthInfoBean to get typed fields.
				String resultData = gson.toJson(response.body().getData());
				AuthInfoBean authInfoBean = gson.fromJson(resultData, AuthInfoBean.class);
				if (authInfoBean != null) {
					//设置门密码
					lockPwdEnabled = authInfoBean.getIs_lock_pwd();
					//指纹
					fingerEnabled = authInfoBean.getIs_open_finger();
					//门卡
					cardEnabled = authInfoBean.getIs_open_cart();
					cardId = authInfoBean.getOpen_cart_id();
					fingerId = authInfoBean.getOpen_finger_id();

					if (authInfoBean.getLock_pwd() != null) {
						lockPwdNo = authInfoBean.getLock_pwd().getPwd_no();
					}
				}
			}
		});
	}

	/**
	 * Input is capped at 16 characters; a blank name shows a toast and leaves the dialog open,
	 * while a non-blank one starts the rename and closes it.
	 */
	private void showEditNameDialog() {
		View contentView = getLayoutInflater().inflate(R.layout.dialog_edit_name, null);
		final CustomDialog dialog = new CustomDialog(this, contentView, R.style.customDialogStyle);
		dialog.show();

		Button cancel = (Button) contentView.findViewById(R.id.btn_cancel);
		Button confirm = (Button) contentView.findViewById(R.id.btn_confirm);
		final EditText nameInput = (EditText) contentView.findViewById(R.id.et_name);
		EditTextUtil.setMaxLength(nameInput, 16);
		nameInput.setText(key.getLockerComment());

		confirm.setOnClickListener(new SafeClickListener() {

			@Override
			public void onNoMoreClick(View v) {
				String newName = nameInput.getText().toString();
				if (StringUtils.isBlank(newName)) {
					showToast(R.string.lock_name_no_empty);
					return;
				}
				//向服务器修改锁名字
				updateLockerComment(newName);
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new SafeClickListener() {
			@Override
			public void onNoMoreClick(View v) {

				dialog.dismiss();
			}
		});
	}

	/**
	 * The local key, its KeyManager copy and the shown label change only after the server answers
	 * "HH0000", and the KEY_UPDATE flag is then set to 1; a failed request leaves the old name
	 * everywhere.
	 */
	private void updateLockerComment(final String newName) {
		showProgressDialogIntederminate(false);
		String url = ApiUrls.UPDATE_LOCK_NAME;
		RequestParams params = new RequestParams(url);
		params.addBodyParameter("remark_name", newName);
		params.addBodyParameter("lock_id", keyId);
		params.addBodyParameter("op_type", "0");
		HttpClient.request(params, new HttpCallback() {
			@Override
			public void onFinished(String ex) {

				dismissProgressDialog();
				showToast(getString(R.string.key_detail_name_error_network_exception));
			}

			@Override
			public void onSuccess(String result) {
				dismissProgressDialog();
				final ApiResponse apiResponse = new ApiResponse(result);
				if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
					key.setLockerComment(newName);
					KeyManager.getInstance().updateKey(key);
					lockNameText.setText(key.getLockerComment().length() > 8 ? key.getLockerComment().substring(0, 8) + "…" : key.getLockerComment());
					PreferenceUtils.putInt("LockerListActivity.KEY_UPDATE",1);
				} else {
					showToast(apiResponse.getMessage());
				}
			}
		});
	}

	/**
	 * First step of the password removal: deletes the password on the server by pwd_no and, on
	 * "HH0000", goes on to fetch the lock commands. The progress dialog stays up across the steps
	 * and is dismissed only on failure or at the end of the chain.
	 */
	private void deletePwdRequest() {
		String url = ApiUrls.DELETE_LOCK_PWD;
		RequestParams params = new RequestParams(url);
		params.addBodyParameter("lock_id", key.getLockerId());
		params.addBodyParameter("pwd_no", lockPwdNo);
		HttpClient.request(params, new HttpCallback() {
			@Override
			public void onFinished(String ex) {
				dismissProgressDialog();
				showToast(getString(R.string.key_detail_name_error_network_exception));
			}

			@Override
			public void onSuccess(String result) {
				final ApiResponse apiResponse = new ApiResponse(result);

				if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
					//获取长期密码指令
					fetchPwdCommands();
				} else {
					dismissProgressDialog();
					showToast(apiResponse.getMessage());
				}
			}
		});
	}

	/**
	 * 获取长期密码指令列表
	 */
	private void fetchPwdCommands() {

		String url = ApiUrls.GET_PWD_COMMANDS;
		RequestParams params = new RequestParams(url);
		params.addBodyParameter("lock_id", key.getLockerId());
		HttpClient.request(params, new HttpCallback() {
			@Override
			public void onFinished(String ex) {

				dismissProgressDialog();
				showToast(getString(R.string.key_detail_name_error_network_exception));
			}

			@Override
			public void onSuccess(String result) {
				final ApiResponse apiResponse = new ApiResponse(result);

				if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
					try {

						// Each element carries an "id" and a hex "command_val"; a missing array
						// ends the flow with progress dismissed and nothing sent to the lock.
						JSONArray data = apiResponse.getJson().getJSONArray("data");
						if (data == null) {
							dismissProgressDialog();
							return;
						}
						// Keyed by id, so duplicate ids keep only the last command and the count
						// can be smaller than the array size.
						Hashtable<String, byte[]> cmdLists = new Hashtable<String, byte[]>();
						for (int i = 0; i < data.size(); i++) {
							cmdLists.put(data.getJSONObject(i).getString("id"), DateUtils.hexToBytes(data.getJSONObject(i).getString("command_val")));
							LogUtils.d("密码" + " id = " + data.getJSONObject(i).getString("id") + "指令 = " + DateUtils.hexToBytes(data.getJSONObject(i).getString("command_val")));
						}
						sendPwdCommands(cmdLists);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					dismissProgressDialog();
					showToast(apiResponse.getMessage());
				}
			}
		});
	}

	/**
	 * Connects once, then sends the commands one by one on a worker thread, waiting up to 30000 ms
	 * for each. A failed command does not stop the loop; only acknowledged ids are passed to
	 * submitPwdList. For example, with 3 commands of which 2 get a status-0 ack, pwdIds holds 2
	 * ids, allDeleted is false, and the failure dialog follows the report.
	 */
	private void sendPwdCommands(final Hashtable<String, byte[]> cmds) {
		pwdCommandCount = cmds.size();
		new Thread(new Runnable() {
			@Override
			public void run() {
				//检查钥匙
				int code = BleInterface.connect(key.getLockerType(), bleService, key);
				if (code == 0) {

					final ArrayList<String> pwdIds = new ArrayList<String>();
					for (String id : cmds.keySet()) {
						// A new waiter for each command keeps each wait separate from the previous
						// command's.
						final SyncWaiter waiter = new SyncWaiter();
						BleInterface.send(bleService, cmds.get(id), new BleCallback() {
							@Override
							public void onDataReceived(String mac, byte[] data) {
								BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
								// Acks of type 8206 or 8197 answer a password command; status 0
								// counts as success, and a non-zero send error signals failure
								// without waiting for the timeout.
								if (ack != null && (ack.getCmdType() == 8206 || ack.getCmdType() == 8197)) {
									boolean success = ack.getStatus() == 0;
									waiter.signal(success);
								}
							}

							@Override
							public void onSendFinish(int errorCode) {
								if (errorCode != 0) {
									waiter.signal(false);
								}
							}
						});

						int ret = waiter.await(30000);
						if (ret == 0) {
							pwdIds.add(id);
							LogUtils.d("id " + id + " 密码添加列表成功");
						} else {
							dismissProgressDialog();
							LogUtils.d("id " + id + " 密码添加列表失败");
						}
					}

					submitPwdList(pwdIds);

				} else if (code == 1) {
					dismissProgressDialog();
					LogUtils.d("删除长期密码失败-无法找到该门锁");
					// When Bluetooth is off, the Bluetooth-off dialog is shown instead of the
					// lock-not-found one.
					if (!checkBleEnabled()) return;
					showDeleteDialogDelayed(getString(R.string.ble_error_not_found_device));

				} else {
					dismissProgressDialog();
					LogUtils.d("删除长期密码失败-其它异常");
					if (!checkBleEnabled()) return;
					showDeleteDialogDelayed(getString(R.string.ble_error_init_failed));
				}
			}
		}).start();
	}

	/**
	 * Joins ids with commas; for example, ["12", "15"] gives "12,15". An empty list sends nothing,
	 * and the chain stops here with an error dialog.
	 */
	private void submitPwdList(ArrayList<String> pwdList) {
		if (pwdList.size() > 0) {
			// Each id gets a trailing comma, and the last one is cut off below.
			String ids = "";
			for (String id : pwdList) {
				ids += id + ",";
			}
			String pwd_ids = "";
			pwd_ids = ids.substring(0, ids.length() - 1);
			if (!TextUtils.isEmpty(pwd_ids)) {
				// Even a partial result is reported to the server so the deleted ids are recorded;
				// only a complete result lets the chain go on to the next credential.
				final boolean allDeleted = pwdList.size() == pwdCommandCount;
				String url = ApiUrls.REPORT_PWD_DELETED;
				RequestParams params = new RequestParams(url);
				params.addBodyParameter("pwd_ids", pwd_ids);
				HttpClient.request(params, new HttpCallback() {
					@Override
					public void onFinished(String ex) {
						dismissProgressDialog();
						showToast(getString(R.string.key_detail_name_error_network_exception));
					}

					@Override
					public void onSuccess(String result) {
						final ApiResponse apiResponse = new ApiResponse(result);

						if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
							if (!allDeleted) {
								dismissProgressDialog();
								showGoPlusDialog(getString(R.string.ble_error_failed));
								return;
							}
							lockPwdEnabled = "N";
							// 再判断是否有其它授权
							if ("Y".equals(fingerEnabled)) {
								requestFingerDelete();
							} else if ("Y".equals(cardEnabled)) {
								startCardDelete();
							} else {
								deleteLockRequest();
							}
						} else {
							dismissProgressDialog();
							showToast(apiResponse.getMessage());
						}
					}
				});
			}
		} else {
			dismissProgressDialog();
			showDeleteDialogDelayed(getString(R.string.ble_error_failed));
		}
	}

	/**
	 * Posts the Bluetooth-off dialog when Bluetooth is disabled and returns false so the caller
	 * can skip its own error dialog.
	 */
	private boolean checkBleEnabled() {
		if (BleUtils.isBleEnabled(AppContext.getContext())) {
			return true;
		}
		showDeleteDialogDelayed(getString(R.string.ble_not_open_dialog));
		return false;
	}

	private String fingerId;

	/**
	 * Asks the server for the fingerprint delete command (op_type "1", device_id from fingerId)
	 * through the callback-style HttpClient; lock_id here comes from key.getKeyId(). A parsed
	 * CommandBean fills deleteCommand and fingerDeleteDeviceId before the Bluetooth send starts; a
	 * null bean ends the chain with the failure dialog.
	 */
	private void requestFingerDelete() {
		String url = ApiUrls.GET_FINGER_COMMAND;

		Map<String, String> params = new HashMap<>();
		params.put("lock_id", key.getKeyId());
		params.put("op_type", "1");
		params.put("device_id", fingerId);

		cn.lorbevio.locker.api.http.HttpClient.request(url, params, new ApiCallback<ApiResult>() {
			@Override
			public void onFailure(String message) {
				dismissProgressDialog();
				showToast(message);
			}

			@Override
			public void onSuccess(Response<ApiResult> response) {
				Gson gson = JsonUtils.getGson();
				String resultData = gson.toJson(response.body().getData());
				CommandBean commandBean = gson.fromJson(resultData, CommandBean.class);
				if (commandBean != null) {
					deleteCommand = DateUtils.hexToBytes(commandBean.getCommand_val());
					fingerDeleteDeviceId = commandBean.getDevice_id();
					sendFingerDeleteCommand();
				} else {
					dismissProgressDialog();
					showGoPlusDialog(getString(R.string.finger_delete_fail));
				}
			}
		});
	}

	/**
	 * Only an DeleteFingerAck counts as the reply. A zero status reports the deletion to the
	 * server, which continues the quit chain. A non-zero status or no reply within 30000 ms shows
	 * the failure dialog.
	 */
	private void sendFingerDeleteCommand() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code = BleInterface.connect(key.getLockerType(), bleService, key);
				if (code == 0) {

					final SyncWaiter waiter = new SyncWaiter();
					// One-element array because the anonymous callback can only capture final
					// locals; it records that the failure dialog was already shown, so the timeout
					// branch below does not show it a second time.
					final boolean[] failShown = new boolean[1];
					waiter.reset();
					BleInterface.send(bleService, deleteCommand, new BleCallback() {
						@Override
						public void onDataReceived(String mac, byte[] data) {
							BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
							if (ack instanceof DeleteFingerAck) {

								boolean result = (ack.getStatus() == 0);
								if (result) {
									ToastUtils.show("删除指纹成功");
									//向服务器上报删除指纹成功
									reportFingerDeleted();
								} else {
									ToastUtils.show("删除指纹失败 门锁应答解析失败" + BleCmd.setOpCardResult(0));
									failShown[0] = true;
									showDeleteDialogDelayed(getString(R.string.finger_delete_fail));
									dismissProgressDialog();

								}
								// The signal comes after the report request is started, so the
								// worker thread's wait ends with 0 while the chain continues in
								// that request's callback.
								waiter.signal(ack.getStatus() == 0);
							}
						}
					});

					int ret = waiter.await(30000);
					if (ret != 0 && !failShown[0]) {//发送指令失败
						ToastUtils.show("发送删除指纹指令失败 " + BleCmd.setOpCardResult(0));
						dismissProgressDialog();
						showDeleteDialogDelayed(getString(R.string.finger_delete_fail));

					}
				} else if (code == 1) {
					dismissProgressDialog();

					showErrorDialog(getString(R.string.ble_error_not_found_device));
					ToastUtils.show("删除指纹失败-无法找到该门锁");
				} else if (code == 3) {
					dismissProgressDialog();

					showErrorDialog(getString(R.string.ble_error_init_failed));
					ToastUtils.show("删除指纹失败-设置通知失败");
				} else {
					dismissProgressDialog();

					showErrorDialog(getString(R.string.ble_error_failed));
					ToastUtils.show("删除指纹失败-连接失败");
				}
			}
		}).start();
	}

	/**
	 * Reports the removed fingerprint by device id; on "HH0000" it marks fingerEnabled "N" and
	 * moves on to the door card if enabled, otherwise to the final quit request.
	 */
	private void reportFingerDeleted() {
		String url = ApiUrls.REPORT_DEVICE_DELETED;
		RequestParams params = new RequestParams(url);
		params.addBodyParameter("device_id", fingerDeleteDeviceId);
		HttpClient.request(params, new HttpCallback() {
			@Override
			public void onFinished(String ex) {

				dismissProgressDialog();
				showToast(ex);
			}

			@Override
			public void onSuccess(String result) {

				final ApiResponse apiResponse = new ApiResponse(result);

				if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
					fingerEnabled = "N";
					// 再判断是否有其它授权
					if ("Y".equals(cardEnabled)) {
						startCardDelete();
					} else {
						deleteLockRequest();
					}
				} else {
					dismissProgressDialog();
					showToast(apiResponse.getMessage());
				}
			}
		});

	}

	/**
	 * Reports the removed card by device id; on "HH0000" it marks cardEnabled "N" and always goes
	 * on to deleteLockRequest, the last step of the chain, which shows progress again after it is
	 * dismissed here.
	 */
	public void onCardDeleted() {
		String url = ApiUrls.REPORT_DEVICE_DELETED;
		RequestParams params = new RequestParams(url);
		params.addBodyParameter("device_id", cardDeleteDeviceId);
		HttpClient.request(params, new HttpCallback() {
			@Override
			public void onFinished(String ex) {
				dismissProgressDialog();
				showToast(getString(R.string.key_detail_name_error_network_exception));
			}

			@Override
			public void onSuccess(String result) {

				dismissProgressDialog();
				final ApiResponse apiResponse = new ApiResponse(result);
				String code = apiResponse.getCode();
				if ("HH0000".equalsIgnoreCase(code)) {
					cardEnabled = "N";
					deleteLockRequest();
				} else {
					dismissProgressDialog();
					showToast(apiResponse.getMessage());
				}
			}
		});
	}

	/**
	 * Only a BleAckDelateDoorAck ends the wait; with status 0 it reports the card deletion. onCardDeleted
	 * then quits the lock.
	 */
	private void sendDoorCardDeleteCommand() {
		// Each parsed ack is logged with its command type in hex. A status-0 BleAckDelateDoorAck
		// starts onCardDeleted; a wait result other than 0, from a non-zero status or from 30000
		// ms with no such ack, dismisses progress and shows the card deletion error.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code = BleInterface.connect(key.getLockerType(), bleService, key);
				if (code == 0) {

					final SyncWaiter waiter = new SyncWaiter();
					waiter.reset();
					BleInterface.send(bleService, deleteCommand, new BleCallback() {
						@Override
						public void onDataReceived(String mac, byte[] data) {
							BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
							if (ack != null) {
								LogUtils.d("ack = " + ack + "\n"
										+ "ack.getCmdType() = " + Integer.toHexString(ack.getCmdType()) + "\n"
										+ "ack.getStatus() = " + ack.getStatus());
							}
							if (ack instanceof BleAckDelateDoorAck) {
								if (ack.getStatus() == 0) {// 成功
									onCardDeleted();
								} else {
									LogUtils.d("删除门卡失败 = " + BleCmd.setOpCardResult(0));
								}
								waiter.signal(ack.getStatus() == 0);
							}
						}
					});

					int ret = waiter.await(30000);
					if (ret != 0) {
						dismissProgressDialog();
						showDeleteDialogDelayed(getString(R.string.del_f1s_door_card_error_dialog));
					}
				} else if (code == 1) {
					dismissProgressDialog();
					showErrorDialog(getString(R.string.ble_error_not_found_device));
					ToastUtils.show("删除门卡失败-无法找到该门锁");
				} else if (code == 3) {
					dismissProgressDialog();
					showErrorDialog(getString(R.string.ble_error_init_failed));
					ToastUtils.show("删除门卡失败-设置通知失败");
				} else {
					dismissProgressDialog();
					showErrorDialog(getString(R.string.ble_error_failed));
					ToastUtils.show("删除门卡失败-连接失败");
				}
			}
		}).start();
	}

	/**
	 * Last step of the quit chain, also used when no credential is enabled. KEY_UPDATE is set to 1
	 * before the request. On "HH0000" it clears a matching frequent locker, opens the locker list,
	 * removes the key locally and finishes F2MainActivity and this screen; otherwise it shows the
	 * server message in a dialog.
	 */
	public void deleteLockRequest() {
		PreferenceUtils.putInt("LockerListActivity.KEY_UPDATE", 1);
		showProgressDialogIntederminate(false);
		String url = ApiUrls.QUIT_LOCK;
		RequestParams params = new RequestParams(url);
		params.addBodyParameter("lock_id", key.getLockerId());
		HttpClient.request(params, new HttpCallback() {
			@Override
			public void onFinished(String ex) {
				dismissProgressDialog();
				showDialog(getString(R.string.delete_member_net_error));
			}

			@Override
			public void onSuccess(String result) {
				dismissProgressDialog();
				final ApiResponse apiResponse = new ApiResponse(result);

				if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
					try {
						boolean isContain = key.getLockerId().equals(PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER", ""));
						if (isContain) {
							PreferenceUtils.putString("PARAM_FREQUENTLY_USED_LOCKER", "");
						}
						ActivityUtils.startActivity(F2SettingActivity.this, LockerListActivity.class);
						KeyManager.getInstance().removeKey(keyId);
						ActivityUtils.finishActivity(F2MainActivity.class);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					dismissProgressDialog();
					showDialog(apiResponse.getMessage());
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LogUtils.d("LockerSettingFragment: requestCode = " + requestCode + " , resultCode = " + resultCode + " , data = " + data);
		// Only request code 2 with RESULT_OK is handled: it does the same local cleanup as a
		// removed lock (clear a matching frequent locker, remove the key, open the locker list
		// unless normalMode), sets the "delete" preference to 0 and finishes F1sMainActivity
		// instead of F2MainActivity.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 2:
					try {
						if (!getNormalMode()) {
							ActivityUtils.startActivity(F2SettingActivity.this, LockerListActivity.class);
						}
						boolean isContain = key.getLockerId().equals(PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER", ""));
						if (isContain) {
							PreferenceUtils.putString("PARAM_FREQUENTLY_USED_LOCKER", "");
						}
						KeyManager.getInstance().removeKey(keyId);
						PreferenceUtils.putInt("delete", 0);
						ActivityUtils.finishActivity(F1sMainActivity.class);
						finish();
						LogUtils.d("LockerSettingFragment 删除了门锁");
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
		}
	}

	@Override
	protected boolean setToolbarBGToPrimary() {
		return false;
	}
}
