package cn.lorbevio.locker.first.history;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import cn.lorbevio.locker.R;

/**
 * Loads the next page when the last row shows and the server has more.
 */
class LastItemVisibleListener implements PullToRefreshBase.OnLastItemVisibleListener {
    private final NotificationHistoryActivity activity;

    LastItemVisibleListener(NotificationHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLastItemVisible() {
        if (activity.pendingRefresh && !activity.querying) {
            activity.showToastMessage(R.string.load_next_page_notification_history);
            activity.reloadHistory();
        }
    }
}
