/*
 * Builds the settings screen for one lock key, named by the PARAM_KEY_ID argument, and sends most
 * row taps to a settings activity, passing the key id in a Bundle. init wires the rows once per
 * inflated view. initContent sets row visibility and the address hint from the key's type, and
 * getDetail reloads the key from the server and runs initContent again. Deleting a lock either
 * asks the server directly (deleteLock) or first sends a fetched reset command to the lock over
 * BLE and waits for its acknowledgement (deleteLockerWithResetSecret). SyncWaiter objects let a
 * worker thread wait for the async network and BLE callbacks. Keys not of type 1 get a quit row
 * handled by deleteMemeber.
 */
package cn.lorbevio.locker.first.locker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.base.utils.LogUtils;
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
import cn.lorbevio.locker.first.MainActivity;
import cn.lorbevio.locker.first.locker.setting.DeleteLockerActivity;
import cn.lorbevio.locker.first.locker.setting.FirstLockerSettingActivity;
import cn.lorbevio.locker.first.locker.setting.LockerDeleteAllActivity;
import cn.lorbevio.locker.first.locker.setting.LockerHelpActivity;
import cn.lorbevio.locker.first.locker.setting.LockerNotificationSettingActivity;
import cn.lorbevio.locker.first.locker.setting.LockerNotificationSoundSettingActivity;
import cn.lorbevio.locker.first.locker.setting.LockerSetAddressActivity;
import cn.lorbevio.locker.first.locker.setting.LockerSetCommentActivity;
import cn.lorbevio.locker.first.locker.setting.LockerSetOnePasswordActivity;
import cn.lorbevio.locker.first.locker.setting.LockerSetPasswordActivity;
import cn.lorbevio.locker.first.locker.setting.SyncTimeActivity;
import cn.lorbevio.locker.first.locker.setting.UpdateFirmwareActivity;
import cn.lorbevio.locker.first.locker.setting.WifilLeadPageActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.SetLockerPWActivity;
import cn.lorbevio.locker.network.NetworkUtils;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.setting.SecuritySetting;
import cn.lorbevio.locker.utils.DataUtils;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;

public class LockerSettingFragment extends BaseFragment {

	/**
	 * Request code passed to SecuritySetting.verfiyGesture by the long-press delete;
	 * onActivityResult matches it to resume that delete.
	 */
	private static final int REQUEST_DELETE_LOCKER_LONG = 1;
	/**
	 * Request code for DeleteLockerActivity; a RESULT_OK answer closes the host activity in
	 * onActivityResult.
	 */
	private static final int REQUEST_DELETE_LOCKER = 2;
	private static final int DELETE_LOCKER = 3;

	/**
	 * Key type cached by init; the rows shown in init are chosen by it, while initContent re-reads
	 * the type from mKey itself.
	 */
	private int mType;
	private Key mKey;
	private String mKeyId;
	private View mRootView = null;
	private int mRippleColor;
	
	/**
	 * Tap counter and time of the last counted tap for the hidden ten-tap gesture on the lock
	 * number row.
	 */
	private int mDebugClickCount = 0; 
	private long mDebugPreClickTime = 0; 

	@Override
	public String getFragmentTitle() {
		return "门锁设置";
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The ripple colour is read here because resources need an attached context, and init,
		// which uses it, runs later from onCreateView.
		mRippleColor = getResources().getColor(R.color.ripple_color);
	}
	

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in mRootView, so later onCreateView calls return the same view
		// and do not run init again.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.activity_first_locker_setting,
					null);
			PlatformUtils.applyFonts(getActivity(), mRootView);

			// init needs a Key; with no argument, or an id KeyManager does not know, the view is
			// returned with no listeners wired.
			Bundle bundle = getArguments();
			if (bundle != null) {
				mKeyId = bundle.getString("PARAM_KEY_ID");
			}
			if (mKeyId != null) {
				mKey = KeyManager.getInstance().getKeyById(mKeyId);
			}
			if (mKey != null) {
				init();
			}
		}
		return mRootView;
	}

	private byte[] mNewSecret;
	private byte[] mResetCmd;
	private View mLockerNotification;
	private View mLockerNoSetting;
	private View mLockerCommentSetting;
	private View mLockerSetPassword;
	private View mLockerHelp;
	private View mLockerUpgradeFirmware;
	private View mLockerDeleteLocker;
	private View mLockerSyncTime;
	private View mLockerQuit;
	private View mLockerDeleteAll;
	private View mLockerSetFunctionPassword;
	private View mLockerWifiSetting;
	private View mLockerAddressSetting;
	private TextView mLockerAddress;
	private View mLockerAddressIndicator;
	private View mOnePawd;
	private View mLockerNotificationSound;

	private void init() {
		mType = mKey.getType();
		mLockerNoSetting = mRootView.findViewById(R.id.locker_no_setting);
		mLockerNoSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ten quick taps (within 250 ms of each other) reveal the function password entry for the owner.
				if (mKey.getType() != 1) {
					return;
				}
				if(mDebugClickCount == 0) {
					mDebugPreClickTime = System.currentTimeMillis();
				} else {
					long clickTime = System.currentTimeMillis();
					if(clickTime - mDebugPreClickTime <= 250) {
						mDebugPreClickTime = clickTime;
					} else {
						mDebugClickCount = 0;
						return;
					}
				}
				mDebugClickCount++;
				if(mDebugClickCount >= 10) {
					// initContent always hides this row, so the gesture is how it becomes visible
					// after init, a detail refresh or a key switch in onResume.
					mLockerSetFunctionPassword.setVisibility(View.VISIBLE);
					mDebugClickCount = 0;
				}
			}
		});
		mLockerCommentSetting = mRootView
				.findViewById(R.id.locker_comment_setting);
		mLockerCommentSetting.setOnClickListener(mClickListener);
		ViewUtils.applyRippleEffect(mLockerCommentSetting, mRippleColor);
		mLockerComment = (TextView) mRootView
				.findViewById(R.id.locker_comment);
		mLockerNotification = mRootView.findViewById(R.id.locker_notification_setting);
		mLockerNotification.setOnClickListener(mClickListener);
		// The field keeps the view that applyRippleEffect returns, and the later visibility and
		// enable calls act on that view; the comment and help rows keep the view found by id.
		mLockerNotification = ViewUtils.applyRippleEffect(mLockerNotification, mRippleColor);
		
		mLockerNotificationSound = mRootView.findViewById(R.id.locker_notification_sound_setting);
		mLockerNotificationSound.setOnClickListener(mClickListener);
		mLockerNotificationSound = ViewUtils.applyRippleEffect(mLockerNotificationSound, mRippleColor);
		
		mLockerSetPassword = mRootView.findViewById(R.id.locker_set_password_setting);
		mLockerSetPassword.setOnClickListener(mClickListener);
		mLockerSetPassword = ViewUtils.applyRippleEffect(mLockerSetPassword, mRippleColor);
		
		mLockerWifiSetting = mRootView.findViewById(R.id.locker_wifi_setting_setting);
		mLockerWifiSetting.setOnClickListener(mClickListener);
		mLockerWifiSetting = ViewUtils.applyRippleEffect(mLockerWifiSetting, mRippleColor);

		mLockerSyncTime = mRootView.findViewById(R.id.locker_sync_time);
		mLockerSyncTime.setOnClickListener(mClickListener);
		mLockerSyncTime = ViewUtils.applyRippleEffect(mLockerSyncTime, mRippleColor);
		
		mLockerAddressSetting = mRootView.findViewById(R.id.locker_address_setting);
		mLockerAddressSetting.setOnClickListener(mClickListener);
		mLockerAddressSetting = ViewUtils.applyRippleEffect(mLockerAddressSetting, mRippleColor);
		mLockerAddress = (TextView) mRootView.findViewById(R.id.locker_address);
		mLockerAddressIndicator = mRootView.findViewById(R.id.address_indicator);
		// The address is shown at once from the cached key; onResume sets it again on every return
		// to the screen.
		mLockerAddress.setText(mKey.getAddress());
		
		mLockerDeleteAll = mRootView.findViewById(R.id.locker_delete_all);
		mLockerDeleteAll.setOnClickListener(mClickListener);
		mLockerDeleteAll = ViewUtils.applyRippleEffect(mLockerDeleteAll, mRippleColor);
		
		mLockerSetFunctionPassword = mRootView.findViewById(R.id.locker_set_function_password);
		mLockerSetFunctionPassword.setOnClickListener(mClickListener);
		mLockerSetFunctionPassword = ViewUtils.applyRippleEffect(mLockerSetFunctionPassword, mRippleColor);
		
		mLockerDeleteLocker = mRootView.findViewById(R.id.locker_delete_locker);
		mLockerDeleteLocker.setOnClickListener(mClickListener);
		mLockerDeleteLocker = ViewUtils.applyRippleEffect(mLockerDeleteLocker, mRippleColor);

		mLockerQuit = mRootView.findViewById(R.id.locker_quit_locker);
		mLockerQuit.setOnClickListener(mClickListener);
		mLockerQuit = ViewUtils.applyRippleEffect(mLockerQuit, mRippleColor);
		
		
		mOnePawd = mRootView.findViewById(R.id.one_locker_set_password_setting);
		mOnePawd.setOnClickListener(mClickListener);
		mOnePawd = ViewUtils.applyRippleEffect(mOnePawd, mRippleColor);
		
		// initContent runs right after this and overrides several of these rows; the quit, Wi-Fi
		// and notification sound rows are set only here.
		if (mType == 1) {
			mLockerDeleteAll.setVisibility(View.VISIBLE);
			mLockerSetFunctionPassword.setVisibility(View.VISIBLE);
			mLockerDeleteLocker.setVisibility(View.VISIBLE);
			mLockerQuit.setVisibility(View.GONE);
			mLockerWifiSetting.setVisibility(View.VISIBLE);
			mLockerNotificationSound.setVisibility(View.VISIBLE);
		} else {
			mLockerDeleteAll.setVisibility(View.GONE);
			mLockerSetFunctionPassword.setVisibility(View.GONE);
			mLockerDeleteLocker.setVisibility(View.GONE);
			mLockerQuit.setVisibility(View.VISIBLE);
			mLockerWifiSetting.setVisibility(View.GONE);
			mLockerNotificationSound.setVisibility(View.GONE);
		}

		mLockerDeleteLocker.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				new DialogBuilder(getActivity())
						.title(R.string.lock_setting_delete_lock)
						.content(R.string.delete_locker_hint)
						.positiveText(R.string.delete)
						.negativeText(R.string.cancel)
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
								materialDialog.dismiss();
							}
						})
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								//删除锁
								if (SecuritySetting.verfiyGesture(getActivity(), REQUEST_DELETE_LOCKER_LONG)) {
									doDeleteLockLong();
								}
							}
						})
						.show();
				// Returning true consumes the long press, so the row's normal click, which opens
				// DeleteLockerActivity, does not also fire.
				return true;
			}
		});

		mLockerUpgradeFirmware = mRootView
				.findViewById(R.id.locker_upgrade_firmware);
		mLockerUpgradeFirmware.setOnClickListener(mClickListener);
		mLockerUpgradeFirmware = ViewUtils.applyRippleEffect(mLockerUpgradeFirmware, mRippleColor);
		
		mLockerHelp = mRootView.findViewById(R.id.locker_help);
		mLockerHelp.setOnClickListener(mClickListener);
		ViewUtils.applyRippleEffect(mLockerHelp, mRippleColor);

		// initContent fills the lock number and visibility from the local key first; getDetail may
		// then replace the key with the server copy.
		initContent();

		getDetail();
	}

	/**
	 * Shared by every row using mClickListener: after one accepted tap, all such taps are ignored
	 * until the posted reset runs 1000 ms later, which stops a double tap from opening two
	 * screens.
	 */
	boolean inClick = false;
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if(inClick) {
				return;
			}
			inClick = true;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					inClick = false;
				}
			}, 1000L);
			Bundle bundle = new Bundle();
			// Every target gets the key id under PARAM_KEY_ID; some cases below also add it under
			// a second key.
			bundle.putString("PARAM_KEY_ID", mKeyId);
			switch (view.getId()) {
			case R.id.locker_comment_setting:
				PlatformUtils.startActivity(getActivity(),
						LockerSetCommentActivity.class, bundle);
				break;
			case R.id.locker_address_setting:
				// The address screen also receives the same id as LOCKER_ID.
				bundle.putString("LOCKER_ID", mKeyId);
				PlatformUtils.startActivity(getActivity(), LockerSetAddressActivity.class, bundle);
				break;
			case R.id.locker_notification_setting:
				PlatformUtils.startActivity(getActivity(),
						LockerNotificationSettingActivity.class, bundle);
				break;
			case R.id.locker_notification_sound_setting:
				bundle.putString("PARAM_KEY_ID", mKeyId);
				PlatformUtils.startActivity(getActivity(), LockerNotificationSoundSettingActivity.class, bundle);
				break;
			case R.id.locker_set_password_setting:
				PlatformUtils.startActivity(getActivity(), LockerSetPasswordActivity.class, bundle);
				break;
			case R.id.one_locker_set_password_setting:
				bundle.putString("UpgradeFirmwareActivity.PARAM_KEY_ID", mKeyId);
				PlatformUtils.startActivity(getActivity(),
						LockerSetOnePasswordActivity.class, bundle);
				break;
			case R.id.locker_wifi_setting_setting:
				bundle.putString("SetLockerPWActivity.PARAM_KEY_ID", mKeyId);
				PlatformUtils.startActivity(getActivity(), WifilLeadPageActivity.class, bundle);
				break;
			case R.id.locker_set_function_password:
				bundle.putString("SetLockerPWActivity.PARAM_KEY_ID", mKeyId);
				PlatformUtils.startActivity(getActivity(), SetLockerPWActivity.class, bundle);
				break;
			case R.id.locker_sync_time:
				// The sync-time tap is recorded as a statistics event before the screen opens.
				StatisticUtil.onEvent(StatisticsUtils.click_syncTime, null);
				PlatformUtils.startActivity(getActivity(), SyncTimeActivity.class, bundle);
				break;
			case R.id.locker_upgrade_firmware:
				bundle.putString("UpgradeFirmwareActivity.PARAM_KEY_ID", mKeyId);
				PlatformUtils.startActivity(getActivity(),
						UpdateFirmwareActivity.class, bundle);
				break;
			case R.id.locker_help:
				PlatformUtils
						.startActivity(getActivity(), LockerHelpActivity.class, bundle);
				break;
			case R.id.locker_quit_locker: // 退出member.
				// Leaving a lock is done here over the network instead of in another screen; the
				// row is shown only for keys not of type 1.
				deleteMemeber();
				break;
			case R.id.locker_delete_all:
				PlatformUtils.startActivity(getActivity(),
						LockerDeleteAllActivity.class, bundle);
				break;
			case R.id.locker_delete_locker:
				// Started for a result so that a confirmed deletion can close this screen through
				// onActivityResult.
				PlatformUtils
						.startActivityForResult(getActivity(),
								DeleteLockerActivity.class, bundle,
								REQUEST_DELETE_LOCKER);
				break;
			default:
				break;
			}
			
		}
	};


	private TextView mLockerComment;

	/**
	 * Both callbacks dismiss the progress dialog. A result is applied only if its key id still
	 * equals mKeyId, because onResume can switch mKeyId to another lock while the request is
	 * pending.
	 */
	private void getDetail() {
		LockerUtils.getKeyDetail(mKeyId,
				new LockerUtils.KeyCallback() {
					@Override
					public void onSucc(Key key) {
						try {
							if (mKeyId.equals(key.getKeyId())) {
								mKey = key;
								postDelayed(new Runnable() {
									@Override
									public void run() {
										// initContent touches views, so it is posted rather than
										// run inside the network callback.
										initContent();
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						dismissProgressDialog();
					}

					@Override
					public void onFailed(String msg) {
						dismissProgressDialog();
					}
				});
	}

	/**
	 * Can run several times: from init, after getDetail, and when onResume switches keys. It
	 * resets visibility each time from mKey's current type and hides the function password row in
	 * both branches.
	 */
	private void initContent() {
		if (mKey == null) {
			return;
		}

		TextView lockerNo = (TextView) mRootView.findViewById(R.id.locker_no);
		lockerNo.setText(mKey.getLockerNo());
		
		if (mKey.getType() == 1) {//管理员
			mLockerUpgradeFirmware.setVisibility(View.VISIBLE);
			mLockerDeleteLocker.setVisibility(View.VISIBLE);
			mLockerSetFunctionPassword.setVisibility(View.GONE);
			mLockerDeleteAll.setVisibility(View.VISIBLE);
			
			mLockerAddressIndicator.setVisibility(View.VISIBLE);
			// Only type 1 keys can open the address screen; other types see the row disabled with
			// a hint that no address is set.
			mLockerAddressSetting.setEnabled(true);
			mLockerAddress.setHint(R.string.set_address_hint);
		} else {
			mLockerUpgradeFirmware.setVisibility(View.GONE);
			mLockerDeleteLocker.setVisibility(View.GONE);
			mLockerSetFunctionPassword.setVisibility(View.GONE);
			mLockerDeleteAll.setVisibility(View.GONE);
			
			mLockerAddressIndicator.setVisibility(View.INVISIBLE);
			mLockerAddressSetting.setEnabled(false);
			mLockerAddress.setHint(R.string.not_set_address);
		}
	}

	/** The F1 home and FirstLockerSettingActivity both host this fragment; each keeps the mode. */
	private boolean isNormalMode() {
		// The host must be one of these two activities; any other host makes the cast throw
		// ClassCastException.
		return getActivity() instanceof MainActivity ? ((MainActivity) getActivity()).isNormalMode()
				: ((FirstLockerSettingActivity) getActivity()).isNormalMode();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Outside normal mode the screen follows the PARAM_FREQUENTLY_USED_LOCKER preference. An
		// empty value means none is set, so the current key is kept.
		if (!isNormalMode()) {
			String keyId = PreferenceUtils.getString(
					"PARAM_FREQUENTLY_USED_LOCKER", "");

			if (!TextUtils.isEmpty(keyId) && !keyId.equals(mKeyId)) {
				mKeyId = keyId;
				mKey = KeyManager.getInstance().getKeyById(mKeyId);
				// The cached reset command belongs to the previous lock, so it is cleared to make
				// deleteLockerWithResetSecret fetch a new one.
				mResetCmd = null;
				initContent();
			}
		}
		if (mKey != null) {
			// Comment and address labels are read again from mKey on every resume. The null check
			// covers the case where init never ran and the address view was never found.
			mLockerComment.setText(mKey.getLockerComment());
			if (mLockerAddress != null) {
				mLockerAddress.setText(mKey.getAddress());
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Gesture verification answers 260 with a true verify flag.
		if (resultCode == 260 && requestCode == REQUEST_DELETE_LOCKER_LONG && data != null
				&& data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false)) {
			doDeleteLockLong();
		}
		// Checked on its own: this block handles DeleteLockerActivity's answer, while the gesture
		// check above uses a different result code.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_DELETE_LOCKER:
				Activity activity = getActivity();
				// Outside normal mode the lock list is opened before the host finishes, so the
				// user lands on the list instead of a closed screen.
				if (!isNormalMode()) {
					// 跳转到前边.
					PlatformUtils.startActivity(activity,
							LockerListActivity.class);
				}
				activity.finish();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Runs on a new thread because deleteLockerWithResetSecret blocks on SyncWaiters. After it
	 * returns, the thread pauses 5000 ms and then dismisses the progress dialog, whatever the
	 * result.
	 */
	private void doDeleteLock() {
		showProgressDialogIntederminate(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				deleteLockerWithResetSecret();
				try {
					Thread.sleep(5000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				dismissProgressDialog();
			}
		}).start();
	}

	/**
	 * Same thread pattern as doDeleteLock, but it skips the BLE reset and only asks the server to
	 * delete the lock; deleteLock's callbacks also dismiss the dialog.
	 */
	private void doDeleteLockLong() {
		showProgressDialogIntederminate(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				deleteLock();
				try {
					Thread.sleep(5000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				dismissProgressDialog();
			}
		}).start();
	}

	public void deleteLock() {// 管理员删除功能
		// The lock list update flag is set before the request, so it stays set even when the
		// server refuses or the network fails.
		PreferenceUtils.setInt(
				"LockerListActivity.KEY_UPDATE",
				1);
		String url = Urls.DELETE_LOCK;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("lock_id", mKeyId);
		params.addQueryStringParameter("op_type", "0");
		NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {

			@Override
			public void onSucc(String result) {
				dismissProgressDialog();
				Response response = new Response(result);
				String rtlCode = response.getReturnCode();
				// HH0000 is the success return code used by every request in this class; here it
				// is compared ignoring case.
				if ("HH0000".equalsIgnoreCase(rtlCode)) {
					try {
						// The key is removed locally and listeners are notified only after the
						// server confirms the deletion.
						KeyManager.getInstance().deleteKey(mKeyId);
						KeyManager.getInstance().notifyChanged();

						String mFrequentlyUsedKeyId = PreferenceUtils
								.getString("PARAM_FREQUENTLY_USED_LOCKER", null);
						// Clearing the preference when it names the deleted key keeps onResume in
						// non-normal mode from selecting a lock that no longer exists.
						if (mKeyId.equals(mFrequentlyUsedKeyId)) {
							PreferenceUtils.setString(
									"PARAM_FREQUENTLY_USED_LOCKER", "");
						}
						Thread.sleep(250L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Activity activity = getActivity();
					if (!isNormalMode()) {
						// 跳转到前边.
						PlatformUtils.startActivity(activity,
								LockerListActivity.class);
					}
					activity.finish();
				} else {
					// Any other return code shows the server's message and keeps the screen open.
					showDialog(response.getErrorMsg());
				}
			}

			@Override
			public void onfailed(String msg) {
				dismissProgressDialog();
				showDialog("请检查网络是否畅通");
			}

		});
	}

	/**
	 * Feeds deleteLockerWithResetSecret. Each path ends by signalling mWaitResetCmd, true only
	 * when a command was parsed, so the waiting thread wakes before its timeout.
	 */
	private void getResetSecretCmd() {
		String url = Urls.RESET_SECRET_COMMAND;
		RequestParams params = new RequestParams();
		// This request sends the key's locker id, while deleteLock sends mKeyId.
		params.addQueryStringParameter("lock_id", mKey.getLockerId());
		params.addQueryStringParameter("op_type", "0");
		NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {

			@Override
			public void onSucc(String result) {
				Response response = new Response(result);
				String rtlCode = response.getReturnCode();
				if ("HH0000".equals(rtlCode)) {
					try {
						JSONObject jo = response.getDatas().getJSONObject("data");
						if (jo != null) {
							String commandVal = jo.getString("command_val");
							// The command string from data.command_val is turned into bytes and
							// cached in mResetCmd for reuse until onResume clears it on a key
							// switch.
							mResetCmd = DataUtils.command2Bytes(commandVal);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A parse exception leaves mResetCmd as it was, and the earlier check in
					// deleteLockerWithResetSecret means it was null, so this reports failure.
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

	/**
	 * mWaitResetCmd joins the reset-command request to the worker thread; mWaitSendResetCmd joins
	 * the lock's BLE acknowledgement.
	 */
	private SyncWaiter mWaitResetCmd = new SyncWaiter();
	private SyncWaiter mWaitSendResetCmd = new SyncWaiter();

	BleService mBleService;

	/**
	 * Runs on the worker thread from doDeleteLock. Order: get the host's BleService, fetch the
	 * reset command unless cached, connect, send it and wait for the lock's acknowledgement. Only
	 * then is deleteLock called, so the server deletes the lock after the lock has taken the reset
	 * command.
	 */
	private boolean deleteLockerWithResetSecret() {
		boolean succ = false;
		String errorMsg = null;
		mBleService = getActivity() instanceof MainActivity ? ((MainActivity) getActivity()).getBleService()
				: ((FirstLockerSettingActivity) getActivity()).getBleService();
		if (mBleService == null) {
			errorMsg = "应用出现错误，请重启本应用。";
			succ = false;
		} else {
			boolean cmdReady = true;
			if (mResetCmd == null) {
				mWaitResetCmd.init();
				getResetSecretCmd();
				// A result other than 0, whether a failure signal or
				// NetworkUtils.CONNECTION_TIMEOUT running out, stops the process before any BLE
				// connection.
				int code = mWaitResetCmd
						.waitSignal(NetworkUtils.CONNECTION_TIMEOUT);
				if (code != 0) {
					LogUtils.d("获取重置密钥指令失败！");
					errorMsg = getString(R.string.get_cmd_network_exception);
					succ = false;
					cmdReady = false;
				} else {
					LogUtils.d("获取重置密钥指令成功！");
				}
			}
			if (cmdReady) {
				int ret = BleInterface.connect(mKey.getLockerType(), mBleService,
						mKey);
				succ = false;
				// connect results: 0 connected, 1 lock not found, anything else is reported as a
				// BLE init failure.
				if (ret == 0) { // Success.
					// The reset-failed message is set before sending, so both a refusal and a
					// timeout below report it, while success leaves it unused.
					errorMsg = getString(R.string.delete_locker_failed_cause_by_reset_secret_failed);
					mWaitSendResetCmd.init();
					BleInterface.send(mBleService, mResetCmd, new BleCallback() {
						@Override
						public void onDataReceived(String mac, byte[] data) {
							// Packets of any other command type are ignored, so only this
							// acknowledgement can wake the waiter; a non-zero status signals
							// failure.
							BleCmdAck ack = BleCmd.parseData(BleInterface.mType,
									data);
							// 8200: acknowledgement of the reset-secret command
							if (ack != null
									&& ack.getCmdType() == 8200) {
								boolean result = false;
								if (ack.getStatus() == 0) {
									result = true;
								}
								mWaitSendResetCmd.setSignal(result);
							}
						}
					});
					// The lock gets 5000 ms to acknowledge; result 0 counts as success.
					int code = mWaitSendResetCmd.waitSignal(5000);
					if (code == 2) { // failed
						LogUtils.d("重置密钥失败！");
						succ = false;
					} else if (code == 1) { // timed out
						LogUtils.d("重置密钥：门锁无响应！");
						succ = false;
					} else {
						LogUtils.d("重置密钥成功！");
						succ = true;
					}

				} else if (ret == 1) {
					errorMsg = getString(R.string.ble_error_not_found_device);
					succ = false;
				} else {
					errorMsg = getString(R.string.ble_error_init_failed);
					succ = false;
				}
			}
		}

		// Failure shows errorMsg through doHandleFailed and dismisses the progress dialog; success
		// passes on to deleteLock, whose callbacks finish the flow.
		if (!succ) {
			doHandleFailed(errorMsg);
			dismissProgressDialog();
		} else {
			deleteLock();
		}
		return succ;
	}

	private SyncWaiter mWaitGetNewSecret = new SyncWaiter();
	private SyncWaiter mWaitUploadSecret = new SyncWaiter();
	private SyncWaiter mWaitUpdateSecretSucc = new SyncWaiter();

	/**
	 * Sends nothing unless AccountManager.checkAuth(false) passes. When mNewSecret is set, it is
	 * sent Base64 encoded with NO_WRAP, so the bytes 1, 2, 3 become "AQID" with no line break;
	 * when it is null, lock_key is left out. mWaitUploadSecret is signalled true only for HH0000.
	 */
	private void uploadPasswd() {
		if (AccountManager.checkAuth(false)) {
			String url = Urls.UDDATE_SECRET;
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("lock_id", mKey.getLockerId());
			if (mNewSecret != null) {
				String b64Pw = Base64.encodeToString(mNewSecret, Base64.NO_WRAP);
	        	params.addQueryStringParameter("lock_key", b64Pw);
			} 
			NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {
				@Override
				public void onSucc(String result) {
					Response response = new Response(result);
					String rtlCode = response.getReturnCode();
					if ("HH0000".equals(rtlCode)) {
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


	/**
	 * Called from the worker thread in deleteLockerWithResetSecret, so the dialog is shown through
	 * postDelayed with no delay rather than directly from that thread.
	 */
	private void doHandleFailed(final String content) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				showDialog(content);
			}
		}, 0L);
	}

	/**
	 * Callback for deleteMemeber: on success the host activity finishes once the user dismisses
	 * the success dialog; otherwise the server's error or a network message is shown.
	 */
	private NetworkUtils.NetworkCallback mDelateMemeberCallback = new NetworkUtils.NetworkCallback() {

		@Override
		public void onSucc(String result) {
			dismissProgressDialog();
			Response response = new Response(result);
			String rtlCode = response.getReturnCode();
			if ("HH0000".equalsIgnoreCase(rtlCode)) {
				Dialog dialog = showDialog("退出成功");
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						getActivity().finish();
					}
				});
			} else {
				dismissProgressDialog();
				showDialog(response.getErrorMsg());
			}
		}

		@Override
		public void onfailed(String msg) {
			dismissProgressDialog();
			showDialog("删除失败，请检查网络是否畅通");
		}
	};

	/**
	 * Sets the same list update flag as deleteLock, then asks the server to remove this user from
	 * the lock identified by the key's locker id.
	 */
	public void deleteMemeber() {
		PreferenceUtils.setInt(
				"LockerListActivity.KEY_UPDATE",
				1);
		showProgressDialogIntederminate(false);
		String url = Urls.LOCK_EXIT;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("lock_id", mKey.getLockerId());
		NetworkUtils.requestUrl(url, params, mDelateMemeberCallback);
	}
}
