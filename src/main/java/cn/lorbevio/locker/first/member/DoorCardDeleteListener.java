/*
 * Starts card deletion from a click. DOOR_DELETE is logged on every click. With no network,
 * network_exception is shown; otherwise unbindDoor is called.
 */
package cn.lorbevio.locker.first.member;

import android.view.View;

import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.inputs.AnalyticsEvents;

/**
 * Deleting a card starts with the server's delete command for it.
 */
class DoorCardDeleteListener implements View.OnClickListener {
    private final DoorCardMemeberDetailsActivity activity;

    DoorCardDeleteListener(DoorCardMemeberDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        StatisticUtil.onEvent(AnalyticsEvents.DOOR_DELETE, null);
        // The check comes after logging, so clicks made while offline are still counted.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            activity.showDialog(activity.getString(R.string.network_exception));
            return;
        }
        activity.unbindDoor();
    }
}
