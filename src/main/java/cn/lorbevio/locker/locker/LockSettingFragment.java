/*
 * Shows the settings screen for one lock key and opens the per-lock screens from it. onCreateView
 * reads the fragment arguments once and looks the key up through KeyManager. init then binds the
 * rows, shows or hides them by mType and gives each row a click handler. Deleting a lock needs a
 * confirm dialog and a gesture check, then runs on a worker thread. A normal click fetches a reset
 * command from the server, sends it to the lock over BLE and waits on SyncWaiter signals before
 * the server delete; a long press asks the server directly.
 */
package cn.lorbevio.locker.locker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.first.history.UnlockHistoryActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.network.NetworkUtils;
import cn.lorbevio.locker.network.NetworkUtils.NetworkCallback;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.setting.AddressActivity;
import cn.lorbevio.locker.setting.SecuritySetting;
import cn.lorbevio.locker.utils.DataUtils;
import cn.lorbevio.locker.utils.LogUtils;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;

public class LockSettingFragment extends BaseFragment {
	/**
	 * Request codes given to SecuritySetting.verfiyGesture and matched again in onActivityResult,
	 * so the long-press and normal delete paths stay apart after gesture verification.
	 */
	private static final int REQUEST_DELETE_LOCKER_LONG = 1;
	private static final int REQUEST_DELETE_LOCKER = 2;

	private BaseActivity mActivity;

	private View mRootView = null;

	private TextView mLockId = null;
	private View resetFunctionPassword = null;
	private View syncTime = null;
	private View mResetPassWord = null;
	private View SettingPassWord = null;
	private View mUpgradeFirmware = null;

	private View mDeleteLock;
	private View mAddressString = null;
	private TextView mAddressDetail = null;
	private View mLockSettingName = null;
	private TextView mLockerRemarkName = null;
	private View mUnlockHistory;
	private View mHelp;
	private View mLockerNoSetting;

	private String mLockerName = "";
	private String mLockerNo = "";
	private String mLockerId;
	private String mKeyId;

	private Key mKey;

	/**
	 * Alpha 16 out of 255 over black, about a 6% dark tint for the row ripples.
	 */
	private int mRippleColor = Color.argb(16, 0, 0, 0);

	private String mLockerTitle;

	/**
	 * State for the hidden tap sequence on the lock-number row: taps counted so far and the time
	 * of the last counted tap.
	 */
	private int mDebugClickCount = 0;
	private long mDebugPreClickTime = 0L;

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a BaseActivity, or this cast throws ClassCastException; mActivity is
		// used to launch screens and build dialogs.
		mActivity = (BaseActivity) activity;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept, so a fragment that is re-created keeps its views and fields
		// and does not read the arguments again.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.activity_lock_setting, null);
			Bundle extra = getArguments();
			// init runs only when arguments exist. mKey comes from KEY_ID, and init and onResume
			// dereference it and the views bound here.
			if (extra != null) {
				mLockerId = extra.getString("LOCKER_ID");
				mLockerNo = extra.getString("LOCK_NO");
				mLockerName = extra.getString("KEY_NAME");
				mType = extra.getInt("TYPE");
				mKeyId = extra.getString("KEY_ID");
				mKey = KeyManager.getInstance().getKeyById(mKeyId);
				mLockerTitle = extra.getString("LOCKER_COMMENT", null);
				init();
			}
		}
		return mRootView;
	}

	public void init() {
		getActivity().setTitle(mLockerTitle);
		mDeleteLock = mRootView.findViewById(R.id.delete_lock);
		mAddressString = mRootView.findViewById(R.id.address_setting);
		mAddressDetail = (TextView) mRootView.findViewById(R.id.address_detail);// 显示地址
		mAddressDetail.setText(mKey.getAddress());

		mLockSettingName = mRootView.findViewById(R.id.lock_name_setting);
		mLockerRemarkName = (TextView) mRootView.findViewById(R.id.remark_name);

		resetFunctionPassword = mRootView.findViewById(R.id.reset_function_password);
		SettingPassWord = mRootView.findViewById(R.id.setting_password);
		syncTime = mRootView.findViewById(R.id.sync_time);
		mResetPassWord = mRootView.findViewById(R.id.reset_password);
		mUpgradeFirmware = mRootView.findViewById(R.id.upgrade_firmware);
		mLockId = (TextView) mRootView.findViewById(R.id.locksetting_id);
		mUnlockHistory = mRootView.findViewById(R.id.unlock_history);
		mHelp = mRootView.findViewById(R.id.help_lock);

		// For most rows the view returned by applyRippleEffect replaces the field, and later
		// listeners go on that view; for mHelp and mUnlockHistory the return value is dropped and
		// listeners go on the original views.
		ViewUtils.applyRippleEffect(mHelp, mRippleColor);
		mLockSettingName = ViewUtils.applyRippleEffect(mLockSettingName, mRippleColor);
		resetFunctionPassword = ViewUtils.applyRippleEffect(resetFunctionPassword, mRippleColor);
		syncTime = ViewUtils.applyRippleEffect(syncTime, mRippleColor);
		mAddressString = ViewUtils.applyRippleEffect(mAddressString, mRippleColor);
		SettingPassWord = ViewUtils.applyRippleEffect(SettingPassWord, mRippleColor);
		mResetPassWord = ViewUtils.applyRippleEffect(mResetPassWord, mRippleColor);
		mUpgradeFirmware = ViewUtils.applyRippleEffect(mUpgradeFirmware, mRippleColor);
		mDeleteLock = ViewUtils.applyRippleEffect(mDeleteLock, mRippleColor);
		ViewUtils.applyRippleEffect(mUnlockHistory, mRippleColor);

		//设备编号
		mLockId.setText(mLockerNo);
		// mType 1 shows every management row; 2 hides all but firmware upgrade; 3 hides them all.
		// Other values leave the layout defaults.
		switch (mType) {
			case 1:
				resetFunctionPassword.setVisibility(View.VISIBLE);
				mDeleteLock.setVisibility(View.VISIBLE);
				mAddressString.setVisibility(View.VISIBLE);
				mResetPassWord.setVisibility(View.VISIBLE);
				mUpgradeFirmware.setVisibility(View.VISIBLE);
				break;
			case 2:
				resetFunctionPassword.setVisibility(View.GONE);
				mDeleteLock.setVisibility(View.GONE);
				mAddressString.setVisibility(View.GONE);
				mResetPassWord.setVisibility(View.GONE);
				mUpgradeFirmware.setVisibility(View.VISIBLE);
				break;
			case 3:
				mDeleteLock.setVisibility(View.GONE);
				mAddressString.setVisibility(View.GONE);
				mResetPassWord.setVisibility(View.GONE);
				resetFunctionPassword.setVisibility(View.GONE);
				mUpgradeFirmware.setVisibility(View.GONE);
				break;
		}
		// Hidden after the switch whatever the type, so this row only appears through the ten-tap
		// sequence on the lock-number row.
		resetFunctionPassword.setVisibility(View.GONE);
		mLockSettingName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString("PARAM_KEY_ID", mLockerId);
				PlatformUtils.startActivity(mActivity, LockSettingName.class, args);
			}
		});

		mAddressString.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString("LOCKER_ID", mLockerId);
				PlatformUtils.startActivity(mActivity, AddressActivity.class, args);
			}
		});

		resetFunctionPassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				// ResetSecretActivity below is given the same extra key.
				args.putString("SetLockerPWActivity.PARAM_KEY_ID", mKeyId);
				PlatformUtils.startActivity(mActivity, SetLockerPWActivity.class, args);
			}
		});

		syncTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				StatisticUtil.onEvent(StatisticsUtils.click_syncTime, null);
				Bundle args = new Bundle();
				args.putString("SyncTimeActivity.PARAM_KEY_ID", mKeyId);
				PlatformUtils.startActivity(mActivity, SyncTimeActivity.class, args);
			}
		});

		mResetPassWord.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString("SetLockerPWActivity.PARAM_KEY_ID", mKeyId);
				PlatformUtils.startActivity(mActivity, ResetSecretActivity.class, args);
			}
		});
		SettingPassWord.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString("SetCustomizePWActivity.PARAM_KEY_ID", mKeyId);
				PlatformUtils.startActivity(mActivity, SetCustomizePWActivity.class, args);
			}
		});

		mUpgradeFirmware.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString("UpgradeFirmwareActivity.PARAM_KEY_ID", mKeyId);
				PlatformUtils.startActivity(mActivity, UpgradeFirmwareActivity.class, args);
			}
		});

		mDeleteLock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is kept in mUpdateiDalog. The long-press dialog below is not stored.
				mUpdateiDalog = new DialogBuilder(mActivity).title(R.string.lock_setting_delete_lock).content(R.string.delete_locker_hint)
						.positiveText(R.string.delete).negativeText(R.string.cancel)
						.onNegative(new SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								dialog.dismiss();
							}
						}).onPositive(new SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								// When verfiyGesture returns true, the delete starts here.
								// Otherwise it resumes in onActivityResult under
								// REQUEST_DELETE_LOCKER. This call passes the activity, while the
								// long-press path passes the fragment itself.
								if (SecuritySetting.verfiyGesture(getActivity(), REQUEST_DELETE_LOCKER)) {
									// Runs the BLE reset of the lock's secret followed by the
									// server delete.
									doDeleteLock();
									LogUtils.d("删除门锁开始-" + mKey.getKeyId()+" lock_no:"+mKey.getLockerNo());
								}
							}
						}).show();
			}
		});

		mDeleteLock.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				new DialogBuilder(mActivity)
						.title(R.string.lock_setting_delete_lock).content(R.string.delete_locker_hint)
						.positiveText(R.string.delete).negativeText(R.string.cancel)
						.onNegative(new SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								dialog.dismiss();
							}
						}).onPositive(new SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								if (SecuritySetting.verfiyGesture(LockSettingFragment.this, REQUEST_DELETE_LOCKER_LONG)) {
									// Skips the BLE reset and only asks the server to delete the
									// lock.
									doDeleteLockLong();
								}
							}
						}).show();
				// Returning true consumes the long press, so the normal click handler does not
				// fire as well.
				return true;
			}
		});

		mLockerNoSetting = mRootView.findViewById(R.id.locker_no_setting);
		// 短时间内连续点击十下显示重置功能密码入口
		mLockerNoSetting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only owner keys count taps. A gap over 250 ms resets the count and that tap is
				// not counted, so the sequence starts again on the next tap. For example, ten taps
				// 200 ms apart reach 10 and show the row, then the count returns to 0.
				if (mKey.getType() == Key.TYPE_OWNER) {
					if (mDebugClickCount == 0) {
						mDebugPreClickTime = System.currentTimeMillis();
					} else {
						long now = System.currentTimeMillis();
						if (now - mDebugPreClickTime > 250) {
							mDebugClickCount = 0;
							return;
						} else {
							mDebugPreClickTime = now;
						}
					}
					mDebugClickCount++;

					if (mDebugClickCount >= 10) {
						resetFunctionPassword.setVisibility(View.VISIBLE);
						mDebugClickCount = 0;
					}

				}

			}
		});

		mUnlockHistory.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Bundle args = new Bundle();
				args.putString("PARAM_LOCKER_ID", mLockerId);
				PlatformUtils.startActivity(getActivity(), UnlockHistoryActivity.class, args);

			}
		});

		mHelp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString("PARAM_LOCKER_ID", mLockerId);
				PlatformUtils.startActivity(getActivity(), HomeLockerHelpActivity.class, args);

			}
		});
	}

	/**
	 * Name and address are read from mKey on every resume, so values changed in the screens opened
	 * from this fragment show on return.
	 */
	public void onResume() {
		super.onResume();
		mLockerRemarkName.setText(mKey.getLockerComment()); //锁名
		mAddressDetail.setText(mKey.getAddress()); // 地址
	}

	/**
	 * Holds the normal-delete confirm dialog built in init.
	 */
	MaterialDialog mUpdateiDalog;

	private void doDeleteLock() {
		// Blocking work follows, since resetSecret waits on SyncWaiter signals for up to the
		// network timeout plus 5000 ms. The progress dialog stays up until deleteLock's callback
		// or resetSecret's failure branch dismisses it.
		showProgressDialogIntederminate(false);
		new Thread(new Runnable() {
			public void run() {
				resetSecret();
			}
		}).start();
	}

	private void doDeleteLockLong() {
		showProgressDialogIntederminate(false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				deleteLock();
			}
		}).start();
	}

	public void deleteLock() {

		// The preference flag is set to 1 before the request, whatever its outcome.
		PreferenceUtils.setInt("LockerListActivity.KEY_UPDATE", 1);
		String url = Urls.DELETE_LOCK;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("lock_id", mLockerId);
		params.addQueryStringParameter("op_type", "0");
		NetworkUtils.requestUrl(url, params, new NetworkCallback() {
			@Override
			public void onSucc(String result) {
				dismissProgressDialog();
				Response response = new Response(result);
				String rtlCode = response.getReturnCode();
				// The return code is compared case-insensitively here, but exactly in the other
				// requests.
				if ("HH0000".equalsIgnoreCase(rtlCode)) {
					// 删除本地门锁
					KeyManager.getInstance().deleteKey(mLockerId);
					LogUtils.d("删除门锁成功");
					LogUtils.d("删除门锁请求服务器成功");
					KeyManager.getInstance().notifyChanged();
					try {
						// The 250 ms pause comes before the activity finishes. shouldFinish is set
						// so that UnlockActivity can close itself as well.
						Thread.sleep(250L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mActivity.finish();
					UnlockActivity.shouldFinish = true;
				} else {
					showDialog(response.getErrorMsg());
					LogUtils.d("删除门锁请求服务器失败" + response.getErrorMsg());
				}
			}

			@Override
			public void onfailed(String msg) {
				dismissProgressDialog();
				showDialog("请检查网络是否畅通");
			}
		});
	}

	BleService mBleService;

	/**
	 * One waiter per asynchronous step. A network or BLE callback calls setSignal, and the blocked
	 * worker thread reads the outcome from waitSignal.
	 */
	private SyncWaiter mWaitResetCmd = new SyncWaiter();
	private SyncWaiter mWaitSendResetCmd = new SyncWaiter();
	private SyncWaiter mWaitGetNewSecret = new SyncWaiter();
	private SyncWaiter mWaitUploadSecret = new SyncWaiter();
	private SyncWaiter mWaitUpdateSecretSucc = new SyncWaiter();
	/**
	 * Reset command bytes from the server. The field is kept between attempts, so a later delete
	 * reuses it and skips the fetch.
	 */
	private byte[] mResetCmd;
	private byte[] mNewSecret;
	int mType;

	private void getResetSecretCmd() {
		String url = Urls.GET_COMMAND;
		RequestParams params = new RequestParams();
		// Asks the server for the lock's reset command, using source 21 and op_type 0.
		params.addQueryStringParameter("source", "21");
		params.addQueryStringParameter("lock_id", mKey.getLockerId());
		params.addQueryStringParameter("op_type", "0");
		NetworkUtils.requestUrl(url, params, new NetworkCallback() {
			@Override
			public void onSucc(String result) {
				Response response = new Response(result);
				String rtlCode = response.getReturnCode();
				if ("HH0000".equals(rtlCode)) {
					try {
						JSONObject data = response.getDatas();
						data = data.getJSONObject("data");
						// Reads command_val from the nested data object. A parse exception is only
						// printed, and then mResetCmd decides the signal.
						if (data != null) {
							mResetCmd = DataUtils.command2Bytes(data.getString("command_val"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Success is signalled only when command bytes exist. If an earlier run stored
					// bytes, a later failed parse still signals true.
					if (mResetCmd != null) {
						mWaitResetCmd.setSignal(true);
					} else {
						mWaitResetCmd.setSignal(false);
					}
				} else {
					mWaitResetCmd.setSignal(false);
				}
			}

			@Override
			public void onfailed(String msg) {
				mWaitResetCmd.setSignal(false);
			}
		});
	}

	private boolean resetSecret() {
		boolean succ = false;
		String content = null;
		// The host must be a LockHomeActivity to supply the BLE service; a null service ends the
		// attempt with a restart message.
		mBleService = ((LockHomeActivity) getActivity()).getBleService();
		if (mBleService == null) {
			content = "应用出现错误，请重启本应用。";
		} else {
			if (mResetCmd == null) {
				mWaitResetCmd.init();
				getResetSecretCmd();
				// A return value of 0 means the callback signalled success. Any other value,
				// whether a timeout or a false signal, sets the network-error message and skips
				// BLE.
				int rtl = mWaitResetCmd.waitSignal(NetworkUtils.CONNECTION_TIMEOUT);
				if (rtl != 0) {
					cn.lorbevio.base.utils.LogUtils.d("获取重置密钥指令失败！");
					content = getString(R.string.get_cmd_network_exception);
					LogUtils.d("删除门锁失败-未获取到重置秘钥指令");
				} else {
					cn.lorbevio.base.utils.LogUtils.d("获取重置密钥指令成功！");
				}
			}

			if (content == null) {
				// Connect results: 0 is connected, 1 means the device was not found, and anything
				// else is an initialisation failure.
				int rtl = BleInterface.connect(mKey.getLockerType(), mBleService,  mKey);
				// This message is set before sending. If the BLE reset fails or times out it is
				// the one shown, and success ignores it.
				content = getString(R.string.delete_locker_failed_cause_by_reset_secret_failed);
				if (rtl == 0) {
					mWaitSendResetCmd.init();
					BleInterface.send(mBleService, mResetCmd, new BleCallback() {
						@Override
						public void onDataReceived(String mac, byte[] data) {
							BleCmdAck ack = BleCmd.parseData(mKey.getLockerType(), data);
							// Only an ack of command type 8200 counts, and only status 0 is
							// success; other packets leave the waiter blocked until the 5000 ms
							// timeout.
							if (ack != null && ack.getCmdType() == 8200) {
								mWaitSendResetCmd.setSignal(ack.getStatus() == 0);
							}
						}
					});
					rtl = mWaitSendResetCmd.waitSignal(5000);
					// waitSignal returns 2 for a false signal, 1 for no reply within the timeout,
					// and 0 for success.
					if (rtl == 2) {
						cn.lorbevio.base.utils.LogUtils.d("重置密钥失败！");
					} else if (rtl == 1) {
						cn.lorbevio.base.utils.LogUtils.d("重置密钥：门锁无响应！");
					} else {
						cn.lorbevio.base.utils.LogUtils.d("重置密钥成功！");
						succ = true;
					}
				} else if (rtl == 1) {
					content = getString(R.string.ble_error_not_found_device);
					LogUtils.d("删除门锁失败-无法找到该门锁");
				} else {
					content = getString(R.string.ble_error_init_failed);
					LogUtils.d("删除门锁失败-设置通知失败");
				}
			}
		}
		// On failure the progress dialog is dismissed here. On success deleteLock dismisses it
		// from its network callback.
		if (!succ) {
			doHandleFailed(content);
			dismissProgressDialog();
		} else {
			deleteLock();
			LogUtils.d("删除门锁请求服务器开始");
		}
		return succ;
	}

	private void uploadPasswd() {
		// Nothing is sent unless AccountManager.checkAuth(false) passes.
		if (AccountManager.checkAuth(false)) {
			String url = Urls.UDDATE_SECRET;
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("lock_id", mKey.getLockerId());
			if (mNewSecret != null) {
				// The new secret is sent as Base64 without line breaks. When mNewSecret is null,
				// lock_key is left out of the request.
				String b64Pw = Base64.encodeToString(mNewSecret, Base64.NO_WRAP);
				params.addQueryStringParameter("lock_key", b64Pw);
			}
			NetworkUtils.requestUrl(url, params, new NetworkCallback() {
				@Override
				public void onSucc(String result) {
					Response response = new Response(result);
					String rtlCode = response.getReturnCode();
					if ("HH0000".equals(rtlCode)) {
						// Only return code HH0000 signals success to whatever waits on
						// mWaitUploadSecret.
						mWaitUploadSecret.setSignal(true);
					} else {
						mWaitUploadSecret.setSignal(false);
					}
				}

				@Override
				public void onfailed(String msg) {
					mWaitUploadSecret.setSignal(false);
				}
			});
		}
	}

	private void doHandleFailed(final String content) {
		// resetSecret calls this from the worker thread, so the dialog is handed to postDelayed
		// with no delay and not shown directly.
		postDelayed(new Runnable() {

			@Override
			public void run() {
				showDialog(content);
			}
		}, 0L);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The outer switch is on resultCode 260 from the gesture check. A missing intent or a
		// false verify state cancels the delete without a message.
		switch (resultCode) {
			case 260: {
				if (data != null) {
					final boolean succ = data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false);
					if (succ) {
						// Each request code resumes its own delete path, matching the direct calls
						// made when verfiyGesture returned true.
						switch (requestCode) {
							case REQUEST_DELETE_LOCKER: {
								// 门锁删除操作开始
								doDeleteLock();
								break;
							}
							case REQUEST_DELETE_LOCKER_LONG: {
								doDeleteLockLong();
								break;
							}
						}
					}
				}
				break;
			}
		}
	}
}
