/*
 * Shows the lead page shown before fingerprint enrolment. Its confirm button opens
 * F2AddFingerActivity only when the network is connected and Bluetooth is enabled; otherwise it
 * shows a toast and the page stays put.
 */
package cn.lorbevio.locker.f2.member.fingerprint;

import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.AppContext;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.widget.SafeClickListener;

public class F2AddFingerLeadActivity extends BaseActivity {

    private View confirmView;

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f2_add_finger_leadpage);
        initViews();
    }

    public void initViews() {
        confirmView = findViewById(R.id.btn_confirm);
        confirmView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View view) {
                if (!NetworkUtils.isConnected(AppContext.get())) {
                    showToast(getString(R.string.key_detail_name_error_network_exception));
                    return;
                }
                if (!BleUtils.isEnabled(AppContext.get())) {
                    showToast(getString(R.string.please_open_ble));
                    return;
                }
                // This activity's own extras are passed on unchanged, so the key and user ids put
                // in by F2AddFingerActivity's confirm button reach the next enrolment. This page
                // does not finish itself.
                ActivityUtils.start(F2AddFingerLeadActivity.this, F2AddFingerActivity.class, getExtra());
            }
        });
    }
}
