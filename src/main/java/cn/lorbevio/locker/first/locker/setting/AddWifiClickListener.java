package cn.lorbevio.locker.first.locker.setting;

import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.utils.ActivityUtils;

/**
 * Opens the Wi-Fi lead page for the page's lock and closes the page, as first/wifi's copy does.
 */
class AddWifiClickListener implements View.OnClickListener {
    private final LockerWifiPageActivity activity;

    AddWifiClickListener(LockerWifiPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_KEY_ID", activity.keyId);
        ActivityUtils.start(activity, WifilLeadPageActivity.class, bundle);
        activity.finish();
    }
}
