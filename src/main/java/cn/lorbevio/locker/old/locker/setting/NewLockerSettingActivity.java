/*
 * Hosts LockerSettingFragment for one key and keeps a bound BleService that the fragment can reach
 * through getService(). The key id and the normal-mode flag come from the "extra" bundle, and the
 * fragment is attached only when the key exists in KeyManager. The service is bound in onResume
 * while none is held, has its scan stopped and reset() called on connect, and is released in
 * onDestroy. A successful result for request code 1 removes the key locally and closes this
 * screen.
 */
package cn.lorbevio.locker.old.locker.setting;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.activity.MainActivity;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.PreferenceUtils;

public class NewLockerSettingActivity extends OldBaseActivity{
	private String mKeyId;
	private Key mKey;
	/**
	 * Read from PARAM_NORMAL_MODE; when false, a successful removal starts MainActivity before
	 * this screen finishes.
	 */
	private boolean mNormalMode = false;
	private BleService mBleService = null;
	/**
	 * Set as soon as bindService is called, before any connection arrives, so onDestroy still
	 * unbinds if onServiceConnected never ran.
	 */
	private boolean serviceBound = false;
	LockerSettingFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getBundleExtra("extra");
		if(bundle != null){
			mKeyId = bundle.getString("PARAM_KEY_ID");
			mNormalMode = bundle.getBoolean("PARAM_NORMAL_MODE", false);
		}
		setContentView(R.layout.activity_locker_detail);
		if(!TextUtils.isEmpty(mKeyId)){
			mKey = KeyManager.getInstance().getKeyById(mKeyId);
		}
		if(mKey != null){
			init();	
		}
	}

	private void init() {
		// The fragment receives only the key id and looks the key up itself; replace() swaps out
		// whatever already sits in R.id.content.
		fragment = new LockerSettingFragment();
		Bundle bundle = new Bundle();
		bundle.putString("PARAM_KEY_ID", mKeyId);
		fragment.setArguments(bundle);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if(fragment != null){
			ft.replace(R.id.content, fragment);
		}
		ft.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds whenever a bind was made. The callback is cleared and the link dropped before
		// unbinding.
		if(mBleService != null){
			mBleService.setConnectCallback(null);
			mBleService.reset();
		}
		if(serviceBound){
			serviceBound = false;
			unbindService(mConn);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mBleService stays null until onServiceConnected, so every resume before the first
		// connection, or after a disconnect, calls bindService again with the same connection
		// object.
		if(mBleService == null){
        	Intent service = new Intent(this, BleService.class);
            bindService(service, mConn, BIND_AUTO_CREATE);
            serviceBound = true;
        }
	}

	public BleService getService(){
		return mBleService;
	}
	
	public boolean isNormalMode(){
		return mNormalMode;
    }
	
	private ServiceConnection mConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the service's scan is stopped and reset() is called before the fragment
            // uses it.
            mBleService = ((BleService.LocalBinder)service).getService();
            mBleService.stopScan();
            mBleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }
        
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Request code 1 with RESULT_OK is handled as a removed key. The frequently-used locker
    	// preference is cleared if it points at this key's locker, and the key is deleted from
    	// KeyManager. KEY_UPDATE is set to 1, PlatformUtils.finishActivity is called for
    	// MainActivity, and this screen closes.
    	if(requestCode == 1){
        	if(resultCode == RESULT_OK){
        		if(!isNormalMode()){
        			PlatformUtils.startActivity(this, MainActivity.class);
        		}
        		String timesLockerId = PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER", "");
				if(timesLockerId.equals(mKey.getLockerId())){
					PreferenceUtils.setString("PARAM_FREQUENTLY_USED_LOCKER", "");
				}
				KeyManager.getInstance().deleteKey(mKeyId);
    			PreferenceUtils.setInt("LockerListActivity.KEY_UPDATE", 1);
    			PlatformUtils.finishActivity(MainActivity.class);
    			finish();
        	}
        }
    	// Every result, request code 1 included, is then passed on to the fragment so results of
    	// requests it started reach it.
    	if(fragment != null){
    		fragment.onActivityResult(requestCode, resultCode, data);
    	}
    }
}
