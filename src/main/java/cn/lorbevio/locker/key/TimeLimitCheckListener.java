package cn.lorbevio.locker.key;

import android.view.View;
import android.widget.CompoundButton;

/**
 * With the time limit off the key has no window and the time rows hide.
 */
class TimeLimitCheckListener implements CompoundButton.OnCheckedChangeListener {

    private final KeyDistributeActivity activity;

    TimeLimitCheckListener(KeyDistributeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.timeLimitEnabled = isChecked;
        int visibility = isChecked ? View.VISIBLE : View.GONE;
        activity.timeSelectView.setVisibility(visibility);
        activity.startTimeArea.setVisibility(visibility);
        activity.endTimeArea.setVisibility(visibility);
    }
}
