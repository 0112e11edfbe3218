/*
 * Hosts LockerSettingFragment for one key and keeps a bound BleService that the fragment can fetch
 * through getBleService. onCreate reads the key id and the normal-mode flag, and creates the
 * fragment with the key id only if the key resolves. onResume binds the service while none is
 * connected. On connect, it stops scanning and resets the service. onDestroy clears the connect
 * callback, resets the service and unbinds. Activity results are forwarded to the fragment.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.locker.LockerSettingFragment;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

public class FirstLockerSettingActivity extends cn.lorbevio.base.BaseActivity {

    private String keyId;
    private Key key;
    /**
     * Defaults to false when the extras are missing. It is exposed to the fragment through
     * isNormalMode.
     */
    private boolean normalMode = false;
    /**
     * Null until onServiceConnected runs and again after a disconnect, so callers of getBleService
     * must handle null.
     */
    private BleService bleService = null;
    /**
     * Set when bindService is called, not when the connection arrives. It guards the unbind in
     * onDestroy.
     */
    private boolean serviceBound = false;
    LockerSettingFragment fragment;

    private void showSettingFragment() {
    	  fragment = new LockerSettingFragment();
        Bundle extras = new Bundle();
        // The fragment receives the same key id under the same "PARAM_KEY_ID" name that this
        // activity read.
        extras.putString("PARAM_KEY_ID", keyId);
        fragment.setArguments(extras);
        FragmentTransaction fragmentTran = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            fragmentTran.replace(R.id.fragment, fragment);
        }
        fragmentTran.commit();
    }

    public boolean isNormalMode() {
        return normalMode;
    }

    public BleService getBleService() {
        return bleService;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results explicitly to the stored fragment so it sees requests it started
        // through this activity.
        if (fragment != null)
        	fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getBundleExtra("extra");
        if (extras != null) {
            keyId = extras.getString("PARAM_KEY_ID");
            normalMode = extras.getBoolean("PARAM_NORMAL_MODE", false);
        }

        setContentView(R.layout.activity_newble_member_manager);
        if (!TextUtils.isEmpty(keyId))
            key = KeyManager.getInstance().findKey(keyId);
        if (key != null) {
            showSettingFragment();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bleService != null) {
            // Clears the callback before resetting, so the service keeps no callback into this
            // activity after it is destroyed.
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            // The flag is cleared before unbinding, so a repeated onDestroy path cannot unbind
            // twice.
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName className) {
            bleService = null;
        }

        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            bleService = ((BleService.LocalBinder) rawBinder).getService();
            // Scanning is stopped and the state is reset on each connect, so the fragment starts
            // from an idle service.
            bleService.stopScan();
            bleService.reset();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Binding runs on each resume while no service is connected, including after
        // onServiceDisconnected has cleared it.
        if (bleService == null) {
            bindService(new Intent(this, BleService.class), serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }
}
