package cn.lorbevio.locker.first.locker.setting;

import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.first.wifi.InstallWifiActivity;

/**
 * Goes on to the lock's Wi-Fi setup with the same key and closes the guide.
 */
class WifiLeadConfirmListener implements View.OnClickListener {
    private final WifilLeadPageActivity activity;

    WifiLeadConfirmListener(WifilLeadPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Bundle param = new Bundle();
        param.putString("PARAM_KEY_ID", activity.keyId);
        ActivityUtils.startActivity(activity, InstallWifiActivity.class, param);
        activity.finish();
    }
}
