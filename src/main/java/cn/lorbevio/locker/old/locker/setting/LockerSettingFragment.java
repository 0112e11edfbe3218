/*
 * Settings screen for a single lock key. It looks the key up in KeyManager by the PARAM_KEY_ID
 * argument and inflates its rows once into a cached root view. Owner-only rows are shown or hidden
 * by whether the key's type is 1. Row taps share one debounced click listener that opens the
 * matching settings activity with the key id, and verified delete requests come back through
 * onActivityResult. Deleting with a secret reset runs on a worker thread: it fetches a reset
 * command, sends it over Bluetooth, waits for the lock's ack through SyncWaiter objects, and only
 * then asks the server to delete the lock. Preference flags (deletelong, Indelete, delete, the
 * frequently used locker id) carry state between touches, dialogs and later resumes.
 */
package cn.lorbevio.locker.old.locker.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.mvp.ui.activity.MainActivity;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.old.locker.OldBaseFragment;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.base.utils.DialogUtils;
import cn.lorbevio.locker.old.utils.LockerUtils;
import cn.lorbevio.locker.old.utils.NetworkUtils;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

public class LockerSettingFragment extends OldBaseFragment {

	/**
	 * Request code for the normal delete flow. With a verified result in onActivityResult it
	 * starts doDeleteLock, and with RESULT_OK it only cleans up locally.
	 */
	private static final int REQUEST_DELETE_LOCKER = 2;
	/**
	 * Request code for the long-press delete. It is also passed to the gesture check and the
	 * remove-hint activity, and a verified result for it starts doDeleteLockLong.
	 */
	private static final int REQUEST_DELETE_LOCKER_LONG = 1;

	/**
	 * The key being shown. getDetail and onResume may replace it, so code reads it again rather
	 * than keeping a copy.
	 */
	private Key mKey;
	/**
	 * Key type captured once in init; initContent reads mKey.getType() instead, so it follows a
	 * replaced key.
	 */
	private int mType;
	private String mKeyId;

	/**
	 * Cached so that a second onCreateView returns the same view without inflating or binding
	 * again.
	 */
	private View mRootView = null;
	private TextView mLockerComment, mLockerAddress;
	private View mLockerNoSetting, mLockerCommentSetting, mLockerAddressSetting, mLockerAddressIndicator,
			mLockerHouseNoSetting, mLockerSyncTime, mLockerSetPassword, mLockerDeleteLocker, mLockerDeleteAll,
			mLockerRemove, mLockerQuit, mLockerWifiSetting, mLockerNotification;
	private View mLockerSetFunctionPassword;
	private TextView mLockerHouseNoText;
	private ImageView mLockerHouseNoImage;
	private View mLockerNotificationSound;
	private View mOnePawd;
	private View mLockerUpgradeFirmware;
	private View mLockerHelp;
	/**
	 * Tap streak for the hidden function-password row, together with the time of the last counted
	 * tap.
	 */
	private int mDebugClickCount = 0;
	private long mDebugPreClickTime = 0;

	@Override
	public String getFragmentTitle() {
		return "门锁设置";
	}

	/**
	 * Posted 10 seconds after a finger goes down on the delete row. It acts only if deletelong is
	 * still 1, which means no finger-up, cancel or row click has run resetLongDeleteTouch in the
	 * meantime.
	 */
	Runnable deleteLockRun = new Runnable() {
		@Override
		public void run() {
			// The runnable fires long after the touch, so the fragment may already be detached and
			// getActivity would be null.
			if (!isAdded()) {
				return;
			}
			if (PreferenceUtils.getInt("deletelong", 0) == 1) {

				// Indelete stays 1 while this dialog is open and is cleared on cancel or after a
				// successful long delete.
				PreferenceUtils.setInt("Indelete", 1);
				new DialogBuilder(getActivity()).title(R.string.lock_setting_delete_lock)
						.content(R.string.delete_locker_hint).positiveText(R.string.delete)
						.negativeText(R.string.cancel)
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								dialog.dismiss();
								PreferenceUtils.setInt("Indelete", 0);
							}
						}).onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								if (!isAdded()) {
									return;
								}
								// Only a true result from the gesture check deletes here. A
								// verified result for REQUEST_DELETE_LOCKER_LONG arriving in
								// onActivityResult also leads to doDeleteLockLong.
								if (SecuritySetting.verfiyGesture(getActivity(), REQUEST_DELETE_LOCKER_LONG)) {
									doDeleteLockLong();
									PreferenceUtils.setInt("Indelete", 0);
								}
							}
						}).show();
			}
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments are read only on the first call. If the key id is absent or unknown to
		// KeyManager, init is skipped and no row listeners are attached.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.activity_new_locker_setting, null);
			PlatformUtils.applyFonts(getActivity(), mRootView);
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

	@Override
	public void onResume() {
		// In non-normal mode the screen follows the stored frequently used locker. For example, a
		// stored id "A" while mKeyId is "B" switches the screen to key "A".
		super.onResume();
		if (getActivity() != null) {
			if (!((NewLockerSettingActivity) getActivity()).isNormalMode()) {
				String lockerId = PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER", "");
				if (!TextUtils.isEmpty(lockerId) && !lockerId.equals(mKeyId)) {
					mKeyId = lockerId;
					mKey = KeyManager.getInstance().getKeyById(mKeyId);
					// The cached reset command belongs to the previous lock and must be fetched
					// again for the new one.
					mResetCmd = null;
					initContent();
				}
			}
		}

		// Name, address and room number are refreshed on every resume because the edit activities
		// opened from this screen may have changed them.
		if (mKey != null && isAdded()) {
			mLockerComment.setText(mKey.getLockerComment());
			if (mLockerAddress != null)
				mLockerAddress.setText(mKey.getAddress());
			mLockerHouseNoText.setText(mKey.getRoomCode());
		}

		// The delete flag is read and cleared here so that the redirect to MainActivity and the
		// closing of this screen happen only once.
		if (PreferenceUtils.getInt("delete", 0) == 1) {
			PlatformUtils.startActivity(getActivity(), MainActivity.class);
			PreferenceUtils.setInt("delete", 0);
			PlatformUtils.finishActivity(MainActivity.class);
			getActivity().finish();
		}
	}

	/**
	 * Needs mKey to be set. It binds every row, gives it the shared listener and the
	 * button_selector background, sets the initial visibility from mType, then fills the values
	 * and starts a detail refresh.
	 */
	private void init() {

		mType = mKey.getType();
		mLockerNoSetting = mRootView.findViewById(R.id.nfragment_locker_setting_number);
		mLockerNoSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Any tap on this row also cancels a pending long-press delete.
				resetLongDeleteTouch();
				// ten quick taps on the number row reveal the function password entry
				if (mKey.getType() == 1) {

					long when;
					// The first tap starts a streak. Each later tap within 250 ms of the previous
					// one extends it, and a longer gap resets the count to 0 without counting that
					// tap. For example, taps at 0, 200, 400 … 1800 ms reach 10 on the tenth tap.
					if (mDebugClickCount == 0) {
						when = System.currentTimeMillis();
						mDebugPreClickTime = when;
						mDebugClickCount++;
					} else {
						when = System.currentTimeMillis();
						if (when - mDebugPreClickTime <= 250) {
							mDebugPreClickTime = when;
							mDebugClickCount++;
							if (mDebugClickCount >= 10) {
								// A later initContent call sets this row back to GONE, for
								// instance after getDetail succeeds.
								mLockerSetFunctionPassword.setVisibility(View.VISIBLE);
								mDebugClickCount = 0;
							}
						} else {
							mDebugClickCount = 0;
						}
					}
				}
			}
		});
		mLockerCommentSetting = mRootView.findViewById(R.id.nfragment_locker_setting_name);
		mLockerCommentSetting.setOnClickListener(mClickListener);
		setClickEffect(mLockerCommentSetting);
		mLockerComment = (TextView) mRootView.findViewById(R.id.nfragment_locker_setting_name_value);
		mLockerSetPassword = mRootView.findViewById(R.id.nfragment_locker_setting_set_password);
		mLockerSetPassword.setOnClickListener(mClickListener);
		setClickEffect(mLockerSetPassword);
		// The password row is hidden for every key type.
		mLockerSetPassword.setVisibility(View.GONE);
		mLockerSyncTime = mRootView.findViewById(R.id.nfragment_locker_setting_sync_time);
		mLockerSyncTime.setOnClickListener(mClickListener);
		setClickEffect(mLockerSyncTime);
		mLockerAddressSetting = mRootView.findViewById(R.id.nfragment_locker_setting_address);
		mLockerAddressSetting.setOnClickListener(mClickListener);
		setClickEffect(mLockerAddressSetting);
		mLockerAddress = (TextView) mRootView.findViewById(R.id.nfragment_locker_setting_address_value);
		mLockerAddressIndicator = mRootView.findViewById(R.id.filing_address);
		mLockerAddress.setText(mKey.getAddress());

		mLockerHouseNoSetting = mRootView.findViewById(R.id.nfragment_locker_setting_house_no);
		mLockerHouseNoSetting.setOnClickListener(mClickListener);
		setClickEffect(mLockerHouseNoSetting);
		mLockerHouseNoText = (TextView) mRootView.findViewById(R.id.locker_detail_room_no);
		mLockerHouseNoImage = (ImageView) mRootView.findViewById(R.id.locker_detail_house_no_image);

		mLockerHouseNoText.setText(mKey.getRoomCode());

		mLockerDeleteAll = mRootView.findViewById(R.id.nfragment_locker_setting_delete_all);
		mLockerDeleteAll.setOnClickListener(mClickListener);
		setClickEffect(mLockerDeleteAll);
		mLockerSetFunctionPassword = mRootView
				.findViewById(R.id.nfragment_locker_setting_set_function_password);
		mLockerSetFunctionPassword.setOnClickListener(mClickListener);
		setClickEffect(mLockerSetFunctionPassword);
		mLockerDeleteLocker = mRootView.findViewById(R.id.nfragment_locker_setting_delete_locker);
		mLockerDeleteLocker.setOnClickListener(mClickListener);
		setClickEffect(mLockerDeleteLocker);
		mLockerRemove = mRootView.findViewById(R.id.nfragment_locker_setting_remove);
		mLockerRemove.setOnClickListener(mClickListener);
		setClickEffect(mLockerRemove);
		mLockerQuit = mRootView.findViewById(R.id.nfragment_locker_setting_quit);
		mLockerQuit.setOnClickListener(mClickListener);
		setClickEffect(mLockerQuit);
		// This visibility is provisional. initContent runs next and overrides it from the current
		// key, for example hiding the function password row even for type 1.
		if (mType == 1) {
			mLockerDeleteAll.setVisibility(View.VISIBLE);
			mLockerSetFunctionPassword.setVisibility(View.VISIBLE);
			mLockerDeleteLocker.setVisibility(View.VISIBLE);
			mLockerRemove.setVisibility(View.VISIBLE);
			mLockerQuit.setVisibility(View.GONE);
		} else {
			mLockerDeleteAll.setVisibility(View.GONE);
			mLockerSetFunctionPassword.setVisibility(View.GONE);
			mLockerDeleteLocker.setVisibility(View.GONE);
			mLockerRemove.setVisibility(View.GONE);
			mLockerQuit.setVisibility(View.VISIBLE);
		}
		// holding the delete row for 10 seconds offers deleting without resetting the secret
		mLockerDeleteLocker.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// Marks a press in progress. Moves are ignored, so a finger sliding slightly
					// does not cancel the long press.
					PreferenceUtils.setInt("deletelong", 1);
					PreferenceUtils.setInt("Indelete", 0);
					postDelayed(deleteLockRun, 10000);
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					resetLongDeleteTouch();
					break;
				default:
					break;
				}

				return false;
			}
		});
		mLockerUpgradeFirmware = mRootView.findViewById(R.id.nfragment_locker_setting_upgrade);
		mLockerUpgradeFirmware.setOnClickListener(mClickListener);
		setClickEffect(mLockerUpgradeFirmware);
		mLockerHelp = mRootView.findViewById(R.id.nfragment_locker_setting_alarm_help);
		mLockerHelp.setOnClickListener(mClickListener);
		setClickEffect(mLockerHelp);
		initContent();
		getDetail();

	}

	/**
	 * Taken from the hosting activity at each delete attempt and passed to every BleInterface
	 * call.
	 */
	BleService mBleService;

	/**
	 * Does nothing until the fragment is added and a key is known. It reads mKey.getType() each
	 * time, so it stays correct after onResume or getDetail swap the key.
	 */
	private void initContent() {
		if (mKey != null && isAdded()) {
			TextView num = (TextView) mRootView
					.findViewById(R.id.nfragment_locker_setting_number_value);
			num.setText(mKey.getLockerNo());
			if (mLockerAddress != null)
				mLockerAddress.setText(mKey.getAddress());
			if (mLockerHouseNoText != null)
				mLockerHouseNoText.setText(mKey.getRoomCode());
			if (mKey.getType() == 1) {
				// The upgrade row is shown only for owner keys on LOCKER_TYPE_F0 locks, and hidden
				// for non-owner keys on those locks. For other lock types its visibility is left
				// as it was.
				if (mKey.getLockerType() == Constants.LOCKER_TYPE_F0) {
					mLockerUpgradeFirmware.setVisibility(View.VISIBLE);
				}
				mLockerDeleteLocker.setVisibility(View.VISIBLE);
				mLockerRemove.setVisibility(View.VISIBLE);
				mLockerSetFunctionPassword.setVisibility(View.GONE);
				mLockerDeleteAll.setVisibility(View.VISIBLE);
				mLockerAddressIndicator.setVisibility(View.VISIBLE);
				mLockerAddressSetting.setEnabled(true);
				mLockerAddress.setHint(R.string.set_address_hint);
				mLockerHouseNoImage.setVisibility(View.VISIBLE);
				mLockerHouseNoSetting.setEnabled(true);
			} else {
				if (mKey.getLockerType() == Constants.LOCKER_TYPE_F0) {
					mLockerUpgradeFirmware.setVisibility(View.GONE);
				}
				mLockerDeleteLocker.setVisibility(View.GONE);
				mLockerRemove.setVisibility(View.GONE);
				mLockerSetFunctionPassword.setVisibility(View.GONE);
				mLockerDeleteAll.setVisibility(View.GONE);
				// For non-owner keys the address and room rows stay visible but disabled, and show
				// a hint instead of an edit indicator.
				mLockerAddressIndicator.setVisibility(View.INVISIBLE);
				mLockerAddressSetting.setEnabled(false);
				mLockerAddress.setHint(R.string.not_set_address);
				mLockerHouseNoImage.setVisibility(View.GONE);
				mLockerHouseNoSetting.setEnabled(false);
			}
		}
	}

	/**
	 * Blocks on SyncWaiters, so it must run off the UI thread, as doDeleteLock does. It returns
	 * true only when a reset command is available, the Bluetooth connect returns 0, and the lock
	 * acks with status 0 within 5000 ms. The do-while(false) lets each failed step break to the
	 * shared tail, which either shows the hint or goes on to the server delete.
	 */
	private boolean deleteLockerWithResetSecret() {
		FragmentActivity activity = getActivity();
		boolean deleteSucc = true;
		String handleFailedHintMsg = "";
		do {
			if (activity != null) {
				mBleService = ((NewLockerSettingActivity) getActivity()).getService();
				if (mBleService == null) {
					deleteSucc = false;
					handleFailedHintMsg = "应用出现错误，请重启本应用。";
					break;
				}
			}
			int ret;
			// The reset command is fetched from the server once per shown key. A retry after a
			// Bluetooth failure reuses the cached bytes.
			if (mResetCmd == null) {
				mWaitResetCmd.init();
				getResetSecretCmd();
				// A result of 0 is taken as the server command having arrived. Any other value
				// ends the attempt with the network hint.
				ret = mWaitResetCmd.waitSignal(NetworkUtils.CONNECTION_TIMEOUT);
				if (ret != 0) {
					deleteSucc = false;
					handleFailedHintMsg = getString(R.string.get_cmd_network_exception);
					Logger.debug("获取重置密钥指令失败！");
					break;
				}
				Logger.debug("获取重置密钥指令成功！");
			}
			// A connect result of 1 gets the device-not-found hint, and any other nonzero value
			// gets the init-failed hint.
			ret = BleInterface.connect(mKey.getLockerType(), mBleService, mKey);
			// Set before the ack step so that a rejected or unanswered reset shows the
			// reset-failed hint.
			handleFailedHintMsg = getString(R.string.delete_locker_failed_cause_by_reset_secret_failed);
			if (ret != 0) {
				deleteSucc = false;
				if (ret == 1) {
					handleFailedHintMsg = getString(R.string.ble_error_not_found_device);
				} else {
					handleFailedHintMsg = getString(R.string.ble_error_init_failed);
				}
				break;
			}
			mWaitSendResetCmd.init();
			BleInterface.send(mBleService, mResetCmd, new BleCallback() {
				@Override
				public void onDataReceived(String deviceId, byte[] data) {
					// Acks that fail to parse, or whose command type is not 8200, are ignored.
					// Only that ack settles the waiter, with true when its status is 0.
					BleCmdAck cmdAck = BleCmd.parseAck(BleInterface.mType, data);
					if (cmdAck == null) {
						return;
					}
					int cmdType = cmdAck.getCmdType();
					if (cmdType == 8200) {
						mWaitSendResetCmd.setSignal(cmdAck.getStatus() == 0);
					}
				}
			});
			// The code treats a result of 2 as the lock rejecting the reset and 1 as no answer
			// within 5000 ms.
			ret = mWaitSendResetCmd.waitSignal(5000);
			if (ret == 2) {
				deleteSucc = false;
				Logger.debug("重置密钥失败！");
				break;
			}
			if (ret == 1) {
				deleteSucc = false;
				Logger.debug("重置密钥：门锁无响应！");
				break;
			}
			Logger.debug("重置密钥成功！");
		} while (false);
		// On success the progress dialog is left to deleteLock's callbacks and the worker thread's
		// final dismissal.
		if (deleteSucc == false) {
			doHandleFailed(handleFailedHintMsg);
			dismissProgressDialog();
		} else {
			deleteLock();
		}
		return deleteSucc;
	}

	/**
	 * Shows a non-cancelable progress dialog and runs the reset-then-delete sequence on a new
	 * thread. After it finishes, the thread sleeps 5 seconds and dismisses the dialog whatever the
	 * outcome.
	 */
	private void doDeleteLock() {
		showProgressDialogIntederminate(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				deleteLockerWithResetSecret();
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
	 * Same as doDeleteLock but without the Bluetooth reset: only the server delete is requested
	 * before the 5-second wait and dismissal.
	 */
	private void doDeleteLockLong() {
		showProgressDialogIntederminate(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				deleteLock();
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
	 * Called from the worker thread. It hands the dialog to the fragment's postDelayed with no
	 * delay instead of showing it directly.
	 */
	private void doHandleFailed(final String handleFailedHintMsg) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				showDialog(handleFailedHintMsg);
			}
		}, 0);
	}

	/**
	 * Reset command bytes decoded from the server's hex command_val. They are kept across retries
	 * and cleared when onResume switches keys.
	 */
	private byte[] mResetCmd;

	/**
	 * Posts lock_id and op_type 0. The waiter is signalled true only for an HH0000 reply whose
	 * data.command_val decodes to bytes; a missing field or a decoding exception signals false.
	 */
	private void getResetSecretCmd() {
		String url = Urls.RESET_SECRET_COMMAND;
		RequestParams params = new RequestParams(url);
		params.addQueryStringParameter("lock_id", mKey.getLockerId());
		params.addQueryStringParameter("op_type", "0");
		NetworkHttps.postHttpRequest(params, new HttpCallback() {
			@Override
			public void onFinished(String result) {
				mWaitResetCmd.setSignal(false);
			}

			@Override
			public void onSuccess(String result) {
				Response response = new Response(result);
				if ("HH0000".equals(response.getReturnCode())) {
					try {
						JSONObject waitGetResetCmd = response.getDatas().getJSONObject("data");
						if (waitGetResetCmd != null) {
							mResetCmd = ByteUtils.hexStringToBytes(waitGetResetCmd.getString("command_val"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (mResetCmd != null) {
						mWaitResetCmd.setSignal(true);
						return;
					}
				}
				mWaitResetCmd.setSignal(false);
			}
		});
	}

	private byte[] mNewSecret;
	/**
	 * Each waiter pairs one asynchronous callback with a blocking wait, and init is called before
	 * the request or send it guards.
	 */
	private SyncWaiter mWaitResetCmd = new SyncWaiter();
	private SyncWaiter mWaitSendResetCmd = new SyncWaiter();
	private SyncWaiter mWaitGetNewSecret = new SyncWaiter();
	private SyncWaiter mWaitUploadSecret = new SyncWaiter();
	private SyncWaiter mWaitUpdateSecretSucc = new SyncWaiter();

	/**
	 * Posts lock_id and, when mNewSecret is set, that secret Base64-encoded without line wraps as
	 * lock_key. An HH0000 reply signals mWaitUploadSecret true; any other reply signals false.
	 */
	private void uploadPasswd() {
		String url = Urls.UDDATE_SECRET;
		RequestParams params = new RequestParams(url);
		params.addQueryStringParameter("lock_id", mKey.getLockerId());
		if (mNewSecret != null) {
			params.addQueryStringParameter("lock_key",
					android.util.Base64.encodeToString(mNewSecret, android.util.Base64.NO_WRAP));
		}
		NetworkHttps.postHttpRequest(params, new HttpCallback() {

			@Override
			public void onFinished(String result) {
				mWaitUploadSecret.setSignal(false);
			}

			@Override
			public void onSuccess(String result) {
				Response response = new Response(result);
				if ("HH0000".equals(response.getReturnCode())) {
					mWaitUploadSecret.setSignal(true);
				} else {
					mWaitUploadSecret.setSignal(false);
				}
			}
		});
	}

	/**
	 * Handles the server reply for a non-owner leaving the lock. On HH0000 the success dialog's
	 * dismissal does the local cleanup; any other code shows the server's error message.
	 */
	private HttpCallback mDelateMemeberCallback = new HttpCallback() {
		@Override
		public void onFinished(String result) {
			dismissProgressDialog();
			showDialog("删除失败，请检查网络是否畅通");
		}

		@Override
		public void onSuccess(String result) {
			dismissProgressDialog();
			Response response = new Response(result);
			if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
				showDialog("退出成功").setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

						StatisticUtil.onEvent(StatisticsUtils.click_device_quit_lock, null);
						try {
							if (getActivity() != null) {
								String frequentLockerId = PreferenceUtils.getString(
										"PARAM_FREQUENTLY_USED_LOCKER", "");
								// The stored frequently used id is cleared only if it names the
								// lock being left.
								if (frequentLockerId.equals(mKey.getLockerId())) {
									PreferenceUtils.setString(
											"PARAM_FREQUENTLY_USED_LOCKER", "");
								}
								if (!((NewLockerSettingActivity) getActivity()).isNormalMode()) {
									PlatformUtils.startActivity(getActivity(), MainActivity.class);
								}
								KeyManager.getInstance().deleteKey(mKeyId);
								PlatformUtils.finishActivity(MainActivity.class);
								getActivity().finish();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				});
			} else {
				dismissProgressDialog();
				showDialog(response.getErrorMsg());
			}
		}
	};

	/**
	 * Asks for confirmation first. Only the positive button raises the
	 * LockerListActivity.KEY_UPDATE flag, shows progress and posts the exit request with the
	 * lock's id.
	 */
	public void deleteMemeber() {
		if (!isAdded()) {
			return;
		}
		DialogUtils dialog = new DialogUtils(getActivity());
		dialog.content(R.string.out_lock);
		dialog.hint(getString(R.string.out_lock_hint));
		dialog.positiveText(R.string.confirm);
		dialog.negativeText(R.string.cancel);
		dialog.onPositive(new DialogUtils.ButtonCallback() {
			@Override
			public boolean onClick(@NonNull Dialog dlg, @NonNull DialogAction which) {
				PreferenceUtils.setInt("LockerListActivity.KEY_UPDATE", 1);
				showProgressDialogIntederminate(false);
				String url = Urls.LOCK_EXIT;
				RequestParams params = new RequestParams(url);
				params.addQueryStringParameter("lock_id", mKey.getLockerId());
				NetworkHttps.postHttpRequest(params, mDelateMemeberCallback);
				return true;
			}
		});
		dialog.show();
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			resetLongDeleteTouch();
			// A one-second debounce: the first click sets inClick and posts its reset after 1000
			// ms. For example, a second tap at 600 ms is dropped and one at 1100 ms is handled.
			if (inClick || !isAdded()) {
				return;
			}
			inClick = true;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					inClick = false;
				}
			}, 1000);
			// Every target activity gets the key id and is_new_ble set to true.
			Bundle bundle = new Bundle();
			bundle.putString("PARAM_KEY_ID", mKeyId);
			bundle.putBoolean("is_new_ble", true);
			switch (v.getId()) {
			case R.id.nfragment_locker_setting_name:
				StatisticUtil.onEvent(StatisticsUtils.click_ble_lock_name, null);
				PlatformUtils.startActivity(getActivity(), LockerSetCommentActivity.class, bundle);
				break;
			case R.id.nfragment_locker_setting_sync_time:
				StatisticUtil.onEvent(StatisticsUtils.click_ble_setting_sync_time, null);
				PlatformUtils.startActivity(getActivity(), SyncTimeActivity.class, bundle);
				break;
			case R.id.nfragment_locker_setting_address:
				StatisticUtil.onEvent(StatisticsUtils.click_ble_lock_address, null);
				PlatformUtils.startActivity(getActivity(), LockerSetAddressActivity.class, bundle);
				break;
			case R.id.nfragment_locker_setting_house_no:
				StatisticUtil.onEvent(StatisticsUtils.click_ble_setting_house_no, null);
				PlatformUtils.startActivity(getActivity(), LockerSetRoomNoActivity.class, bundle);
				break;
			case R.id.nfragment_locker_setting_delete_all:
				StatisticUtil.onEvent(StatisticsUtils.click_ble_setting_delete_pwd, null);
				PlatformUtils.startActivity(getActivity(), LockerDeleteAllActivity.class, bundle);
				break;
			case R.id.nfragment_locker_setting_delete_locker:
				StatisticUtil.onEvent(StatisticsUtils.click_ble_setting_delete_lock, null);
				PlatformUtils.startActivityForResult(getActivity(), DeleteLockerActivity.class,
						bundle, REQUEST_DELETE_LOCKER);
				break;
			case R.id.nfragment_locker_setting_remove:
				// The remove flow gets a fresh bundle that carries only the key id, stored as a
				// Serializable.
				bundle = new Bundle();
				bundle.putSerializable("PARAM_KEY_ID", mKeyId);
				PlatformUtils.startActivityForResult(getActivity(),
						LockerRemoveHintActivity.class, bundle, REQUEST_DELETE_LOCKER_LONG);
				break;
			case R.id.nfragment_locker_setting_upgrade:
				StatisticUtil.onEvent(StatisticsUtils.click_ble_setting_lock_update, null);
				PlatformUtils.startActivity(getActivity(), UpdateFirmwareActivity.class, bundle);
				break;
			case R.id.nfragment_locker_setting_alarm_help:
				StatisticUtil.onEvent(StatisticsUtils.click_ble_setting_help, null);
				PlatformUtils.startActivity(getActivity(), LockerHelpActivity.class, bundle);
				break;
			case R.id.nfragment_locker_setting_quit:
				StatisticUtil.onEvent(StatisticsUtils.click_ble_setting_quit_lock, null);
				deleteMemeber();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Set by the click listener and cleared by the runnable it posts one second later.
	 */
	boolean inClick = false;

	private void setClickEffect(View v) {
		v.setBackgroundResource(R.drawable.button_selector);
	}

	/**
	 * Cancels a pending long-press delete by clearing deletelong and removing the posted runnable.
	 * Called on finger up or cancel and on every row click.
	 */
	private void resetLongDeleteTouch() {
		PreferenceUtils.setInt("deletelong", 0);
		removeDelayed(deleteLockRun);
	}

	/**
	 * Only posts the request, so it returns at once, even when called from the worker threads. The
	 * lock id sent here is mKeyId, while the reset and exit requests send mKey.getLockerId().
	 */
	public void deleteLock() {
		PreferenceUtils.setInt("LockerListActivity.KEY_UPDATE", 1);
		String url = Urls.DELETE_LOCK;
		RequestParams params = new RequestParams(url);
		params.addQueryStringParameter("lock_id", mKeyId);
		params.addQueryStringParameter("op_type", "0");
		NetworkHttps.postHttpRequest(params, new HttpCallback() {
			@Override
			public void onFinished(String result) {
				dismissProgressDialog();
				showDialog("请检查网络是否畅通");
			}

			@Override
			public void onSuccess(String result) {
				dismissProgressDialog();
				Response response = new Response(result);
				// On HH0000 the current lock and the stored key are cleared before the screen
				// closes. The 250 ms sleep runs on the callback's thread before navigation starts.
				if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
					try {
						LockManager.clearCurrentLock(LockManager.getCurrentLock());
						KeyManager.getInstance().deleteKey(mKeyId);
						KeyManager.getInstance().notifyChanged();
						// The stored frequently used locker id is cleared only if it names this lock.
						if (PreferenceUtils.getString(
								"PARAM_FREQUENTLY_USED_LOCKER", "").equals(mKey.getLockerId())) {
							PreferenceUtils.setString(
									"PARAM_FREQUENTLY_USED_LOCKER", "");
						}
						Thread.sleep(250);
						NewLockerSettingActivity activity = (NewLockerSettingActivity) getActivity();
						// Outside normal mode MainActivity is reopened, because this screen was
						// reached from the frequently used lock.
						if (activity != null && !activity.isNormalMode()) {
							PlatformUtils.startActivity(activity, MainActivity.class);
						}
						String frequentLockerId = PreferenceUtils.getString(
								"PARAM_FREQUENTLY_USED_LOCKER", "");
						if (frequentLockerId.equals(mKey.getLockerId())) {
							PreferenceUtils.setString(
									"PARAM_FREQUENTLY_USED_LOCKER", "");
						}
						KeyManager.getInstance().deleteKey(mKeyId);
						PlatformUtils.finishActivity(MainActivity.class);
						if (activity != null) {
							activity.finish();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					showDialog(response.getErrorMsg());
				}
			}
		});
	}

	/**
	 * Fetches fresh key details. mKey is replaced only when the returned key has the same id, so a
	 * reply for a key that onResume has since switched away from is dropped.
	 */
	private void getDetail() {
		LockerUtils.getKeyDetail(mKeyId, new LockerUtils.KeyCallback() {
			@Override
			public void onFailed(String msg) {
				dismissProgressDialog();
			}

			@Override
			public void onSucc(Key key) {
				try {
					if (mKeyId.equals(key.getKeyId())) {
						mKey = key;
						postDelayed(new Runnable() {
							@Override
							public void run() {
								// Posted to the fragment's handler so the views are updated
								// outside the network callback.
								initContent();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				dismissProgressDialog();
			}
		});
	}

	/**
	 * Two independent checks. A result code of 260 with a verified gesture extra starts the delete
	 * flow that matches the request code, and RESULT_OK for REQUEST_DELETE_LOCKER only performs
	 * local cleanup and closes the screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (resultCode == 260 && data != null
					&& data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false)) {
				switch (requestCode) {
				case REQUEST_DELETE_LOCKER_LONG:
					doDeleteLockLong();
					PreferenceUtils.setInt("Indelete", 0);
					break;
				case REQUEST_DELETE_LOCKER:
					doDeleteLock();
					break;
				default:
					break;
				}
			}
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				case REQUEST_DELETE_LOCKER:
					NewLockerSettingActivity activity = (NewLockerSettingActivity) getActivity();
					if (activity != null && !activity.isNormalMode()) {
						PlatformUtils.startActivity(activity, MainActivity.class);
					}
					String frequentLockerId = PreferenceUtils.getString(
							"PARAM_FREQUENTLY_USED_LOCKER", "");
					if (frequentLockerId.equals(mKey.getLockerId())) {
						PreferenceUtils.setString(
								"PARAM_FREQUENTLY_USED_LOCKER", "");
					}
					KeyManager.getInstance().deleteKey(mKeyId);
					// Clearing the delete flag keeps onResume from redirecting again after this
					// cleanup.
					PreferenceUtils.setInt("delete", 0);
					PlatformUtils.finishActivity(MainActivity.class);
					if (activity != null) {
						activity.finish();
					}
					break;
				default:

					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
