/*
 * Hosts the settings screen for one lock. It reads the key id and a normal-mode flag from the
 * intent's extra bundle and looks the key up in KeyManager. Only if the key is found does it place
 * an F1SettingFragment carrying that id into the container. It binds BleService in onResume and
 * unbinds in onDestroy, offers the service and the mode flag through getters, and passes every
 * activity result on to the fragment.
 */
package cn.lorbevio.locker.old.locker.setting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseActivity;

import cn.lorbevio.locker.R;

public class FirstLockerSettingActivity extends OldBaseActivity {
    private Key mKey;
    private String mKeyId;
    private boolean mNormalMode = false; // 普通用户模式

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Extras arrive in a bundle under the key extra. Without it both fields keep their
        // defaults, no key is found and no fragment is added.
        Bundle bundle = intent.getBundleExtra("extra");
        if (bundle != null) {
            mKeyId = bundle.getString("PARAM_KEY_ID");
            mNormalMode = bundle.getBoolean("PARAM_NORMAL_MODE", false);
        }

        setContentView(R.layout.activity_f1_setting);

        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }
        if (mKey != null) {
            init();
        }
    }

    /**
     * Null until init runs; onActivityResult checks for that before forwarding.
     */
    F1SettingFragment fragment;

    private void init() {
        fragment = new F1SettingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_KEY_ID", mKeyId);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            transaction.replace(R.id.fragment_setting, fragment);
        }
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes straight to the fragment, whatever its request code.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private BleService mBleService = null;
    private boolean serviceBound = false;
    private ServiceConnection mConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();
            mBleService.stopScan();
            mBleService.reset();
        }
    };

    public boolean isNormalMode() {
        return mNormalMode;
    }

    /**
     * Null until the binding connects and again after a disconnect, so callers must check it.
     */
    public BleService getService() {
        return mBleService;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBleService != null) {
            mBleService.setConnectCallback(null);
            mBleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(mConn);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds only while no service is held. serviceBound lets onDestroy unbind even if the
        // connection never completed.
        if (mBleService == null) {
            Intent intent = new Intent(this, BleService.class);
            bindService(intent, mConn, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }
}
