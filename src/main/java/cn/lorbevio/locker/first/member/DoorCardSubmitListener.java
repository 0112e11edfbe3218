/*
 * Forwards each click to updateNickname on the card-details activity, with no checks of its own.
 */
package cn.lorbevio.locker.first.member;

import android.view.View;

/**
 * Saves the card's new name.
 */
class DoorCardSubmitListener implements View.OnClickListener {
    private final DoorCardMemeberDetailsActivity activity;

    DoorCardSubmitListener(DoorCardMemeberDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.updateNickname();
    }
}
