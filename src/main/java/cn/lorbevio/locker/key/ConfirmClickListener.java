package cn.lorbevio.locker.key;

import android.view.View;

/**
 * Shares the key as it is (action 1): a member's key for the phone typed, in the window of the
 * key it comes from.
 */
class ConfirmClickListener implements View.OnClickListener {

    private final KeyDistributeActivity activity;

    ConfirmClickListener(KeyDistributeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.timeLimitEnabled = false;
        if (!activity.checkInput(true)) {
            return;
        }
        DistributeClickListener.send(activity, false, Math.max(activity.keyStartTime, System.currentTimeMillis()),
                activity.keyEndTime);
    }
}
