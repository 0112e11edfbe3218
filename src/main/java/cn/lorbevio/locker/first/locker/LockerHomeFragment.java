/*
 * Shows the home screen for one lock. It resolves a Key from the fragment arguments, or from the
 * frequently used lock preference when the activity is not in normal mode. It then fetches the
 * lock's status from the server and maps the returned codes to battery, Wi-Fi, door and lock icons
 * and texts. It also loads the two newest unlock records and notifications, and starts a BLE
 * unlock from the unlock button. Control enters through onCreateView: init runs at once if
 * KeyManager already holds the key, otherwise only after getKeyListByPage fetches the key list.
 * Pull-to-refresh repeats the status request and initContent. mKey and mKeyId are read by almost
 * every method, and mStartDay and mEndDay are shared by both history loads.
 */
package cn.lorbevio.locker.first.locker;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.first.MainActivity;
import cn.lorbevio.locker.first.history.NotificationHistoryActivity;
import cn.lorbevio.locker.first.history.NotificationHistoryItem;
import cn.lorbevio.locker.first.history.UnlockHistoryActivity;
import cn.lorbevio.locker.first.history.UnlockHistoryItem;
import cn.lorbevio.locker.first.locker.LockerUtils.UnlockCallback;
import cn.lorbevio.locker.first.locker.setting.WifilLeadPageActivity;
import cn.lorbevio.locker.first.member.ListNotificationHistoryAdapter;
import cn.lorbevio.locker.first.member.ListUncokHistoryAdapter;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.network.NetworkUtils;
import cn.lorbevio.locker.network.NetworkUtils.NetworkCallback;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.setting.AppSettingConstant;
import cn.lorbevio.locker.utils.DataUtils;
import cn.lorbevio.locker.utils.LogUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.http.RequestParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * A Key must be resolved into mKey before init, httpCallBack, initContent or either history loader
 * runs, because they all dereference it without a null check.
 */
public class LockerHomeFragment extends BaseFragment {
	private View mRootView = null;
	private static final int DOOR_STATUS_ALL_CLOSED = 0;
	private static final int DOOR_STATUS_ANTI_LOCKER_OFF = 1;
	private static final int DOOR_STATUS_MAIN_LOCKER_OFF = 2;
	private static final int DOOR_STATUS_LOCKER_OFF = 3;
	private static final int DOOR_STATUS_DOOR_OPEN = 4;

	private static final int WIFI_CONNECTED = 0;
	private static final int WIFI_SLEEP = 1;
	private static final int WIFI_DISCONNECTED = 2;
	private static final int WIFI_NOT_SET = 3;
private TextView mSecurityLocked;
	private TextView mLockerStatus;
	/**
	 * Stays null until KeyManager returns a key for mKeyId, either at creation, after the key list
	 * fetch, or when onResume switches to the frequently used lock.
	 */
	private Key mKey;
	/**
	 * Comes from the "PARAM_KEY_ID" argument, or in non-normal mode from the
	 * "PARAM_FREQUENTLY_USED_LOCKER" preference; the Wi-Fi setup screen also receives it.
	 */
	private String mKeyId;
	private ImageView mLockerStatusHintIcon;
	private TextView mBatteryPower;
	private TextView mWifiStatus;
	private View mEmptyUnlockHistory, mEmptyNotification;
	private ListView mListUnlockHistory, mListNotification;
	private View mUnlock, mMoreUnlockHistory, mMoreNotification,
			mFirstNotificationArea, mSecondNotificationArea,
			mAddWifi,mMainLockerStatusArea,mSecurityLockerStatusArea;
private PullToRefreshScrollView mFirstLockerHomeRefresh;
private TextView mDoorStatus;
private TextView mDoorText;
	
	/**
	 * Result handler for the MY_KEY_INFO request sent by httpCallBack, both at init and on every
	 * pull-to-refresh.
	 */
	private NetworkCallback mSubmitCallback = new NetworkCallback() {

		@Override
		public void onSucc(String result) {

			dismissProgressDialog();
			Response mRs = new Response(result);
			final String rtlCode = mRs.getReturnCode();
			// Only return code HH0000 is parsed; any other code leaves the battery, Wi-Fi and door
			// views as they were last drawn.
			if ("HH0000".equalsIgnoreCase(rtlCode)) {
				final JSONObject receiptDatas = mRs.getDatas();
				JSONObject data = receiptDatas.getJSONObject("data");
				// fastjson's getIntValue yields 0 for a missing "power", which initBattery shows
				// as the empty battery icon with "0%".
				mPower = data.getIntValue("power");
				initBattery(mPower);
				mComuStatus = data.getString("comu_status");
				initWifiStatus(mComuStatus);
				mLockStatus = data.getString("lock_status");
				mAntiLockStatus = data.getString("anti_lock_status");
				mDoorSstatus = data.getString("door_status");
				mDiasStatus = data.getString("lock_bias_status");
				// The status strings are stored in fields first and then passed on, so a null
				// comu_status takes the "not set" branch of initDoorInfo.
				initDoorInfo(mComuStatus, mDoorSstatus, mAntiLockStatus, mLockStatus, mDiasStatus);
				mAuthType = data.getString("auth_type");
				mInstallType = data.getString("install_type");
			}
			// Ends the pull-to-refresh animation whatever the return code was; the failure path
			// below does the same.
			mFirstLockerHomeRefresh.onRefreshComplete();
		}

		@Override
		public void onfailed(String msg) {

			dismissProgressDialog();
			mFirstLockerHomeRefresh.onRefreshComplete();
			// The error dialog is deferred through postDelayed with zero delay, so it is shown
			// after this callback has returned rather than inside it.
			postDelayed(new Runnable() {

				@Override
				public void run() {

					showDialog(getString(R.string.key_detail_name_error_network_exception));
				}
			}, 0);

		}
	};
	private String mComuStatus;
	private ImageView mWifiStatusIcon;
	private ImageView mBatteryPowerIcon;
	private String mLockStatus;
	private String mAntiLockStatus;
	private String mDoorSstatus;
	private String mDiasStatus;
	private int mPower;
	private String mAuthType;
	private String mInstallType;

	/**
	 * Prefers the lock comment over the lock name and returns null while no key is resolved. Only
	 * the comment branch also pushes the title to the activity.
	 */
	@Override
	public String getFragmentTitle() {
		String ans = null;
		if (mKey != null) {
			final String name = mKey.getLockerComment();
			if (TextUtils.isEmpty(name)) {
				ans = mKey.getLockerName();
			} else {

				getActivity().setTitle(name);
				ans = name;

			}
		}
		return ans;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		// The root view is inflated and wired only once per fragment instance, so later
		// onCreateView calls return the same view without running init again.
		if (null == mRootView) {
			mRootView = inflater.inflate(R.layout.fragment_first_locker_home,
					null);

			// recover last locker index
			final Bundle args = getArguments();
			if (null != args) {
				mKeyId = args.getString("PARAM_KEY_ID");
			}

			// find the locker
			if (mKeyId != null) {
				mKey = KeyManager.getInstance().getKeyById(mKeyId);
			}
			// When the key is not yet in KeyManager, init is skipped here; updateKeyList then
			// fetches the list, and getKeyListByPage calls init once the key appears.
			if (mKey != null) {
				init();
			}
			updateKeyList();
			
		}
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Assumes the host activity is MainActivity; the unlock path and postHandleUnlockSucc make
		// the same cast.
		final MainActivity activity = (MainActivity) getActivity();
		// In non-normal mode the lock shown follows the frequently used lock preference instead of
		// the fragment argument.
		if (!activity.isNormalMode()) {

			final String frequentlyUsedKeyId = PreferenceUtils.getString(
					 "PARAM_FREQUENTLY_USED_LOCKER", "");

			// With no preference saved, the lock list screen is opened and this activity finishes.
			// The check below then fails on the empty string, so no switch is attempted.
			if (frequentlyUsedKeyId == null || frequentlyUsedKeyId.isEmpty()) {
				PlatformUtils.startActivity(GoPlusApplication.getApplication(),
						LockerListActivity.class);
				getActivity().finish();
			}

			// A switch happens only when the preference names a different key. It refreshes the
			// title and history through initContent, but it does not re-run init or request the
			// lock status again.
			if (!TextUtils.isEmpty(frequentlyUsedKeyId)
					&& !frequentlyUsedKeyId.equals(mKeyId)) {

				// switch frequently used locker
				mKeyId = frequentlyUsedKeyId;
				mKey = KeyManager.getInstance().getKeyById(mKeyId);
				if (mKey != null) {
					initContent();
				}
				updateKeyList();
			}
		}

		// Reinitialises BleCmd on every resume, using the lock number converted through
		// DataUtils.ipToInt.
		if (mKey != null) {

			BleCmd.defaultInit(DataUtils.ipToInt(mKey.getLockerNo()));
		}
	}

	/**
	 * Binds the status views, wires the unlock button and pull-to-refresh, and then sends the
	 * first status request and history loads. It needs mKey to be set and is reached from
	 * onCreateView or from the key list callback.
	 */
	private void init() {
		
		mAddWifi = mRootView.findViewById(R.id.wifi_status_bt);
		mLockerStatusHintIcon = (ImageView) mRootView
				.findViewById(R.id.locker_status_hint_icon);
		mDoorStatus = (TextView) mRootView.findViewById(R.id.door_status);

		mMainLockerStatusArea = (View) mRootView
				.findViewById(R.id.locker_status_area);
		mSecurityLockerStatusArea = (View) mRootView
				.findViewById(R.id.anti_locker_status_area);
		mDoorText = (TextView) mRootView.findViewById(R.id.door_text);
		mLockerStatus = (TextView) mRootView
				.findViewById(R.id.locker_status);
		mSecurityLocked = (TextView) mRootView
				.findViewById(R.id.security_locked);
		mBatteryPower = (TextView) mRootView
				.findViewById(R.id.battery_power);
		mBatteryPowerIcon =  (ImageView) mRootView
				.findViewById(R.id.battery_power_icon);
		mWifiStatus = (TextView) mRootView.findViewById(R.id.wifi_status);
		mWifiStatusIcon = (ImageView) mRootView.findViewById(R.id.wifi_status_icon);

		mUnlock = mRootView.findViewById(R.id.unlock);
		mUnlock.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Disables the button for 1000 ms so that rapid taps cannot start overlapping
				// unlock attempts.
				mUnlock.setClickable(false);
				postDelayed(new Runnable() {

					@Override
					public void run() {
						
						mUnlock.setClickable(true);
					}
				}, 1000);
				
				// This progress dialog is dismissed in mUnlockCallback when the unlock reports a
				// status.
				showProgressDialogIntederminate(false);
				LockerUtils.unlock(mKey, ((MainActivity) getActivity())
						.getBleService(), mUnlockCallback);
			}
		});
		

		
		mFirstLockerHomeRefresh = (PullToRefreshScrollView) mRootView
				.findViewById(R.id.first_locker_home_refresh);
		// setFillViewport lets short content stretch to the scroll view's height, so pulling to
		// refresh works even with nearly empty lists.
		mFirstLockerHomeRefresh.getRefreshableView().setFillViewport(true);
		
		// add refresh animation
		final ILoadingLayout loadingLayout = mFirstLockerHomeRefresh
				.getLoadingLayoutProxy();
		loadingLayout.setTextTypeface(PlatformUtils.getFont(getActivity()));
		loadingLayout.setLoadingDrawable(getResources().getDrawable(
				R.drawable.goplus_progress_small));

		mFirstLockerHomeRefresh
				.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {

						
						// The refresh state is cleared by mSubmitCallback, not here, so the
						// spinner stays visible until the status request answers.
						httpCallBack();
						
						initContent();
					}
				});
		
		httpCallBack();
		
		initContent();
	}

	/**
	 * Requests MY_KEY_INFO for mKey's lock id; the answer is handled by mSubmitCallback, which
	 * updates the status views and ends any running refresh.
	 */
	public void httpCallBack() {

		final String requestPath = Urls.MY_KEY_INFO;
		final RequestParams params = new RequestParams();
		params.addQueryStringParameter("lock_id", mKey.getLockerId());
		NetworkUtils.requestUrl(requestPath, params, mSubmitCallback);

	}

/**
 * Sets the title in the same order as getFragmentTitle, comment first and then name, and reloads
 * both history previews.
 */
private void initContent() {
	
	final String name = mKey.getLockerComment();
	if (TextUtils.isEmpty(name)) {
		getActivity().setTitle(mKey.getLockerName());
	} else {

		getActivity().setTitle(name);
	}
	
	initUnlockHistory();
	initLockerNotification();
	
	
}

	private void initWifiStatus(String comuStatus) {
		
	}

	/**
	 * Picks a battery icon from the percentage. For example, 5 gives the empty icon, 24 the 10
	 * icon, 25 the 40 icon, 74 the 60 icon, 89 the 80 icon and 90 or more the full icon. The text
	 * shows the raw value followed by "%".
	 */
	private void initBattery(int power) {

		int iconRes;
		if (power <= 5) {
			iconRes = R.drawable.battery_power_empty;
		} else if (power < 25) {
			iconRes = R.drawable.battery_power_10;
		} else if (power < 45) {
			iconRes = R.drawable.battery_power_40;
		} else if (power < 75) {
			iconRes = R.drawable.battery_power_60;
		} else if (power < 90) {
			iconRes = R.drawable.battery_power_80;
		} else {
			iconRes = R.drawable.battery_power_100;
		}

		mBatteryPower.setText(power + "%");
		mBatteryPowerIcon.setImageResource(iconRes);
	}

	/**
	 * Starts from all-closed defaults and branches on comuStatus: null, "00" or "01". Any other
	 * value skips every branch, so the defaults are shown and the Wi-Fi views are left untouched.
	 * Inside "00" and "01" the door code sets a base state, and then each combination test that
	 * fully matches overwrites the result, so the last matching test wins.
	 */
	private void initDoorInfo(String comuStatus, String doorSstatus, String antiLockStatus, String lockStatus, String diasStatus) {

		int iconRes = R.drawable.door_info_all_closed;
		int doorRes = R.string.door_closed;
		int rockerRes = R.string.main_locker_locked;
		int lockRes = R.string.anti_locker_locked;
		// Without a communication status, the door and both locks read as unknown. Keys of type 1
		// get the add-Wi-Fi button and have their status text hidden; other keys show the
		// disconnected text and icon.
		if (comuStatus == null) {

			int wifiRes = R.string.wifi_not_set;
			mWifiStatus.setVisibility(View.GONE);
			int wificonres = R.drawable.wifi_not_disconnect;
			
			if (mKey.getType()==1) {
				mAddWifi.setVisibility(View.VISIBLE);
			}
			
			if (mKey.getType() !=1) {
				wificonres = R.drawable.wifi_disconnect;
				wifiRes = R.string.wifi_status_disconnected;
				mWifiStatus.setVisibility(View.VISIBLE);
			}
			mWifiStatus.setText(wifiRes);
			mWifiStatusIcon.setImageResource(wificonres);
			// The listener is attached for every key type, but this branch only makes the button
			// visible for type 1 keys. Two bundle entries carry mKeyId and mKey.getKeyId()
			// respectively.
			mAddWifi.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					Bundle bundle = new Bundle();
					bundle.putString("PARAM_KEY_ID", mKeyId);
					bundle.putString("SetLockerPWActivity.PARAM_KEY_ID", mKey.getKeyId());
					PlatformUtils.startActivity(
							GoPlusApplication.getApplication(),
							WifilLeadPageActivity.class,bundle);
				}
			});
			
			iconRes = R.drawable.no_locker_ic;
			doorRes = R.string.unknown;
			lockRes = R.string.unknown;
			rockerRes = R.string.unknown;
			
		} else if ("00".equals(comuStatus)) {
			int wifiRes = R.string.wifi_status_connected;
			mAddWifi.setVisibility(View.GONE);
			mWifiStatus.setVisibility(View.VISIBLE);
			int wificonres = R.drawable.wifi_normal;
					mWifiStatus.setText(wifiRes);
					mWifiStatusIcon.setImageResource(wificonres);
			
			
			// Without a door code, the door reads unknown while both lock texts keep their
			// "locked" defaults.
			if (doorSstatus == null) {
				iconRes = R.drawable.door_info_all_closed;
				doorRes = R.string.unknown;
			} else {
				// Door "0" hides both lock status areas and door "1" shows them. These areas are
				// changed only here, so with a null or other door code they keep whatever
				// visibility they had before.
				if ("0".equals(doorSstatus)) {
					iconRes = R.drawable.door_info_door_open;
					doorRes = R.string.door_opened;
					mMainLockerStatusArea.setVisibility(View.GONE);
					mSecurityLockerStatusArea.setVisibility(View.GONE);
				} else if ("1".equals(doorSstatus)) {
					iconRes = R.drawable.img_door_one;
					doorRes = R.string.door_no_ok;
					rockerRes = R.string.main_locker_unlocked;
					lockRes = R.string.anti_locker_unlocked;
					mMainLockerStatusArea.setVisibility(View.VISIBLE);
					mSecurityLockerStatusArea.setVisibility(View.VISIBLE);
					

				}
			}
			// Every following test requires door "1". Example: door "1", lock "0", anti "0", bias
			// "1" first matches this test, which sets img_door_one and door_no_ok. The last test
			// of the branch then overrides it to door_closed with the locker_is_off icon.
			if ("1".equals(doorSstatus) && "0".equals(lockStatus)
					&& "0".equals(antiLockStatus)) {
				iconRes = R.drawable.img_door_one;
				doorRes = R.string.door_no_ok;
				rockerRes = R.string.main_locker_unlocked;
				lockRes = R.string.anti_locker_unlocked;
			}
			if ("0".equals(lockStatus) && "1".equals(antiLockStatus)
					&& "1".equals(doorSstatus) && "0".equals(lockStatus)) {
				doorRes = R.string.door_no_ok;
				lockRes = R.string.anti_locker_locked;
				rockerRes = R.string.main_locker_unlocked;
				iconRes = R.drawable.anti_lock_status_one;
			}

			// With both locks at "1", the bias code decides between the not-ok door with the
			// lockstatusone_antione icon for bias "0" and the all-closed state for bias "1".
			if ("1".equals(lockStatus) && "1".equals(antiLockStatus)
					&& "1".equals(doorSstatus) && "0".equals(diasStatus)) {
				doorRes = R.string.door_no_ok;
				lockRes = R.string.anti_locker_locked;
				rockerRes = R.string.main_locker_locked;
				iconRes = R.drawable.lockstatusone_antione;
			}

			if ("1".equals(doorSstatus) && "1".equals(lockStatus)
					&& "1".equals(antiLockStatus) && "1".equals(diasStatus)) {
				doorRes = R.string.door_closed;
				rockerRes = R.string.main_locker_locked;
				lockRes = R.string.anti_locker_locked;
				iconRes = R.drawable.door_info_all_closed;
			}

			if ("1".equals(doorSstatus) && "1".equals(lockStatus)
					&& "0".equals(antiLockStatus) && "1".equals(diasStatus)) {
				doorRes = R.string.door_closed;
				rockerRes = R.string.main_locker_locked;
				lockRes = R.string.anti_locker_unlocked;
				iconRes = R.drawable.door_info_anti_unlock_off;
			}

			if ("1".equals(doorSstatus) && "0".equals(lockStatus)
					&& "1".equals(antiLockStatus) && "1".equals(diasStatus)) {
				doorRes = R.string.door_closed;
				rockerRes = R.string.main_locker_unlocked;
				lockRes = R.string.anti_locker_locked;
				iconRes = R.drawable.door_info_main_locker_off;
			}

			// Main lock "1" and anti lock "0" give the not-ok door for bias "0", whereas the
			// earlier test for bias "1" reports the door as closed.
			if ("1".equals(doorSstatus) && "1".equals(lockStatus)
					&& "0".equals(antiLockStatus) && "0".equals(diasStatus)) {
				doorRes = R.string.door_no_ok;
				lockRes = R.string.anti_locker_unlocked;
				rockerRes = R.string.main_locker_locked;
				iconRes = R.drawable.lock_status_one;
			}
			if ("1".equals(diasStatus) && "1".equals(doorSstatus)
					&& "0".equals(lockStatus) && "0".equals(antiLockStatus)) {
				doorRes = R.string.door_closed;
				lockRes = R.string.anti_locker_unlocked;
				rockerRes = R.string.main_locker_unlocked;
				iconRes = R.drawable.door_info_locker_is_off;
			}
		} else if ("01".equals(comuStatus)) {
			int wifiRes = R.string.wifi_status_disconnected;
			mAddWifi.setVisibility(View.GONE);
			mWifiStatus.setVisibility(View.VISIBLE);
					int wificonres = R.drawable.wifi_disconnect;
					mWifiStatus.setText(wifiRes);
					mWifiStatusIcon.setImageResource(wificonres);
			
			if (doorSstatus == null) {
				iconRes = R.drawable.door_info_all_closed;
				doorRes = R.string.unknown;
			} else {
				if ("0".equals(doorSstatus)) {
					iconRes = R.drawable.door_info_door_open;
					doorRes = R.string.door_opened;
					mMainLockerStatusArea.setVisibility(View.GONE);
					mSecurityLockerStatusArea.setVisibility(View.GONE);
				} else if ("1".equals(doorSstatus)) {
					iconRes = R.drawable.img_door_one;
					doorRes = R.string.door_no_ok;
					rockerRes = R.string.main_locker_unlocked;
					lockRes = R.string.anti_locker_unlocked;
					mMainLockerStatusArea.setVisibility(View.VISIBLE);
					mSecurityLockerStatusArea.setVisibility(View.VISIBLE);
					

				}
			}
			if ("1".equals(doorSstatus) && "0".equals(lockStatus)
					&& "0".equals(antiLockStatus)) {
				iconRes = R.drawable.img_door_one;
				doorRes = R.string.door_no_ok;
				rockerRes = R.string.main_locker_unlocked;
				lockRes = R.string.anti_locker_unlocked;
			}
			if ("0".equals(lockStatus) && "1".equals(antiLockStatus)
					&& "1".equals(doorSstatus) && "0".equals(lockStatus)) {
				doorRes = R.string.door_no_ok;
				lockRes = R.string.anti_locker_locked;
				rockerRes = R.string.main_locker_unlocked;
				iconRes = R.drawable.anti_lock_status_one;
			}

			if ("1".equals(lockStatus) && "1".equals(antiLockStatus)
					&& "1".equals(doorSstatus) && "0".equals(diasStatus)) {
				doorRes = R.string.door_no_ok;
				lockRes = R.string.anti_locker_locked;
				rockerRes = R.string.main_locker_locked;
				iconRes = R.drawable.lockstatusone_antione;
			}

			if ("1".equals(doorSstatus) && "1".equals(lockStatus)
					&& "1".equals(antiLockStatus) && "1".equals(diasStatus)) {
				doorRes = R.string.door_closed;
				rockerRes = R.string.main_locker_locked;
				lockRes = R.string.anti_locker_locked;
				iconRes = R.drawable.door_info_all_closed;
			}

			if ("1".equals(doorSstatus) && "1".equals(lockStatus)
					&& "0".equals(antiLockStatus) && "1".equals(diasStatus)) {
				doorRes = R.string.door_closed;
				rockerRes = R.string.main_locker_locked;
				lockRes = R.string.anti_locker_unlocked;
				iconRes = R.drawable.door_info_anti_unlock_off;
			}

			if ("1".equals(doorSstatus) && "0".equals(lockStatus)
					&& "1".equals(antiLockStatus) && "1".equals(diasStatus)) {
				doorRes = R.string.door_closed;
				rockerRes = R.string.main_locker_unlocked;
				lockRes = R.string.anti_locker_locked;
				iconRes = R.drawable.door_info_main_locker_off;
			}

			if ("1".equals(doorSstatus) && "1".equals(lockStatus)
					&& "0".equals(antiLockStatus) && "0".equals(diasStatus)) {
				doorRes = R.string.door_no_ok;
				lockRes = R.string.anti_locker_unlocked;
				rockerRes = R.string.main_locker_locked;
				iconRes = R.drawable.lock_status_one;
			}
			if ("1".equals(diasStatus) && "1".equals(doorSstatus)
					&& "0".equals(lockStatus) && "0".equals(antiLockStatus)) {
				doorRes = R.string.door_closed;
				lockRes = R.string.anti_locker_unlocked;
				rockerRes = R.string.main_locker_unlocked;
				iconRes = R.drawable.door_info_locker_is_off;
			}
		}

		
		// Applies whichever resources survived the branches; for an unrecognised comuStatus these
		// are the all-closed defaults.
		mLockerStatusHintIcon.setImageResource(iconRes);
		mDoorStatus.setText(doorRes);
		mLockerStatus.setText(rockerRes);
		mSecurityLocked.setText(lockRes);
	
		
	}
	 
	/**
	 * Receives unlock progress from LockerUtils.unlock and handles it in a posted runnable. Status
	 * 0 starts the post-unlock work, statuses 2 and 3 also show the unlock hint dialog, and
	 * statusInfo is shown in a dialog for every status.
	 */
	private UnlockCallback mUnlockCallback = new UnlockCallback() {

		@Override
		public void unlockStatusChanged(final int status,
				final String statusInfo) {

			LogUtils.d("unlockStatusChanged:" + status + ", " + statusInfo);

			postDelayed(new Runnable() {

				@Override
				public void run() {

					dismissProgressDialog();

					switch (status) {
					case 0:

						// When ENABLE_REDO_TEST is off, a progress dialog is shown again and kept
						// up until postHandleUnlockSucc dismisses it on its worker thread.
						if (!AppSettingConstant.ENABLE_REDO_TEST) {

							showProgressDialogIntederminate(false);

							new Thread(new Runnable() {

								@Override
								public void run() {

									postHandleUnlockSucc();

								}
							}).start();
						}
						break;
					case 2:
					case 3:
						showUnlockHint();
						break;
					default:
						break;
					}
					showDialog(statusInfo);
				}
			}, 0);

		}
	};



	/**
	 * Runs on a worker thread after a successful unlock. It uploads the battery power, deletes the
	 * password and syncs the unlock history in that order, then clears the BLE connect callback.
	 * The fragment must still be attached, because getActivity is cast to reach the service.
	 */
	private void postHandleUnlockSucc() {

		// upload power
		final BleService service = ((MainActivity) getActivity()).getBleService();
		LockerUtils.doUploadPower(mKey, service);
		// delete pw after opening the door
		LockerUtils.doDeletePW(mKey, service);
		// sync door history
		LockerUtils.doSyncUnlockHistory(mKey, service);
		
		service.setConnectCallback(null);
		dismissProgressDialog();
	}

	/**
	 * Hides the empty view, attaches the shared adapter and requests unlock history from the fixed
	 * start time up to now. The "more" button opens UnlockHistoryActivity with the lock id.
	 */
	private void initUnlockHistory() {

		mEmptyUnlockHistory = mRootView.findViewById(R.id.empty_unlock_history);
		mEmptyUnlockHistory.setVisibility(View.GONE);
		
		mListUnlockHistory = (ListView) mRootView
				.findViewById(R.id.list_unlock_history);
		mListUnlockHistory.setAdapter(mListUncokHistoryAdapter);

		long fromDay = System.currentTimeMillis();

		// A fixed epoch-millisecond lower bound. It is written to the shared mStartDay field,
		// which initLockerNotification sets to the same value.
		mStartDay = 1262275200000l;
		mEndDay = fromDay;
		getHistory(mStartDay, mEndDay);

		mMoreUnlockHistory = mRootView.findViewById(R.id.more_unlock_history);
		mMoreUnlockHistory.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {

				final Bundle bundle = new Bundle();
				bundle.putString("PARAM_LOCKER_ID", mKey.getLockerId());
				PlatformUtils.startActivity(getActivity(),
						UnlockHistoryActivity.class, bundle);
			}
		});

	}
	/**
	 * Mirrors initUnlockHistory for notifications. Its "more" button passes both the key id and
	 * the lock id to NotificationHistoryActivity.
	 */
	private void initLockerNotification() {

		mEmptyNotification = mRootView.findViewById(R.id.empty_notification);
		mListNotification = (ListView) mRootView
				.findViewById(R.id.list_notification);
		mListNotification.setAdapter(mListNotificationHistoryAdapter);
		mEmptyNotification.setVisibility(View.GONE);

		long to = System.currentTimeMillis();

		final Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, -2);
		// The end of the range is the current time, re-read just before the request.
		to = System.currentTimeMillis();
		mStartDay = 1262275200000l;
		mEndDay = to;
		getNotificationHistory(mStartDay, mEndDay);
	
		
		mMoreNotification = mRootView.findViewById(R.id.more_notification);
		mMoreNotification.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(final View v) {

			final Bundle bundle = new Bundle();
			bundle.putString("PARAM_KEY_ID", mKey.getKeyId());
			bundle.putString("PARAM_LOCKER_ID", mKey.getLockerId());
			PlatformUtils.startActivity(getActivity(),
					NotificationHistoryActivity.class, bundle);
			}
		});
	
		
	}	

	// handle locker list query logic
	private boolean inGetKeyList = false;


    
	/**
	 * Requests a single page of up to 100 keys and passes the parsed keys to
	 * KeyManager.updateKeys. It then resolves mKey again and runs init if the key was found, which
	 * fills in a screen created before its key was known.
	 */
	private void getKeyListByPage(final int page) {
		if (!inGetKeyList) {

			inGetKeyList = true;
			final String requestPath = Urls.FETCH_KEY_LIST;
			final RequestParams params = new RequestParams();
			params.addQueryStringParameter("current_page", "" + page);
			params.addQueryStringParameter("page_size", "100");
			NetworkUtils.requestUrl(requestPath, params, new NetworkCallback() {

				@Override
				public void onSucc(final String result) {

					final Response response = new Response(result);
					final String rtlCode = response.getReturnCode();
					// Any non-success code, or a missing datas or data object, leaves mKey
					// unresolved and the screen without status views.
					if ("HH0000".equalsIgnoreCase(rtlCode)) {

						final JSONObject receiptDatas = response.getDatas();
						if (null != receiptDatas) {

							final JSONObject dataObj = receiptDatas
									.getJSONObject("data");
							if (null != dataObj) {

								dataObj.getIntValue("page_size");

								final JSONArray rows = dataObj
										.getJSONArray("rows");
								final ArrayList<Key> keyList = Key.parse(rows);

								KeyManager.getInstance().updateKeys(keyList);

								if (mKeyId != null) {
									mKey = KeyManager.getInstance().getKeyById(
											mKeyId);
								}
								if (mKey != null) {
									init();
								}
							}
						}
					}

					dismissProgressDialog();
					inGetKeyList = false;
				}

				@Override
				public void onfailed(final String msg) {

					dismissProgressDialog();
					inGetKeyList = false;
				}
			});
		}
	}

    /**
     * Fetches the key list only when a key id is known but KeyManager could not return its key;
     * page 0 is requested.
     */
    private void updateKeyList() {

		if (mKeyId != null) {

			// refresh key list
			if (mKey == null) {

				showProgressDialogIntederminate(false);

				// fetch all locker info
				getKeyListByPage(0);
			}
		}
	}
    /**
     * Shows a full-screen hint dialog whose confirm button only closes it; it is used for unlock
     * statuses 2 and 3.
     */
    private void showUnlockHint() {

    	final Dialog dialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen);
		dialog.setContentView(R.layout.first_app_unlock_hint);
		final View confirmBtn = dialog.findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});
		dialog.show();
	}
    
    
	/**
	 * Both history loaders overwrite this range before each request, so it always holds the most
	 * recent range that was set.
	 */
	private long mStartDay;
	private long mEndDay;
	/**
	 * Page 1 with 20 rows is sent with both history requests, so the two-item previews are taken
	 * from that first page only.
	 */
	private int mCurrentPageIndex = 1;
	private int mPageCountSize = 20;


	/**
	 * These adapters live as long as the fragment and are reused across refreshes; each load hands
	 * them a new list through refreshHistory.
	 */
	ListUncokHistoryAdapter mListUncokHistoryAdapter = new ListUncokHistoryAdapter(getActivity());
	ListNotificationHistoryAdapter mListNotificationHistoryAdapter = new ListNotificationHistoryAdapter(getActivity());
		
	
	/**
	 * Set to true by either loader when the server reports current_page equal to total_page.
	 */
	private boolean mLoadHistoryFinished = false;
	/**
	 * Requests one page of unlock history for mKey's lock and turns each row into an item. Rows
	 * whose op_way is 0, 1, 2, 4, 5 or 6 get a type label; any other op_way is dropped. Only the
	 * first two kept items reach the adapter.
	 */
	private void getHistory(long startDay,long endDay) {

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		cn.lorbevio.base.utils.LogUtils.d("查询历史记录：" + df.format(new Date(startDay)) + "至"
				+ df.format(new Date(endDay)));
		
		final ArrayList<UnlockHistoryItem> items = new ArrayList<UnlockHistoryItem>();
		final String requestPath = Urls.GET_UNLOCK_HISTORY;
		final RequestParams params = new RequestParams();
		params.addQueryStringParameter("lock_id", mKey.getLockerId());
		
		params.addQueryStringParameter("search_time_start",startDay + "");
		params.addQueryStringParameter("search_time_end",endDay + "");
		params.addQueryStringParameter("current_page", mCurrentPageIndex + "");
		params.addQueryStringParameter("page_size", mPageCountSize + "");
		
		NetworkUtils.requestUrl(requestPath, params, new NetworkCallback() {
			@Override
			public void onSucc(final String result) {

				final Response response = new Response(result);
				final String rtlCode = response.getReturnCode();
				if ("HH0000".equals(rtlCode)) {

					final JSONObject receiptDatas = response.getDatas();
					if (null != receiptDatas) {
						// Any exception while reading the response, such as a missing data object,
						// abandons the update and leaves the list as it was; the progress dialog
						// is still dismissed.
						try {


							JSONObject data = receiptDatas
									.getJSONObject("data");
							final int currentPage = data
									.getIntValue("current_page");							
							final int totalPage = data.getIntValue("total_page");
							if (currentPage == totalPage) {
								mLoadHistoryFinished = true;
							}

							final JSONArray historys = data.getJSONArray("rows");

							for (int i = 0; i < historys.size(); i++) {
								final JSONObject json = historys
										.getJSONObject(i);
								UnlockHistoryItem item = new UnlockHistoryItem();

								

								// The item's key id is taken from the row's lock_no field.
								item.setKeyId(json.getString("lock_no"));
								item.setStartTime(json.getLong("op_time"));
								item.setName(json.getString("user_name"));
								int type = json.getIntValue("op_way");
								switch (type) {
								case 0:
									item.setType("App开锁");
									items.add(item);
									break;
								case 1:
									item.setType("自定义密码开门");
									items.add(item);
									break;
								case 2:
									item.setType("一次性密码开门");
									items.add(item);
									break;
								case 4:
									item.setType("时效密码开门");
									items.add(item);
									break;
								case 5:
									item.setType("门禁卡开门");
									items.add(item);
									break;
								case 6:
									item.setType("物理钥匙开门");
									items.add(item);
									break;
								default:
									break;
								}
							}

							

								// Caps the preview at two. For example, rows with op_way 0, 3, 1
								// and 6 keep three items (0, 1 and 6), and the adapter receives
								// the 0 and 1 entries.
								int num = items.size() > 2 ? 2 : items.size();
								ArrayList<UnlockHistoryItem> item = new ArrayList<UnlockHistoryItem>();
								
								for (int i = 0; i < num; i++) {
									item.add(items.get(i));
								}
								mListUncokHistoryAdapter.refreshHistory(item);
								mListUncokHistoryAdapter.notifyDataSetChanged();

								
							

						} catch (Exception e) {
						}
						dismissProgressDialog();
					}

				} else {

					// A non-success return code only dismisses the progress dialog; the previous
					// list stays on screen.
					postDelayed(new Runnable() {
						@Override
						public void run() {
	
								dismissProgressDialog();
						}
					});
				}
			}

			@Override
			public void onfailed(final String msg) {

					dismissProgressDialog();
			}

			
		});
	}
	private String mDoorType;
	
	

	/**
	 * Requests one page of notifications for mKey's lock. The time and message come from each
	 * row's nested "content" object, and the type label from "type". Only types 0 to 5, 7, 9 and
	 * 10 are kept, and the first two are posted to the adapter.
	 */
	private void getNotificationHistory(long startDay, long endDay) {

DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		cn.lorbevio.base.utils.LogUtils.d("查询历史记录：" + df.format(new Date(startDay)) + "至"
				+ df.format(new Date(endDay)));
		
		final ArrayList<NotificationHistoryItem> items = new ArrayList<NotificationHistoryItem>();

		final String requestPath = Urls.GET_NOTFICATION_HISTORY;
		final RequestParams params = new RequestParams();
		params.addQueryStringParameter("lock_id", mKey.getLockerId());
		params.addQueryStringParameter("search_time_start",startDay + "");
		params.addQueryStringParameter("search_time_end",endDay + "");
		params.addQueryStringParameter("current_page", mCurrentPageIndex + "");
		params.addQueryStringParameter("page_size", mPageCountSize + "");

		NetworkUtils.requestUrl(requestPath, params, new NetworkCallback() {

			@Override
			public void onSucc(final String result) {

				final Response response = new Response(result);
				final String rtlCode = response.getReturnCode();
				if ("HH0000".equals(rtlCode)) {

					final JSONObject receiptDatas = response.getDatas();
					if (null != receiptDatas) {
						try {

							JSONObject data = receiptDatas
									.getJSONObject("data");
							final int currentPage = data
									.getIntValue("current_page");							
							final int totalPage = data.getIntValue("total_page");
							if (currentPage == totalPage) {
								mLoadHistoryFinished = true;
							}
							final JSONArray historys = data.getJSONArray("rows");


							for (int i = 0; i < historys.size(); i++) {

								JSONObject json = historys
										.getJSONObject(i);
								NotificationHistoryItem item = new NotificationHistoryItem();
								// A row without a content object throws here; the catch below then
								// skips the whole update, including rows that were already parsed.
								final JSONObject content = json.getJSONObject("content");
								item.setStartTime(content.getLong("op_time"));
								item.setContent(content.getString("msg"));
								int type = json.getIntValue("type");
								switch (type) {
								case 0:
									item.setType("多次密码错误");
									items.add(item);
									break;
								case 1:
									item.setType("暴力撬锁");
									items.add(item);
									break;
								case 2:
									item.setType("低电量");
									items.add(item);
									break;
								case 3:
									item.setType("门未关好");
									items.add(item);
									break;
								case 4:
									item.setType("多日未开锁");
									items.add(item);
									break;
								case 5:
									item.setType("门锁断网");
									items.add(item);
									break;
								case 7:
									item.setType("解除授权用户");
									items.add(item);
									break;
								case 9:
									item.setType("解除授权门卡");
									items.add(item);
									break;
								case 10:
									item.setType("成员退出");
									items.add(item);
									break;
								
						
								default:
									break;
								}
							}

							// The adapter update is posted, and it reads the final items list
							// captured after the loop has finished.
							postDelayed(new Runnable() {
								
								@Override
								public void run() {

									// Keeps at most two notifications, in the order the server
									// returned them.
									int num = items.size() > 2 ? 2 : items.size();
									
									ArrayList<NotificationHistoryItem> item = new ArrayList<NotificationHistoryItem>();
									
									for (int i = 0; i < num; i++) {
										item.add(items.get(i));
									}
									
									mListNotificationHistoryAdapter.refreshHistory(item);
									mListNotificationHistoryAdapter.notifyDataSetChanged();

									if (currentPage == 1) {
									}
								}
							});

						} catch (Exception e) {

						}
						// Dismissed whether parsing succeeded or failed, as long as a datas object
						// was present.
						dismissProgressDialog();
					}

				} else {

					postDelayed(new Runnable() {
						@Override
						public void run() {
							
							dismissProgressDialog();
						}
					});
				}
			}

			@Override
			public void onfailed(final String msg) {

				dismissProgressDialog();
			}
		});
	
	}
	
}
