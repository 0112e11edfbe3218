/*
 * Pull-to-refresh listener for the one-time password list. Each pull calls the activity's
 * requestPasswordList, and the listener keeps no state beyond the activity reference.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pulling the list down asks the server again.
 */
class PasswordRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
    private final LockerSetOnePasswordActivity activity;

    PasswordRefreshListener(LockerSetOnePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        activity.requestPasswordList();
    }
}
