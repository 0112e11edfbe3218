/*
 * Opens the start-date picker on the start date box when it is tapped, through the activity's
 * pickDate.
 */
package cn.lorbevio.locker.first.history;

import android.view.View;

class UnlockStartDateListener implements View.OnClickListener {
    private final UnlockHistoryActivity activity;

    UnlockStartDateListener(UnlockHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pickDate(activity.startDateText);
    }
}
