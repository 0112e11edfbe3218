/*
 * Shows the home screen for one key and keeps a Bluetooth service bound while the screen is
 * active. The key id and a normal-mode flag come from the "extra" bundle of the launching intent.
 * A HomeFragment is created only when that id matches a stored key. Normal mode decides whether
 * the options menu is inflated and what isLaunchActivity reports. Activity results and permission
 * results are passed on to the fragment, and the service binding is released in onDestroy.
 */
package cn.lorbevio.locker.f1s.homepage;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.inputs.LockerHelper;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.setting.SystemSetActivity;

public class F1sMainActivity extends BaseActivity {

    /**
     * Stays null when no key was found, so the forwarding methods below check it before use.
     */
    HomeFragment fragment;
    /**
     * Defaults to false, so a launch without the extra bundle counts as the launch screen and
     * shows the menu.
     */
    private boolean normalMode = false;
    private String keyId;
    private Key key;
    /**
     * Set only between onServiceConnected and onServiceDisconnected; onDestroy checks it for null
     * because the connection may never have been made.
     */
    private BleService bleService = null;
    /**
     * Holds the return value of bindService, so a failed bind leaves it false and the next
     * onResume tries again; onDestroy only unbinds when it is true.
     */
    private boolean bound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // As soon as the service is reachable, any running scan is stopped and the service is
            // reset for this screen.
            bleService = ((BleService.LocalBinder) service).getService();
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;

        }
    };

    /**
     * Reads PARAM_KEY_ID and PARAM_NORMAL_MODE from the "extra" bundle. The key is looked up only
     * when the id is non-empty, so a missing bundle or an empty id leaves key null.
     */
    private void loadKey() {
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
            normalMode = bundle.getBoolean("PARAM_NORMAL_MODE", false);
        }
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().findKey(keyId);
        }
    }

    public boolean isNormalMode() {
        return normalMode;
    }

    @Override
    protected boolean isLaunchActivity() {
        // Reports a launch activity exactly when the screen is not in normal mode, for example
        // when it was not opened with PARAM_NORMAL_MODE set to true.
        return !normalMode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment only exists when a key was found, so without a key results are handled by
        // the base class alone.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so normalMode and key are already set while the base class is
        // created, in case it calls isLaunchActivity.
        loadKey();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f1s_main);
        // Without a matching key the layout is shown with an empty fragment container.
        if (key != null) {
            showFragment();
        }
        LockerHelper.attach(this);
    }

    /**
     * Gives the fragment only the key id as an argument, and it replaces whatever is in
     * R.id.fragment.
     */
    private void showFragment() {
        fragment = new HomeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_KEY_ID", keyId);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            transaction.replace(R.id.fragment, fragment);
        }
        transaction.commit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is only offered on the launch screen; in normal mode no items are inflated.
        if (!normalMode) {
            getMenuInflater().inflate(R.menu.activity_first_menu, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bleService != null) {
            // The callback is cleared before the reset so the service keeps no reference back to
            // this screen after it is destroyed.
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns true, whatever the base class returned and even for items not listed
        // here.
        super.onOptionsItemSelected(item);
        Bundle bundle = new Bundle();
        switch (item.getItemId()) {

            case R.id.locker_list:
                // The locker list is opened in normal mode, and "frequently" is stored as 1 in
                // preferences before returning.
                bundle.putBoolean("PARAM_NORMAL_MODE", true);
                ActivityUtils.startActivity(this, LockerListActivity.class, bundle);
                PreferenceUtils.putInt("frequently", 1);
                break;
            case R.id.app_setting:
                ActivityUtils.startActivity(this, SystemSetActivity.class);
                break;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds on resume while not already bound. BIND_AUTO_CREATE starts the service if
        // it is not already running.
        if (!bound) {
            bound = bindService(new Intent(this, BleService.class), serviceConnection, BIND_AUTO_CREATE);
        }
    }

}
