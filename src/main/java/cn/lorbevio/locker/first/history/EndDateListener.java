/*
 * Opens the end-date picker for the end date box when that box is tapped, through the activity's
 * pickEndDate.
 */
package cn.lorbevio.locker.first.history;

import android.view.View;

class EndDateListener implements View.OnClickListener {
    private final NotificationHistoryActivity activity;

    EndDateListener(NotificationHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pickEndDate(activity.endDateText);
    }
}
