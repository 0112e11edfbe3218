package cn.lorbevio.locker.key;

import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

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
        SimpleDateFormat format = new SimpleDateFormat(SubmitClickListener2.SERVER_TIME_FORMAT);
        SubmitClickListener2.send(activity, Key.TYPE_NORMAL,
                format.format(new Date(Math.max(activity.keyStartTime, System.currentTimeMillis()))),
                format.format(new Date(activity.keyEndTime)));
    }
}
