package cn.lorbevio.locker.first.history;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import cn.lorbevio.locker.R;

/**
 * Loads the next page when the last row shows and the server has more.
 */
class UnlockLastItemVisibleListener implements PullToRefreshBase.OnLastItemVisibleListener {
    private final UnlockHistoryActivity activity;

    UnlockLastItemVisibleListener(UnlockHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLastItemVisible() {
        if (activity.pendingFlag && !activity.querying) {
            activity.showToastMessage(R.string.load_next_page_unlock_history);
            activity.reloadHistory();
        }
    }
}
