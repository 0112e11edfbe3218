package cn.lorbevio.locker.first.member;

import android.view.View;

/**
 * Asks before the member loses access to the lock.
 */
class HomeMemberDeleteListener implements View.OnClickListener {
    private final HomeMemeberDetailsActivity activity;

    HomeMemberDeleteListener(HomeMemeberDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showDeleteDialog();
    }
}
