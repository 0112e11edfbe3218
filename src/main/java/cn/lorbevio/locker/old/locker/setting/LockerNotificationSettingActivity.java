/*
 * Lets the owner of one lock turn four kinds of push notification on or off. Each switch's state
 * is kept in a boolean preference, and those preferences are the shared state between the switch
 * listeners, the config load and setConfig. onCreate resolves the Key from the PARAM_KEY_ID extra.
 * Only when a key is found does it wire the switches in init and fetch the server settings through
 * getConfig, whose callback writes the preferences, sets the switches and marks mConfigLoaded. On
 * back press setConfig reads the preferences and posts them as a Y/N JSON map; without a found key
 * nothing is wired or sent.
 */
package cn.lorbevio.locker.old.locker.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.base.widget.SwitchButton;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

public class LockerNotificationSettingActivity extends OldBaseActivity {

	private SwitchButton mToggleAllNotification;
	private TextView mToggleNotificationStatus;
	private SwitchButton mNotificationWifiDisconnected;
	private SwitchButton mNotificationDoorUnlocked;
	private SwitchButton mNotificationTooManyDaysUnused;
	private SwitchButton mNotificationUserQuit;
	
	private Key mKey;
	/**
	 * Becomes true only after a successful load that carried a data object. onBackPressed uploads
	 * only when it is true, so a failed or empty fetch never sends preference values left over
	 * from earlier.
	 */
	private boolean mConfigLoaded;
	private View mOwnerSettingArea;

	/**
	 * Must run after setContentView, because every view is found by id. onCreate calls it only
	 * when mKey was found.
	 */
	private void init() {
		// 所有通知
		mToggleAllNotification = (SwitchButton) this.findViewById(R.id.toggle_all_notification);
		
		// The master switch writes all four preference keys and sets each child switch to the same
		// state. Any child setChecked that changes state also fires that child's own listener,
		// which writes the same key again and logs its own click event.
		mToggleAllNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				// Touch clicks are turned off here and turned back on by the runnable after 1000
				// ms, so the master switch takes at most one tap per second.
				mToggleAllNotification.setClickable(false);
				StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_all_notify, null);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						mToggleAllNotification.setClickable(true);
					}
				}, 1000);
				
				if (isChecked) {
					PreferenceUtils.setBoolean("mNotificationWifiDisconnected", true);
					PreferenceUtils.setBoolean("mNotificationDoorUnlocked", true);
					PreferenceUtils.setBoolean("mNotificationTooManyDaysUnused", true);
					PreferenceUtils.setBoolean("mNotificationUserQuit", true);
					
					mNotificationWifiDisconnected.setChecked(true);
					mNotificationDoorUnlocked.setChecked(true);
					mNotificationTooManyDaysUnused.setChecked(true);
					mNotificationUserQuit.setChecked(true);
					// The label names the action the next tap performs: with every switch on, it
					// offers to disable all.
					mToggleNotificationStatus.setText(R.string.disable_all_notification);
					
					
				}else{
					PreferenceUtils.setBoolean("mNotificationWifiDisconnected", false);
					PreferenceUtils.setBoolean("mNotificationDoorUnlocked", false);
					PreferenceUtils.setBoolean("mNotificationTooManyDaysUnused", false);
					PreferenceUtils.setBoolean("mNotificationUserQuit", false);
					
					mNotificationWifiDisconnected.setChecked(false);
					mNotificationDoorUnlocked.setChecked(false);
					mNotificationTooManyDaysUnused.setChecked(false);
					mNotificationUserQuit.setChecked(false);
					mToggleNotificationStatus.setText(R.string.enable_all_notification);
				}
				
			}
		});
		
		// These fields are read by the master listener, which runs only on later check changes, so
		// assigning them after that listener is attached still works.
		mToggleNotificationStatus = (TextView) this.findViewById(R.id.toggle_notification_status);
		mNotificationWifiDisconnected = (SwitchButton) this.findViewById(R.id.toggle_notification_wifi_disconnect);
		// Each child switch writes only its own preference key and does not touch the master
		// switch or its label.
		mNotificationWifiDisconnected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_notify_wifi_disconnect, null);
				PreferenceUtils.setBoolean("mNotificationWifiDisconnected", isChecked);
			}
		});
		
		// 门未关
		mNotificationDoorUnlocked = (SwitchButton) this.findViewById(R.id.toggle_notification_door_unlocked);
		mNotificationDoorUnlocked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_notify_not_lock, null);
				PreferenceUtils.setBoolean("mNotificationDoorUnlocked", isChecked);
			}
		});
		
		// 锁具长期未使用
		mNotificationTooManyDaysUnused = (SwitchButton) this.findViewById(R.id.toggle_notification_too_many_days_unused);
		mNotificationTooManyDaysUnused.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_notify_long_time, null);
				PreferenceUtils.setBoolean("mNotificationTooManyDaysUnused", isChecked);
			}
		});
		
		mNotificationUserQuit = (SwitchButton) this.findViewById(R.id.toggle_notification_user_quit);
		mNotificationUserQuit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_notify_unlock_by_key, null);
				PreferenceUtils.setBoolean("mNotificationUserQuit", isChecked);
			}
		});
		
		
		
		mOwnerSettingArea = findViewById(R.id.ll_locker_owner_setting_area);
		mOwnerSettingArea.setVisibility(View.VISIBLE);
	}

	
	
	
    /**
     * Handles the push-config fetch. Return code HH0000, compared ignoring case, means success;
     * any other code shows the server's error message, and onFinished dismisses the progress and
     * shows a network-check dialog.
     */
    private HttpCallback mGetCallback = new HttpCallback() {
		@Override
		public void onSuccess(String result) {
	        dismissProgressDialog();
	        Response response = new Response(result);
	        if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
	            JSONObject datas = response.getDatas();
	            JSONObject data =datas.getJSONObject("data");

				// Without a data object the method returns here, leaving mConfigLoaded false, so
				// back press will not upload.
				if(data==null){
					return;
				}

				// Server keys map to switches as lock_longtimes_no_open → TooManyDaysUnused,
				// lock_no_network → WifiDisconnected, door_no_close → DoorUnlocked, key_open_door
				// → UserQuit. setConfig uses the same mapping. The preferences are set here too: a
				// switch already in the loaded state fires no listener, and its key would keep the
				// value last stored for another lock.
				String mNotificationTooManyDaysUnusedStr = data.getString("lock_longtimes_no_open");
				PreferenceUtils.setBoolean("mNotificationTooManyDaysUnused", "Y".equals(mNotificationTooManyDaysUnusedStr));
				if("Y".equals(mNotificationTooManyDaysUnusedStr)){
					mNotificationTooManyDaysUnused.setChecked(true);
				}else{
					mNotificationTooManyDaysUnused.setChecked(false);
				}

				String mNotificationWifiDisconnectedStr = data.getString("lock_no_network");
				PreferenceUtils.setBoolean("mNotificationWifiDisconnected", "Y".equals(mNotificationWifiDisconnectedStr));
				if("Y".equals(mNotificationWifiDisconnectedStr)){
					mNotificationWifiDisconnected.setChecked(true);
				}else{
					mNotificationWifiDisconnected.setChecked(false);
				}

				String mNotificationDoorUnlockedStr = data.getString("door_no_close");
				PreferenceUtils.setBoolean("mNotificationDoorUnlocked", "Y".equals(mNotificationDoorUnlockedStr));
				if("Y".equals(mNotificationDoorUnlockedStr)){
					mNotificationDoorUnlocked.setChecked(true);
				}else{
					mNotificationDoorUnlocked.setChecked(false);
				}

				String mNotificationUserQuitStr = data.getString("key_open_door");
				PreferenceUtils.setBoolean("mNotificationUserQuit", "Y".equals(mNotificationUserQuitStr));
				if("Y".equals(mNotificationUserQuitStr)){
					mNotificationUserQuit.setChecked(true);
				}else{
					mNotificationUserQuit.setChecked(false);
				}


				// The master switch is checked only when all four values are exactly "Y". A
				// missing key reads as null, which counts as off.
				if("Y".equals(mNotificationTooManyDaysUnusedStr)&&"Y".equals(mNotificationWifiDisconnectedStr)
						&&"Y".equals(mNotificationDoorUnlockedStr)&&"Y".equals(mNotificationUserQuitStr)){
					mToggleAllNotification.setChecked(true);
				}else{
					mToggleAllNotification.setChecked(false);
				}
				mConfigLoaded = true;

				data.getString("pwd_manytimes_error");
				data.getString("lock_broken");
				data.getString("lock_no_power");

	        } else {
	            dismissProgressDialog();
	            showDialog(response.getErrorMsg());
	        }
		}
		@Override
		public void onFinished(String errCode) {
			dismissProgressDialog();
			showDialog("请检查网络是否畅通！");
		}
	};

	
	 /**
	  * Sends lock_id to the push-config endpoint; the reply is handled in mGetCallback.
	  */
	 public void getConfig() {
         String url = Urls.LOCK_PUSH_CONFIG_LOCK;
         RequestParams request = new RequestParams(url);
         request.addQueryStringParameter("lock_id", mKey.getLockerId());
	     NetworkHttps.postHttpRequest(request, mGetCallback);
		}
	 
	 /**
	  * On HH0000 nothing changes on screen; any other code shows the server's error message.
	  */
	 private HttpCallback mSetCallback = new HttpCallback() {
			@Override
			public void onSuccess(String result) {
		        dismissProgressDialog();
		        Response response = new Response(result);
		        if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {

		        } else {
		            dismissProgressDialog();
		            showDialog(response.getErrorMsg());
		        }
			}
			@Override
			public void onFinished(String errCode) {
				dismissProgressDialog();
				showDialog("请检查网络是否畅通！");
			}
		};
		
	@Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mKey != null && mConfigLoaded) {
            setConfig();
        }
    }
	
	 /**
	  * Builds the request from the preferences rather than from the switches, so it sends whatever
	  * the listeners and the last load stored. A key that was never written reads as false and is
	  * sent as "N". Example: with only the door switch on, door_no_close is Y and the other three
	  * are N.
	  */
	 public void setConfig() {
		
		 String url = Urls.LOCK_PUSH_CHANGE_CONFIG_LOCK;
		 
		 boolean mNotificationWifiDisconnectedStatus = PreferenceUtils.getBoolean("mNotificationWifiDisconnected",false);
		 boolean mNotificationDoorUnlockedStatus = PreferenceUtils.getBoolean("mNotificationDoorUnlocked",false);
		 boolean mNotificationTooManyDaysUnusedStatus = PreferenceUtils.getBoolean("mNotificationTooManyDaysUnused",false);
		 boolean mNotificationUserQuitStatus = PreferenceUtils.getBoolean("mNotificationUserQuit",false);
		 
		 String mNotificationWifiDisconnectedSetting = mNotificationWifiDisconnectedStatus ? "Y" : "N";
		 String mNotificationDoorUnlockedSetting = mNotificationDoorUnlockedStatus ? "Y" : "N";
		 String mNotificationTooManyDaysUnusedSetting = mNotificationTooManyDaysUnusedStatus ? "Y" : "N";
		 String mNotificationUserQuitSetting  = mNotificationUserQuitStatus ? "Y" : "N";
		 
		
		 
			JSONObject jConfig = new JSONObject();
			jConfig.put("lock_longtimes_no_open",mNotificationTooManyDaysUnusedSetting);
			jConfig.put("lock_no_network",mNotificationWifiDisconnectedSetting);
			jConfig.put("door_no_close",mNotificationDoorUnlockedSetting);
			jConfig.put("key_open_door",mNotificationUserQuitSetting);
			
			// These three alarm kinds have no switch on this screen and are always sent as Y.
			jConfig.put("pwd_manytimes_error","Y");
			jConfig.put("lock_broken","Y");
			jConfig.put("lock_no_power","Y");
			
			RequestParams request = new RequestParams(url);
            request.addQueryStringParameter("lock_id", mKey.getLockerId());
            // msg_conf carries the JSON text that the object's toString produces.
            request.addQueryStringParameter("msg_conf",""+jConfig);
            
			NetworkHttps.postHttpRequest(request, mSetCallback);
			
	 }
	 
	 
	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locker_notification_setting_activity);
        setTitle(R.string.notification_setting);
        
        // PARAM_KEY_ID holds the locker id looked up in KeyManager. A missing extra, a missing id
        // or an unknown key leaves the screen unwired and sends no request.
        Bundle bundle = getExtra();
        String lockerId = null;
        if (bundle != null) {
        	lockerId = bundle.getString("PARAM_KEY_ID");
        }
        if (lockerId != null) {
        	mKey = KeyManager.getInstance().getKeyById(lockerId);
        }
        if (mKey != null) {
            init();
            getConfig();
        }
    }
}
