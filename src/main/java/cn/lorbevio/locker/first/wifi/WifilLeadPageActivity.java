/*
 * Guides the user into WiFi setup for one stored key. It looks the key up from the launch extras
 * and shows one of two instruction layouts, chosen by the key's locker type. On confirm it opens
 * the matching setup screen. F1S lockers must first pass a network and Bluetooth check, and this
 * screen stays on the back stack; other lockers go straight on and this screen finishes.
 */
package cn.lorbevio.locker.first.wifi;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.f1s.setting.F1sInstallWiFiActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.Constants;

/**
 * WiFi引导界面
 */
public class WifilLeadPageActivity extends BaseActivity {

    private String keyId;
    private Key key;
    private View confirmButton;

    private LinearLayout notF1sWifiLayout, f1sWifiLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_lead_page);

        // The key ID comes inside a nested bundle under "extra". If the ID or the stored key is
        // missing, initViews never runs, so the screen keeps the bare layout with no title and no
        // button listener.
        Bundle param = getIntent().getBundleExtra("extra");
        if (param != null) {
            keyId = param.getString("PARAM_KEY_ID");
        }

        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKey(keyId);
        }

        if (key != null) {
            initViews();
        }
    }

    public void initViews() {
        setTitle(getString(R.string.wifi_setting_lead));
        notF1sWifiLayout = (LinearLayout) findViewById(R.id.ll_not_f1s_wifi);
        f1sWifiLayout = (LinearLayout) findViewById(R.id.ll_f1s_wifi);
        if(key.getLockerType() == Constants.LOCKER_TYPE_F1S){
            notF1sWifiLayout.setVisibility(View.GONE);
            f1sWifiLayout.setVisibility(View.VISIBLE);
        }else {
            notF1sWifiLayout.setVisibility(View.VISIBLE);
            f1sWifiLayout.setVisibility(View.GONE);
        }
        confirmButton = findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle param = new Bundle();
                param.putString("PARAM_KEY_ID", keyId);
                // Repeats the locker-type test used for the layouts, so the button always opens
                // the setup screen that matches the instructions shown.
                if (key.getLockerType() == Constants.LOCKER_TYPE_F1S){
                    if (checkBleAndNetwork()) {
                        ActivityUtils.startActivity(WifilLeadPageActivity.this, F1sInstallWiFiActivity.class, param);
                    }
                }else {
                    ActivityUtils.startActivity(WifilLeadPageActivity.this,
                            InstallWifiActivity.class, param);
                    finish();
                }


            }
        });
    }

    /**
     * 检测蓝牙和网络是否正常
     * */
    private boolean checkBleAndNetwork() {
        int resId;
        // Network is checked before Bluetooth, so when both are off only the network message
        // appears. The dialog is shown only when a check fails.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            resId = R.string.key_detail_name_error_network_exception;
        } else if (!BleUtils.isBleEnabled(WifilLeadPageActivity.this)) {
            resId = R.string.please_open_ble;
        } else {
            return true;
        }
        showDialog(getString(resId));
        return false;
    }
}
