/*
 * Hosts one lock's home screen and swaps fragments inside R.id.fragment from a bottom tab bar.
 * onCreate reads the launch extras and looks the key up in KeyManager. Only when the key exists
 * does initViews wire the tabs, request lock info and open the first tab. showFragment builds each
 * fragment once, caches it by index and gives it the same extras, while updateTabs shows the
 * choice in the tab bar. onResume rechecks the key, binds BleService and registers the KEY_DELETED
 * receiver, which onPause unregisters.
 */
package cn.lorbevio.locker.locker;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyFragment;
import cn.lorbevio.locker.key.KeyManager;

import java.util.HashMap;

public class LockHomeActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * 钥匙id
	 */
	String keyId;

	/**
	 * 门锁id
	 */
	String lockerId;

	/**
	 * 门锁类型
	 */
	int type;

	/**
	 * 门锁编号
	 */
	private String lockNo = "";

	/**
	 * 当前钥匙
	 */
	Key key;

	String placeholderText;

	private View homeTab = null;
	private View keyTab = null;
	private View settingTab = null;
	private View recordTab = null;

	private TextView homeText = null;
	private TextView keyText = null;
	private TextView settingText = null;

	private ImageView homeIcon = null;
	private ImageView keyIcon = null;
	private ImageView settingIcon = null;

	private String keyName = "";
	private String lockerComment;

	/**
	 * An ownerType of 1 hides the key tab in initViews. A missing extra reads as 0 and leaves the
	 * tab visible.
	 */
	int ownerType;

	/**
	 * Registered on each onResume and unregistered on each onPause, so it listens only while the
	 * screen is in front.
	 */
	private BroadcastReceiver keyDeletedReceiver = new LockHomeKeyDeletedReceiver(this);

	BleService bleService = null;
	private ServiceConnection bleConnection = new BleServiceConnection(this);
	/**
	 * Set true only when bindService reports success, so onDestroy unbinds only a connection that
	 * was made.
	 */
	private boolean serviceBound = false;

	/**
	 * Starts at -1 so the first showFragment(0) is not skipped as already selected.
	 */
	private int selectedIndex = -1;
	/**
	 * Positions here are the indexes showFragment takes: 0 home, 1 key, 2 settings, 3 records.
	 */
	Class<? extends BaseFragment>[] fragmentClasses = new Class[]{
			LockHomeFragment.class,
			KeyFragment.class,
			LockSettingFragment.class,
			KeyRecordFragment.class
	};
	/**
	 * Keeps one instance per index, so switching back to a tab reuses the earlier fragment and its
	 * state instead of building a new one.
	 */
	HashMap<Integer,BaseFragment> fragmentCache = new HashMap<Integer, BaseFragment>();

	private void showFragment(int index){
		// Reselecting the current tab does nothing, and an index past the array is ignored. A
		// negative index passes this check and throws at the array access.
		if (index == selectedIndex || index >= fragmentClasses.length)
			return;
		BaseFragment fragment = fragmentCache.get(index);
		if (fragment == null){
			try {
				// newInstance needs a public no-argument constructor. If it fails, the error is
				// only logged and selectedIndex stays unchanged.
				fragment = fragmentClasses[index].newInstance();
				fragment.setArguments(getExtra());
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				if (fragment != null){
					selectedIndex = index;
					transaction.replace(R.id.fragment, fragment);
					fragmentCache.put(index, fragment);
				}
				transaction.commit();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} else{
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			selectedIndex = index;
			transaction.replace(R.id.fragment, fragment);
			fragmentCache.put(index, fragment);
			transaction.commit();
		}
	}

	private void requestLockInfo() {
		String url = ApiUrls.LOCK_INFO;
		com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
		params.addBodyParameter("lock_id", lockerId);
		ApiClient.request(url, params, new LockInfoCallback(this));
	}


	/**
	 * 获取蓝牙服务
	 */
	public BleService getBleService(){
		return bleService;
	}

	/**
	 * Tab numbers here are one-based (1 home, 2 key, 3 settings), unlike showFragment's zero-based
	 * indexes. Any other value leaves all three tabs unselected.
	 */
	public void updateTabs(int tab){
		homeTab.setSelected(false);
		homeIcon.setSelected(false);
		homeText.setSelected(false);
		keyTab.setSelected(false);
		keyIcon.setSelected(false);
		keyText.setSelected(false);
		settingTab.setSelected(false);
		settingIcon.setSelected(false);
		settingText.setSelected(false);
		if(tab == 1){
			homeTab.setSelected(true);
			homeIcon.setSelected(true);
			homeText.setSelected(true);
		}else if(tab == 2){
			keyTab.setSelected(true);
			keyIcon.setSelected(true);
			keyText.setSelected(true);
		}else if(tab == 3){
			settingTab.setSelected(true);
			settingIcon.setSelected(true);
			settingText.setSelected(true);
		}
	}

	public void initViews() {
		// The LOCKER_COMMENT title is provisional: onResume replaces it with the key's comment, or
		// with its locker name when the comment is empty.
		setTitle(lockerComment);

		homeTab = findViewById(R.id.home_home);
		keyTab = findViewById(R.id.home_key);
		recordTab = findViewById(R.id.home_record);
		settingTab = findViewById(R.id.home_setting);
		homeText = (TextView) findViewById(R.id.home_home_text);
		keyText = (TextView) findViewById(R.id.home_key_text);
		settingText = (TextView) findViewById(R.id.home_setting_text);
		homeIcon = (ImageView) findViewById(R.id.home_home_iv);
		keyIcon = (ImageView) findViewById(R.id.home_key_iv);
		settingIcon = (ImageView) findViewById(R.id.home_setting_iv);
		homeTab.setOnClickListener(this);
		keyTab.setOnClickListener(this);
		settingTab.setOnClickListener(this);

		requestLockInfo();

		if(ownerType==1){
			keyTab.setVisibility(View.GONE);
		}else{
			keyTab.setVisibility(View.VISIBLE);
		}

		showFragment(0);
		updateTabs(1);



	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go to the fragment currently shown, found through selectedIndex. With nothing
		// shown yet, they are dropped.
		BaseFragment fragment = fragmentCache.get(selectedIndex);
		if (fragment != null)
			fragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.home_home:
				showFragment(0);
				updateTabs(1);
				break;
			case R.id.home_key:
				showFragment(1);
				updateTabs(2);
				break;
			case R.id.home_setting:
				showFragment(2);
				updateTabs(3);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_home);
		Bundle params = getExtra();
		if (params != null) {
			keyId = params.getString("KEY_ID", null);
			key = KeyManager.getInstance().getKeyById(keyId);

			lockerId = params.getString("LOCKER_ID", null);
			type = params.getInt("TYPE");
			lockNo = params.getString("LOCK_NO");
			keyName = params.getString("KEY_NAME");
			lockerComment = params.getString("LOCKER_COMMENT");
			ownerType = params.getInt("TYPE_OWNER");
		}
		// Without a key, the tab views stay null and no fragment is shown. onResume then finishes
		// the screen if a key id was given but is still not found.
		if (key != null) {
			initViews();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bleService != null) {
			bleService.setConnectCallback(null);
			bleService.reset();
		}
		if (serviceBound) {
			serviceBound = false;
			unbindService(bleConnection);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// unregisterReceiver throws when the receiver is not registered, and the catch absorbs
		// that.
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction("KEY_DELETED");
			unregisterReceiver(keyDeletedReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The key is looked up again on each resume, so a key removed while the screen was away
		// closes it.
		if(keyId != null){
			key = KeyManager.getInstance().getKeyById(keyId);

			if(key == null){
				finish();
				return;
			}
		}
		if(key != null){
			if(TextUtils.isEmpty(key.getLockerComment())){
				setTitle(key.getLockerName());
			}else{
				setTitle(key.getLockerComment());
			}
		}
		if (bleService == null)
			serviceBound = bindService(new Intent(this, BleService.class), bleConnection, BIND_AUTO_CREATE) || serviceBound;

		IntentFilter filter = new IntentFilter();
		filter.addAction("KEY_DELETED");
		registerReceiver(keyDeletedReceiver, filter);
	}


}
