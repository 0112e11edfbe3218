/*
 * Hosts the locker settings screen for one key. It reads PARAM_KEY_ID and PARAM_NORMAL_MODE from
 * the "extra" bundle and resolves the key through KeyManager. If the key is found, it places a
 * LockerSettingFragment with the same id into R.id.fragment. While the screen is resumed it binds
 * BleService; on connect it stops any scan and resets the service, and onDestroy clears the
 * connect callback, resets and unbinds. A result with request code 1 and RESULT_OK removes the key
 * locally and returns to MainActivity, and results are also forwarded to the fragment when one
 * exists.
 */
package cn.lorbevio.locker.newble.locker.setting;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.newble.MainActivity;

/**
 * 门锁设置
 */
public class NewLockerSettingActivity extends BaseActivity {
    private Key key;
    private String lockerId;
    LockerSettingFragment fragment;
    /**
     * False unless the caller passes PARAM_NORMAL_MODE; when false, a deletion result also opens
     * LockerListActivity.
     */
    private boolean normalMode = false;
    private BleService bleService = null;
    /**
     * Set in onResume when binding starts and cleared in onDestroy, so unbindService is only
     * called after a bindService call.
     */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((BleService.LocalBinder) service).getService();
            // Every new connection stops any running scan and resets the service state.
            bleService.stopScan();
            bleService.reset();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            lockerId = bundle.getString("PARAM_KEY_ID");
            normalMode = bundle.getBoolean("PARAM_NORMAL_MODE", false);
        }
        setContentView(R.layout.activity_newble_member_manager);
        // Without an id or a stored key no fragment is added, which leaves the container empty.
        if (!TextUtils.isEmpty(lockerId)) {
            key = KeyManager.getInstance().getKey(lockerId);
        }
        if (key != null) {
            addFragment();
        }
    }

    private void addFragment() {
        fragment = new LockerSettingFragment();
        Bundle bundle = new Bundle();
        // The fragment gets the same key id under the same argument name the activity received.
        bundle.putString("PARAM_KEY_ID", lockerId);
        fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            fragmentTransaction.replace(R.id.fragment, fragment);
        }
        fragmentTransaction.commit();
    }

    public boolean isNormalMode() {
        return normalMode;
    }

    /**
     * Returns null until the binding connects and again after a disconnect, so callers must check
     * for null.
     */
    public BleService getBleService() {
        return bleService;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (!isNormalMode()) {
                    ActivityUtils.startActivity(this, LockerListActivity.class);
                }

                // Clears the frequently-used locker preference only when it points at the locker
                // being removed.
                if (key.getLockerId().equals(PreferenceUtils.get("PARAM_FREQUENTLY_USED_LOCKER", ""))) {
                    PreferenceUtils.put("PARAM_FREQUENTLY_USED_LOCKER", "");
                }
                KeyManager.getInstance().deleteKey(lockerId);
                PreferenceUtils.put("LockerListActivity.KEY_UPDATE", 1);

                // Goes back to MainActivity and closes this screen after the local deletion and
                // the list-update flag.
                ActivityUtils.backTo(MainActivity.class);
                finish();
            }
        }
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bleService != null) {
            // Clears the connect callback and resets the service before unbinding.
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds only when no service is held; bleService stays null until onServiceConnected runs.
        if (bleService == null) {
            Intent bindIntent = new Intent(this, BleService.class);
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }
}
