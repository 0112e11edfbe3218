/*
 * Click handler that opens FirstLockerSettingActivity for the page's keyId with PARAM_NORMAL_MODE
 * set to true. It then finishes the Wi-Fi page so that page is not left in the back stack.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.utils.ActivityUtils;

/**
 * Opens the lock's settings in normal mode and closes the page.
 */
class LockerSettingClickListener implements View.OnClickListener {
    private final LockerWifiPageActivity activity;

    LockerSettingClickListener(LockerWifiPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_KEY_ID", activity.keyId);
        bundle.putBoolean("PARAM_NORMAL_MODE", true);
        ActivityUtils.start(activity, FirstLockerSettingActivity.class, bundle);
        activity.finish();
    }
}
