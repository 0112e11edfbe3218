/*
 * Click handler that passes the submit tap to the manager details activity, which performs the
 * nickname update itself.
 */
package cn.lorbevio.locker.first.member;

import android.view.View;

/**
 * Saves the manager's new nickname.
 */
class ManageMemberSubmitListener implements View.OnClickListener {
    private final ManageMemeberDetailsActivity activity;

    ManageMemberSubmitListener(ManageMemeberDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.updateNickname();
    }
}
