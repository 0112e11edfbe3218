/*
 * Opens the end-date picker for the end date box when it is tapped, by calling the activity's
 * pickEndDate.
 */
package cn.lorbevio.locker.first.history;

import android.view.View;

class UnlockEndDateListener implements View.OnClickListener {
    private final UnlockHistoryActivity activity;

    UnlockEndDateListener(UnlockHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pickEndDate(activity.endDateText);
    }
}
