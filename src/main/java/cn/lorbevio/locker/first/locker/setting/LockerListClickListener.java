/*
 * Click handler that starts LockerListActivity and then finishes the Wi-Fi page, so going back
 * from the list does not return to it.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.view.View;

import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.first.locker.LockerListActivity;

/**
 * Goes on to the lock list and closes the page.
 */
class LockerListClickListener implements View.OnClickListener {
    private final LockerWifiPageActivity activity;

    LockerListClickListener(LockerWifiPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ActivityUtils.start(activity, LockerListActivity.class);
        activity.finish();
    }
}
