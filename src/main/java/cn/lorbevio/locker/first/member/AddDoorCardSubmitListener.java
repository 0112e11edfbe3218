package cn.lorbevio.locker.first.member;

import android.view.View;

/**
 * Asks for the card's name before the lock waits for the card.
 */
class AddDoorCardSubmitListener implements View.OnClickListener {
    private final AddDoorCardMemeberActivity activity;

    AddDoorCardSubmitListener(AddDoorCardMemeberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.postDelayedTask();
    }
}
