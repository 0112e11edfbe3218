/*
 * Shows the guide screen before fingerprint enrolment. When the confirm button is tapped, it
 * checks the network and then Bluetooth, reporting the first one missing in a dialog. Only when
 * both are available does it start F1sAddFingerActivity, passing on this screen's extras
 * unchanged.
 */
package cn.lorbevio.locker.f1s.fingerprint;

import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.widget.SafeClickListener;

public class F1sAddFingerLeadActivity extends BaseActivity {
    private View confirmButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_fingerprint_title);
        setContentView(R.layout.activity_f1s_add_finger_leadpage);

        initViews();
    }

    public void initViews() {
        confirmButton = findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new SafeClickListener() {

            @Override
            public void onNoMoreClick(View v) {
                // The network is checked first because the next screen depends on both server
                // requests and BLE.
                if (!NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
                    showDialog(getString(R.string.key_detail_name_error_network_exception));
                    return;
                }
                //判断是否已经打开蓝牙
                if (!BleUtils.isBleEnabled(AppContext.getContext())) {
                    showDialog(getString(R.string.please_open_ble));
                    return;
                }
                // This page stays open underneath; the enrolment screen closes it through
                // ActivityUtils.finishActivity on success.
                ActivityUtils.startActivity(F1sAddFingerLeadActivity.this, F1sAddFingerActivity.class, getExtra());
            }
        });
    }
}
