/*
 * Lets the user choose how a lock gets Wi-Fi: the lock id is read from the "BUNDLE_KEY_ID" extra,
 * and both buttons share one listener. The listener forwards the id as "PARAM_KEY_ID" together
 * with WIFI_TAG_LOCKER_LIST set to 1. Skip opens the lock list. Submit opens
 * PhoneWifiConnectActivity when the phone is on Wi-Fi and is5GWifi is false, and
 * F2InstallWiFiActivity otherwise.
 */
package cn.lorbevio.locker.f2.setting;

import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.utils.NetworkUtils2;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.manager.LockerListActivity;

public class SelectWorkWifiActivity extends BaseActivity {
    private Key key;
    private String lockerId;
    private View submitButton;
    private View skipButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_work_wifi);
        readExtras();
        initViews();
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    private void readExtras() {
        Bundle extras = getExtra();
        if (extras != null) {
            // The extra key read here differs from the PARAM_KEY_ID key used when forwarding the
            // id.
            lockerId = extras.getString("BUNDLE_KEY_ID");
            if (lockerId != null) {
                key = KeyManager.getInstance().getKey(lockerId);
            }
        }
    }
    public void initViews() {
        submitButton = findViewById(R.id.submit);
        skipButton = findViewById(R.id.skip_iv);
        submitButton.setOnClickListener(clickListener);
        skipButton.setOnClickListener(clickListener);
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("PARAM_KEY_ID", lockerId);
            // Tag 1 makes PhoneWifiConnectActivity open the lock list after a successful setup.
            bundle.putInt("WIFI_TAG_LOCKER_LIST", 1);
            // Both network checks run on every click, including Skip, where their results are
            // unused.
            boolean phoneWifi = NetworkUtils2.isWifiConnected(SelectWorkWifiActivity.this);
            boolean installedWifi = NetworkUtils2.is5GWifi(SelectWorkWifiActivity.this);
            switch (v.getId()) {
                case R.id.skip_iv:
                    ActivityUtils.startActivity(SelectWorkWifiActivity.this, LockerListActivity.class, bundle);
                    break;
                case R.id.submit:
                    // Phone on Wi-Fi with is5GWifi false goes to the phone screen; no Wi-Fi, or
                    // is5GWifi true, falls through to F2InstallWiFiActivity.
                    if (phoneWifi && !installedWifi) {
                        ActivityUtils.startActivity(SelectWorkWifiActivity.this, PhoneWifiConnectActivity.class, bundle);
                        return;
                    }
                    ActivityUtils.startActivity(SelectWorkWifiActivity.this, F2InstallWiFiActivity.class, bundle);
                    break;
            }
        }
    };
}
