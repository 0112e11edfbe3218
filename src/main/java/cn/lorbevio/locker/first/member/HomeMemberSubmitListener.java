/*
 * Click handler that passes the submit tap to the home member details activity, which performs the
 * nickname update itself.
 */
package cn.lorbevio.locker.first.member;

import android.view.View;

/**
 * Saves the member's new nickname.
 */
class HomeMemberSubmitListener implements View.OnClickListener {
    private final HomeMemeberDetailsActivity activity;

    HomeMemberSubmitListener(HomeMemeberDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.updateNickname();
    }
}
