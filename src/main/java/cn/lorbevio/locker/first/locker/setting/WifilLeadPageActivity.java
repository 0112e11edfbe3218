/*
 * Shows the Wi-Fi setting lead page for the key whose id arrives as PARAM_KEY_ID in the launching
 * intent's "extra" bundle. The title and confirm button are wired only when that id is present.
 * The confirm click goes to WifiLeadConfirmListener, which receives this activity.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;

public class WifilLeadPageActivity extends BaseActivity {
    String keyId;

    private View confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_lead_page);

        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
        }
        if (keyId != null) {
            initView();
        }
    }

    public void initView() {
        setTitle(getString(R.string.wifi_setting_lead));

        confirmButton = findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new WifiLeadConfirmListener(this));
    }
}
