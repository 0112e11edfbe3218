/*
 * Opens the start-date picker on the start date box when it is tapped, through the activity's
 * pickDate.
 */
package cn.lorbevio.locker.first.history;

import android.view.View;

class StartDateListener implements View.OnClickListener {
    private final NotificationHistoryActivity activity;

    StartDateListener(NotificationHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pickDate(activity.startDateText);
    }
}
