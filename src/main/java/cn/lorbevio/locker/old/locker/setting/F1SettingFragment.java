/*
 * Settings screen for one lock key: it loads the key named by the PARAM_KEY_ID argument from
 * KeyManager, binds the setting rows, and shows or hides them by key type. Type 1 keys get the
 * lock management rows, and other types get the quit row. Each row tap opens a sub-screen and
 * passes the key id on. Lock deletion has two routes: a tap opens DeleteLockerActivity for a
 * result, and holding the delete row for ten seconds raises a danger dialog guarded by gesture
 * verification. Both routes finish on a worker thread behind a progress dialog, and the tap route
 * may first fetch a reset command from the server and send it to the lock over BLE, waiting on
 * SyncWaiter signals. The preference keys deletelong and Indelete carry the long-press state
 * between the touch listener, the delayed runnable and the click handler.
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
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import cn.lorbevio.locker.old.locker.OldBaseFragment;
import cn.lorbevio.locker.old.locker.password.LockerSetOnePasswordActivity;
import cn.lorbevio.locker.old.locker.wifi.WifilLeadPageActivity;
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

public class F1SettingFragment extends OldBaseFragment{
	
	/**
	 * Request code passed to gesture verification from the long-press delete dialog;
	 * onActivityResult maps it to doDeleteLockLong.
	 */
	private static final int REQUEST_DELETE_LOCKER_LONG = 1;
	/**
	 * Request code for DeleteLockerActivity. Its result either starts the BLE-reset delete or, on
	 * RESULT_OK, only cleans up locally.
	 */
	private static final int REQUEST_DELETE_LOCKER = 2;
	private static final int DELETE_LOCKER = 3;
	
	/**
	 * Inflated once and kept, so a recreated view reuses the same tree and init runs only the
	 * first time.
	 */
	private View mRootView = null;

	private String mKeyId;
	private Key mKey;
	/**
	 * Copied from mKey in init and read only by init's visibility choice; later checks call
	 * mKey.getType() again.
	 */
	private int mType;

	/**
	 * Fetched from FirstLockerSettingActivity at the start of each BLE delete attempt; it keeps
	 * its earlier value when getActivity() returns null.
	 */
	BleService mBleService;


	private View mOnePawd;
	private View mLockerWifiSetting;
	private View mDividewifi;
	private View mLockerHelp;
	private View mLockerNotificationSound;
	private TextView mLockerComment;
	private View mLockerCommentSetting;
	private View mLockerAddressSetting;
	private TextView mLockerAddress;
	private View mLockerAddressIndicator;
	private View mLockerSyncTime;
	private View mLockerDeleteAll;
	private View mLockerSetFunctionPassword;
	private View mLockerNotification;
	private View mLockerSetPassword;
	private View mLockerDeleteLocker;
	private View mLockerQuit;
	private View mLockerUpgradeFirmware;
	private View mLockerNoSetting;

	/**
	 * Counts rapid taps on the no_setting area; mDebugPreClickTime holds the time of the last
	 * counted tap.
	 */
	private int mDebugClickCount = 0;
	private long mDebugPreClickTime = 0;

	//防误删相关初始化
	Runnable deleteLockRun = new Runnable() {
		// Fires 10 s after the delete row is pressed down, and acts only if deletelong is still 1,
		// which any release, cancel or tap first resets to 0. Setting Indelete to 1 keeps the
		// click that follows the release from also opening DeleteLockerActivity.
		public void run() {
			if (!isAdded()){
				return;
			}
			if (PreferenceUtils.getInt("deletelong",0) ==1) {
				PreferenceUtils.setInt("Indelete",1);
				DialogBuilder builder  = new DialogBuilder(F1SettingFragment.this.getActivity());

				builder.title(R.string.dialog_danger_title);
				builder.content(R.string.dailog_danger_warn_delete_lock_confirm);
				builder.positiveText(R.string.yes);
				builder.negativeText(R.string.dailog_cancle);
				builder.onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						dialog.dismiss();
						PreferenceUtils.setInt("Indelete",0);
					}

				});
				builder.onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// When verfiyGesture returns true the delete runs at once; otherwise the
						// long delete can only start from onActivityResult with
						// REQUEST_DELETE_LOCKER_LONG, which also clears Indelete.
						if(SecuritySetting.verfiyGesture(getActivity(),REQUEST_DELETE_LOCKER_LONG)){
							doDeleteLockLong();
							PreferenceUtils.setInt("Indelete",0);
						}
					}
				});
				builder.show();
			}
		}
	};


	/**
	 * Debounce flag: after a handled tap, every further tap is ignored for 1000 ms, until the
	 * posted runnable clears it.
	 */
	boolean inClick =false;
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			// Runs before the debounce check, so any tap, even an ignored one, cancels a pending
			// long-press delete.
			resetLongDeleteTouch();
			if(inClick ||  !isAdded()){
				return;
			}
			inClick = true;
			postDelayed(new Runnable() {
				public void run() {
					inClick = false;
				}
			}, 1000);
			
			// Every started screen gets the same key id under PARAM_KEY_ID.
			Bundle args = new Bundle();
			args.putString("PARAM_KEY_ID", mKeyId);
			switch (v.getId()) {
			
			case R.id.f1_setting_quit:
				StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_quit_lock, null);
				deleteMemeber();
				break;
			case R.id.f1_setting_comment:
				StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_lock_name, null);
				PlatformUtils.startActivity(getActivity(), LockerSetCommentActivity.class, args);
				break;
			case R.id.f1_setting_notification:
				StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_notify, null);
				PlatformUtils.startActivity(getActivity(), LockerNotificationSettingActivity.class, args);
				break;
			case R.id.f1_setting_notification_sound:
				StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_audio, null);
				args.putString("PARAM_KEY_ID", mKeyId);
				PlatformUtils.startActivity(getActivity(), LockerNotificationSoundSettingActivity.class, args);
				break;
			case R.id.f1_setting_time:
				StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_sync_time, null);
				PlatformUtils.startActivity(getActivity(), SyncTimeActivity.class, args);
				break;
			case R.id.f1_setting_help:
				StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_help, null);
				PlatformUtils.startActivity(getActivity(), LockerHelpActivity.class, args);
				break;
			case R.id.f1_setting_lock_address:
				StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_lock_address, null);
				PlatformUtils.startActivity(getActivity(), LockerSetAddressActivity.class, args);
				break;
			case R.id.f1_setting_password_f1:
				PlatformUtils.startActivity(getActivity(), LockerSetPasswordActivity.class, args);
				break;
			case R.id.f1_setting_delete_all:
				StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_delete_pwd, null);
				PlatformUtils.startActivity(getActivity(), LockerDeleteAllActivity.class, args);
				break;
			case R.id.f1_setting_delete_locker:
				StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_delete_lock, null);
               // While Indelete is 1, during the long-press dialog flow, a tap on this row opens
               // nothing.
               if(PreferenceUtils.getInt("Indelete",0)==0)
                 PlatformUtils.startActivityForResult(getActivity(),DeleteLockerActivity.class,args,REQUEST_DELETE_LOCKER);
				break;
			case R.id.f1_setting_one_password:
				StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_pwd_one, null);
				PlatformUtils.startActivity(getActivity(), LockerSetOnePasswordActivity.class, args);
				break;
			case R.id.f1_setting_wifi:
				StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_wifi, null);
				PlatformUtils.startActivity(getActivity(), WifilLeadPageActivity.class, args);
				break;
			case R.id.f1_setting_upgrade_firmware:
				StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_lock_update, null);
				PlatformUtils.startActivity(getActivity(), UpdateFirmwareActivity.class, args);
				break;


			default:
				break;
			}
		}
	};


	@Override
	public String getFragmentTitle() {
		return "门锁设置";
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// With no arguments or an unknown key id, mKey stays null and init is skipped, so no row
		// is bound and the layout defaults stay.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.old_fragment_setting_f1, null);
			PlatformUtils.applyFonts(getActivity(), mRootView);
			Bundle bundle = getArguments();
			if (bundle != null) {
				mKeyId = bundle.getString("PARAM_KEY_ID");
			}
			if(mKeyId!=null) {
				mKey = KeyManager.getInstance().getKeyById(mKeyId);
			}
			if (mKey != null) {
				init();
			}
		}
		return mRootView;
	}

	//定义初始化
	private void init() {
		// Binds each row to the shared click listener and gray selector, then sets visibility by
		// type. initContent afterwards overrides some of these; for type 1 it hides the function
		// password row again. getDetail then refreshes mKey from the server.
		mType = mKey.getType();
		mLockerNoSetting = mRootView.findViewById(R.id.no_setting);
		mLockerNoSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetLongDeleteTouch();
				// Hidden trigger for type 1 keys: ten taps, each within 250 ms of the previous
				// one, reveal the function password row. Example: taps at 0, 200 and 400 ms count
				// 1, 2 and 3; a fourth tap at 700 ms is 300 ms late, so the count drops to 0 and
				// that tap is not counted.
				if (mKey.getType() == 1) {
					if (mDebugClickCount == 0) {
						mDebugPreClickTime = System.currentTimeMillis();
					} else {
						long time = System.currentTimeMillis();
						if (time - mDebugPreClickTime > 250) {
							mDebugClickCount = 0;
							return;
						} else {
							mDebugPreClickTime = time;
						}
					}
					mDebugClickCount++;
					if (mDebugClickCount >= 10) {
						mLockerSetFunctionPassword.setVisibility(View.VISIBLE);
						mDebugClickCount = 0;
					}
				}
			}
		});
		mLockerCommentSetting = mRootView.findViewById(R.id.f1_setting_comment);
		mLockerCommentSetting.setOnClickListener(mClickListener);
		setClickEffect(mLockerCommentSetting);
		mLockerComment = (TextView) mRootView.findViewById(R.id.f1_setting_comment_content);

		mLockerNotification = mRootView.findViewById(R.id.f1_setting_notification);
		mLockerNotification.setOnClickListener(mClickListener);
		setClickEffect(mLockerNotification);

		mLockerNotificationSound = mRootView.findViewById(R.id.f1_setting_notification_sound);
		mLockerNotificationSound.setOnClickListener(mClickListener);
		setClickEffect(mLockerNotificationSound);

		mLockerSetPassword = mRootView.findViewById(R.id.f1_setting_password_f1);
		mLockerSetPassword.setOnClickListener(mClickListener);
		// Hidden for every key type; no later code in this class shows it again.
		mLockerSetPassword.setVisibility(View.GONE);
		setClickEffect(mLockerSetPassword);

		mDividewifi=mRootView.findViewById(R.id.divide_wifi);
		mLockerWifiSetting = mRootView.findViewById(R.id.f1_setting_wifi);
		mLockerWifiSetting.setOnClickListener(mClickListener);
		setClickEffect(mLockerWifiSetting);

		mLockerSyncTime = mRootView.findViewById(R.id.f1_setting_time);
		mLockerSyncTime.setOnClickListener(mClickListener);
		setClickEffect(mLockerSyncTime);

		mLockerAddressSetting = mRootView.findViewById(R.id.f1_setting_lock_address);
		mLockerAddressSetting.setOnClickListener(mClickListener);
		setClickEffect(mLockerAddressSetting);

		mLockerAddress = (TextView) mRootView.findViewById(R.id.f1_setting_address_content);
		mLockerAddressIndicator = mRootView.findViewById(R.id.indicator_address);
		mLockerAddress.setText(mKey.getAddress());

		mLockerDeleteAll = mRootView.findViewById(R.id.f1_setting_delete_all);
		mLockerDeleteAll.setOnClickListener(mClickListener);
		setClickEffect(mLockerDeleteAll);

		mLockerSetFunctionPassword = mRootView.findViewById(R.id.f1_setting_function_password);
		mLockerSetFunctionPassword.setOnClickListener(mClickListener);
		setClickEffect(mLockerSetFunctionPassword);

		mLockerDeleteLocker = mRootView.findViewById(R.id.f1_setting_delete_locker);
		mLockerDeleteLocker.setOnClickListener(mClickListener);
		setClickEffect(mLockerDeleteLocker);

		mLockerQuit = mRootView.findViewById(R.id.f1_setting_quit);
		mLockerQuit.setOnClickListener(mClickListener);
		setClickEffect(mLockerQuit);

		mOnePawd=mRootView.findViewById(R.id.f1_setting_one_password);
		mOnePawd.setOnClickListener(mClickListener);
		mOnePawd.setVisibility(View.GONE);
		setClickEffect(mOnePawd);

		mLockerUpgradeFirmware = mRootView.findViewById(R.id.f1_setting_upgrade_firmware);
		mLockerUpgradeFirmware.setOnClickListener(mClickListener);
		setClickEffect(mLockerUpgradeFirmware);
		// Type 1 keys get the lock management rows and no quit row; any other type gets only the
		// quit row among these. Wifi, sound, the wifi divider and quit are set only here, so a
		// later change of mKey's type does not move them.
		if(mType==1 ) {
			mLockerUpgradeFirmware.setVisibility(View.VISIBLE);
			mLockerDeleteAll.setVisibility(View.VISIBLE);
			mLockerSetFunctionPassword.setVisibility(View.VISIBLE);
			mLockerDeleteLocker.setVisibility(View.VISIBLE);
			mLockerQuit.setVisibility(View.GONE);
			mLockerWifiSetting.setVisibility(View.VISIBLE);
			mDividewifi.setVisibility(View.VISIBLE);
			mLockerNotificationSound.setVisibility(View.VISIBLE);
		}else{
			mLockerUpgradeFirmware.setVisibility(View.GONE);
			mLockerDeleteAll.setVisibility(View.GONE);
			mLockerSetFunctionPassword.setVisibility(View.GONE);
			mLockerDeleteLocker.setVisibility(View.GONE);
			mLockerQuit.setVisibility(View.VISIBLE);
			mLockerWifiSetting.setVisibility(View.GONE);
			mDividewifi.setVisibility(View.GONE);
			mLockerNotificationSound.setVisibility(View.GONE);

		}
		//删除锁进行防抖

		mLockerDeleteLocker.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event to the view, so the normal click still fires on
				// release.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Pressing down arms the long-press delete: the flag is set and the
						// runnable posted for 10000 ms. Indelete is cleared so an earlier value
						// cannot block the tap path.
						PreferenceUtils.setInt("deletelong",1);
						PreferenceUtils.setInt("Indelete",0);
						postDelayed(deleteLockRun,10000L);
						break;
					// A second finger neither arms nor cancels the timer.
					case MotionEvent.ACTION_POINTER_DOWN:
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



		mLockerHelp = mRootView.findViewById(R.id.f1_setting_help);
		mLockerHelp.setOnClickListener(mClickListener);
		setClickEffect(mLockerHelp);
		
		// initContent first runs on the key from KeyManager, and getDetail runs it again when the
		// server copy arrives.
		initContent();
		getDetail();
	}

	/**
	 * 初始化内容
	 */
	private void initContent() {
		// Re-applies only the lock number and the type-dependent rows, and is called again by
		// getDetail and onResume after mKey changes. Type 1 makes the address row editable with
		// the set-address hint; other types disable it, hide the arrow and show the no-address
		// hint.
		if (mKey != null) {
			((TextView) mRootView.findViewById(R.id.f1_setting_lock_no)).setText(mKey.getLockerNo());
			if (mKey.getType() == 1) {
				mLockerUpgradeFirmware.setVisibility(View.VISIBLE);
				mLockerDeleteLocker.setVisibility(View.VISIBLE);
				mLockerSetFunctionPassword.setVisibility(View.GONE);
				mLockerDeleteAll.setVisibility(View.VISIBLE);
				mLockerAddressIndicator.setVisibility(View.VISIBLE);
				mLockerAddressSetting.setEnabled(true);
				mLockerAddress.setHint(R.string.locker_set_address_text);
			}else {
				mLockerDeleteLocker.setVisibility(View.GONE);
				mLockerSetFunctionPassword.setVisibility(View.GONE);
				mLockerDeleteAll.setVisibility(View.GONE);
				mLockerAddressIndicator.setVisibility(View.INVISIBLE);
				mLockerAddressSetting.setEnabled(false);
				mLockerAddress.setHint(R.string.locker_no_address);
			}
		}
	}
	
	private void getDetail() {
		LockerUtils.getKeyDetail(mKeyId, new LockerUtils.KeyCallback() {

			@Override
			public void onSucc(Key key) {
                try {
                    // The reply is used only if it still matches mKeyId, since onResume may have
                    // switched keys while the request was out. initContent is posted through
                    // postDelayed rather than run inside the callback. Exceptions are printed, and
                    // the progress dialog is still dismissed.
                    if (mKeyId.equals(key.getKeyId())) {
                        mKey = key;
                        postDelayed(new Runnable() {
                            public void run() {
                                initContent();
                            }
                        });
                    }
                } catch (Exception e){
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
	 * Disarms the long-press delete: clearing deletelong makes a runnable that still runs do
	 * nothing, and the pending one is removed.
	 */
	private void resetLongDeleteTouch() {
		PreferenceUtils.setInt("deletelong",0);
		removeDelayed(deleteLockRun);
	}
	
	private void setClickEffect(View view) {
		view.setBackgroundResource(R.drawable.list_item_bg_selector_gray);
	}

	/**
	 * Each SyncWaiter pairs a network or BLE callback with the worker thread blocked in
	 * deleteLockerWithResetSecret. init is called before the request, setSignal from the callback,
	 * and waitSignal with a timeout on the worker, where a result of 0 is taken as success.
	 */
	private SyncWaiter mWaitResetCmd = new SyncWaiter();
	private SyncWaiter mWaitSendResetCmd = new SyncWaiter();
	private SyncWaiter mWaitGetNewSecret = new SyncWaiter();
	private SyncWaiter mWaitUploadSecret = new SyncWaiter();

	private SyncWaiter mWaitUpdateSecretSucc = new SyncWaiter();
	/**
	 * Reset command from the server, kept between attempts so a retry skips the fetch; onResume
	 * clears it when the key changes.
	 */
	private byte[] mResetCmd;
	private byte[] mNewSecret;

	/**
	 * Tap route after verification: on a worker thread it runs the BLE reset and the server
	 * delete, then holds the progress dialog 5 s longer before dismissing it, whatever the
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
	 * Long-press route: it skips the reset command and BLE entirely and only asks the server to
	 * delete the lock.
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
	 * Asks the server for the reset command with op_type 0, and the Base64 command_val becomes
	 * mResetCmd. The waiter gets true only when the success code came back and decoding gave
	 * bytes; any other reply, a parse error or onFinished signals false.
	 */
	private void getResetSecretCmd() {
		String url = Urls.RESET_SECRET_COMMAND;
		RequestParams params = new RequestParams(url);
		params.addQueryStringParameter("lock_id", mKey.getLockerId());
		params.addQueryStringParameter("op_type", "0");
		NetworkHttps.postHttpRequest(params, new HttpCallback() {
			
			@Override
			public void onSuccess(String content) {
				Response response = new Response(content);
				if ("HH0000".equals(response.getReturnCode())) {
				    try{
					JSONObject datas = response.getDatas();
					JSONObject data = datas.getJSONObject("data");
					if (data != null) {
						String cmd = data.getString("command_val");
					    mResetCmd = ByteUtils.base64Decode(cmd);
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
			
			@Override
			public void onFinished(String ex) {
			    mWaitResetCmd.setSignal(false);
			}
		});
	}

	/**
	 * Sends mNewSecret, Base64-encoded without line wraps, as lock_key; when mNewSecret is null
	 * only lock_id is sent. mWaitUploadSecret gets true only for the success code.
	 */
	private void uploadPasswd() {
		String url = Urls.UDDATE_SECRET;
		RequestParams params = new RequestParams(url);
		params.addQueryStringParameter("lock_id", mKey.getLockerId());
		if (mNewSecret != null) {
			String newSecret = Base64.encodeToString(mNewSecret, Base64.NO_WRAP);
			params.addQueryStringParameter("lock_key", newSecret);
		}
		NetworkHttps.postHttpRequest(params, new HttpCallback() {
			@Override
			public void onSuccess(String content) {
				Response response = new Response(content);
				if ("HH0000".equals(response.getReturnCode())) {
					mWaitUploadSecret.setSignal(true);
				} else {
					mWaitUploadSecret.setSignal(false);
				}
			}
			@Override
			public void onFinished(String ex) {
				mWaitUploadSecret.setSignal(false);
			}

		});
	}

	/**
	 * Runs on the worker thread from doDeleteLock and blocks: it fetches the reset command if none
	 * is cached (waiting up to NetworkUtils.CONNECTION_TIMEOUT), connects over BLE, sends it, and
	 * waits up to 5000 ms for the lock's answer. Only when every step succeeds is deleteLock
	 * called; otherwise the last message placed in dialogContent is shown.
	 */
	private boolean deleteLockerWithResetSecret() {
		if (getActivity() != null) {
			mBleService = ((FirstLockerSettingActivity) getActivity()).getService();
		}
		boolean bSucc = true;
		String dialogContent = null;
		if (mBleService == null) {
			bSucc = false;
			dialogContent = "应用出现错误，请重启本应用。";
		} else {			
			if (mResetCmd == null) {
				mWaitResetCmd.init();
				getResetSecretCmd();
				int result = mWaitResetCmd.waitSignal(NetworkUtils.CONNECTION_TIMEOUT);
				if (result != 0) {
					bSucc = false;
					Logger.debug("获取重置密钥指令失败！");
					 dialogContent = getString(R.string.error_connection_failed);
				} else {
				    Logger.debug("获取重置密钥指令成功！");
				}
			}
			if (bSucc) {
				// A connect result of 0 goes on to send. A result of 1 reports the
				// connecting-to-lock message, and any other value the bluetooth failure message;
				// both end the attempt.
				int ret = BleInterface.connect(mKey.getLockerType(), mBleService, mKey);
				// Set before the send, so a missing or refused answer reports this text.
				dialogContent = getString(R.string.uploading_locker_info);
				if (ret == 0) {
					mWaitSendResetCmd.init();
					BleInterface.send(mBleService, mResetCmd, new BleCallback() {
						
						@Override
						public void onDataReceived(String macAddress, byte[] data) {
							// Acks that fail to parse or carry another command type are ignored,
							// so only a type 8200 ack releases the waiter: true for status 0,
							// false otherwise.
							BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
							if (ack == null) {
								return;
							}
							if (ack.getCmdType() == 8200) {
								mWaitSendResetCmd.setSignal(ack.getStatus() == 0);
							}
							
						}
					});
					int result = mWaitSendResetCmd.waitSignal(5000);
					// 1: the lock did not answer, 2: the lock refused the reset
					if (result == 1) {
						bSucc = false;
					    Logger.debug("重置密钥：门锁无响应！");
					
					} else if (result == 2){
						bSucc = false;
						Logger.debug("重置密钥失败！");
					} else {
						Logger.debug("重置密钥成功！");
					}
				} else if (ret == 1) {
					bSucc = false;
					dialogContent = getString(R.string.dailog_connecting_locker);
				} else {
					bSucc = false;
					dialogContent = getString(R.string.error_bluetooth_connection_failed);
				}
			}			
		}
		if (!bSucc) {
			// doHandleFailed posts the dialog with no delay so it is shown from the fragment's
			// handler rather than this worker thread.
			doHandleFailed(dialogContent);
			dismissProgressDialog();
		} else {
			deleteLock();
		}
		return bSucc;
	}
	private void doHandleFailed(final String content) {
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				showDialog(content);
			}
		}, 0);
		
	}

	/**
	 * Asks the server to delete the lock, sending mKeyId as lock_id, and first sets
	 * LockerListActivity.KEY_UPDATE to 1. On the success code, compared ignoring case, it clears
	 * the current lock, removes the key and clears the frequently-used locker if it was this one.
	 * It then closes MainActivity and the settings activity, reopening MainActivity first when not
	 * in normal mode. Other codes show the server's error message.
	 */
	public void deleteLock() {
		PreferenceUtils.setInt("LockerListActivity.KEY_UPDATE", 1);
		String url = Urls.DELETE_LOCK;
		RequestParams params = new RequestParams(url);
		params.addQueryStringParameter("lock_id", mKeyId);
		params.addQueryStringParameter("op_type", "0");
		NetworkHttps.postHttpRequest(params, new HttpCallback() {
			@Override
			public void onSuccess(String content) {
				dismissProgressDialog();
				Response response = new Response(content);
				if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {

					try {
						LockManager.clearCurrentLock(LockManager.getCurrentLock());
						KeyManager.getInstance().deleteKey(mKeyId);
						KeyManager.getInstance().notifyChanged();
						if(PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER","").equals(mKey.getLockerId())) {
							PreferenceUtils.setString("PARAM_FREQUENTLY_USED_LOCKER", "");
						}
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					try {
						FirstLockerSettingActivity firstLockerSettingActivity = (FirstLockerSettingActivity) getActivity();
						if (firstLockerSettingActivity != null && !firstLockerSettingActivity.isNormalMode()) {
							PlatformUtils.startActivity(firstLockerSettingActivity, MainActivity.class);
						}
						if(PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER","").equals(mKey.getLockerId())) {
							PreferenceUtils.setString("PARAM_FREQUENTLY_USED_LOCKER", "");
						}
						KeyManager.getInstance().deleteKey(mKeyId);
						PlatformUtils.finishActivity(MainActivity.class);
						if (firstLockerSettingActivity != null) {
							firstLockerSettingActivity.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					showDialog(response.getErrorMsg());
				}
			}

			@Override
			public void onFinished(String ex) {
				dismissProgressDialog();
				showDialog("请检查网络是否畅通");
			}
		});
	}

	/**
	 * Handles the LOCK_EXIT reply. On success the follow-up work (statistics, clearing the
	 * frequently-used locker, deleting the key, closing screens) waits until the user dismisses
	 * the success dialog.
	 */
	private HttpCallback mDelateMemeberCallback = new HttpCallback() {
		@Override
		public void onSuccess(String content) {
			dismissProgressDialog();
			Response response = new Response(content);
			if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
				showDialog("退出成功").setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						StatisticUtil.onEvent(StatisticsUtils.click_device_quit_lock, null);
						try {
							if (getActivity() != null) {
								if(PreferenceUtils.getString
										("PARAM_FREQUENTLY_USED_LOCKER","")
										.equals(mKey.getLockerId())) {
									PreferenceUtils.setString("PARAM_FREQUENTLY_USED_LOCKER", "");
								}
								FirstLockerSettingActivity firstLockerSettingActivity = (FirstLockerSettingActivity) getActivity();
								if (!firstLockerSettingActivity.isNormalMode()) {
									PlatformUtils.startActivity(getActivity(), MainActivity.class);
								}
									KeyManager.getInstance().deleteKey(mKeyId);
							}
							PlatformUtils.finishActivity(MainActivity.class);
							getActivity().finish();
						} catch (Exception e){
							e.printStackTrace();
						}
					}
				});
			} else {
				dismissProgressDialog();
				showDialog(response.getErrorMsg());
			}
		}

		@Override
		public void onFinished(String ex) {
			dismissProgressDialog();
			showDialog("删除失败，请检查网络是否畅通");
		}

	};

	/**
	 * Returns early when detached, since the dialog and getString need the activity. Confirming
	 * sets the KEY_UPDATE flag, shows progress and posts the exit request with the lock id, and
	 * the reply goes to mDelateMemeberCallback.
	 */
	public void deleteMemeber() {
		if (!isAdded()){
			return;
		}
		DialogUtils builder = new DialogUtils(getActivity());
		builder.content(R.string.dialog_sure_to_quit_lock);
		builder.hint(getString(R.string.delete_tip));
		builder.positiveText(R.string.delete_key_confirm);
		builder.negativeText(R.string.dailog_cancle);
		builder.onPositive(new DialogUtils.ButtonCallback() {
			@Override
			public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
				PreferenceUtils.setInt("LockerListActivity.KEY_UPDATE", 1);
				showProgressDialogIntederminate(false);
				
				String url = Urls.LOCK_EXIT;
				RequestParams params = new RequestParams(url);
				params.addQueryStringParameter("lock_id", mKey.getLockerId());
				NetworkHttps.postHttpRequest(params, mDelateMemeberCallback);
				return true;
			}
		});
		try {
			builder.show();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 260 with a true GestureActivity.REQUEST_VERIFY_STATE extra starts the
		// delete for the matching request code. Any exception here returns before the RESULT_OK
		// branch.
		if(resultCode == 260 && data != null){
			try {
				boolean state = data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE",false);
				if(state){
					switch (requestCode) {



						case REQUEST_DELETE_LOCKER_LONG:
							doDeleteLockLong();
							PreferenceUtils.setInt("Indelete",0);
							break;
						case REQUEST_DELETE_LOCKER:
							doDeleteLock();
							break;

					}
				}
			}catch (Exception e){
				e.printStackTrace();
				return;
			}
		}
		// For REQUEST_DELETE_LOCKER no server call is made here; only the local key and the
		// frequently-used locker are cleared and the screens closed.
		if(resultCode==Activity.RESULT_OK) {
			// RESULT_OK is -1, so a result handled by the 260 branch above never reaches this
			// switch.
			switch (requestCode) {
				case REQUEST_DELETE_LOCKER:
					try {
						FirstLockerSettingActivity firstLockerSettingActivity = (FirstLockerSettingActivity) getActivity();
						if (firstLockerSettingActivity != null && !firstLockerSettingActivity.isNormalMode()) {
							PlatformUtils.startActivity(firstLockerSettingActivity, MainActivity.class);
						}
						if(PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER","").equals(mKey.getLockerId())) {
							PreferenceUtils.setString("PARAM_FREQUENTLY_USED_LOCKER", "");
						}
						KeyManager.getInstance().deleteKey(mKeyId);
						PlatformUtils.finishActivity(MainActivity.class);
						if (firstLockerSettingActivity != null) {
							firstLockerSettingActivity.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Outside normal mode, the shown key follows the frequently-used locker preference. If it
		// names another key, mKey switches to it, the cached reset command is dropped so the other
		// lock's command is not reused, and the rows are re-applied.
		if (getActivity() != null) {
			FirstLockerSettingActivity firstLockerSettingActivity = (FirstLockerSettingActivity) getActivity();
			if (firstLockerSettingActivity != null && !firstLockerSettingActivity.isNormalMode()) {
				String currentLockerId = PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER", "");
				if(!TextUtils.isEmpty(currentLockerId) && !currentLockerId.equals(mKeyId)){
					mKeyId = currentLockerId;
					mKey = KeyManager.getInstance().getKeyById(mKeyId);
					mResetCmd = null;
					initContent();
				}
			}
		}
		// Comment and address text are refreshed on every resume, not only at creation.
		if (mKey != null) {
			mLockerComment.setText(mKey.getLockerComment());
			if (mLockerAddress != null) {
				mLockerAddress.setText(mKey.getAddress());
			}
		}
	}
}
