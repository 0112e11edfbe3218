/*
 * Checks the two date boxes and, if they form a valid range, resets the adapter and paging on the
 * activity and asks it to reload from page 1. The end-date picker calls search directly, so the
 * date check and reset are the same for both entry points.
 */
package cn.lorbevio.locker.first.history;

import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import cn.lorbevio.locker.R;

/**
 * Runs a new query over the two dates shown, from page 1.
 */
class SearchIconClickListener implements View.OnClickListener {
    private final NotificationHistoryActivity activity;

    SearchIconClickListener(NotificationHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        search(activity);
    }

    static void search(NotificationHistoryActivity activity) {
        SimpleDateFormat format = new SimpleDateFormat(activity.datePattern);
        long start;
        long end;
        try {
            start = format.parse(activity.startDateText.getText().toString()).getTime();
            // One day (86,400,000 ms) is added to the end, so the end day is included and equal
            // dates in both boxes still give start < end.
            end = format.parse(activity.endDateText.getText().toString()).getTime() + 24 * 3600 * 1000L;
        } catch (ParseException e) {
            activity.showToastMessage(R.string.dialog_history_time_error);
            return;
        }
        if (start >= end) {
            activity.showToastMessage(R.string.dialog_history_time_error);
            return;
        }
        activity.showProgressDialogIntederminate(false);
        activity.historyAdapter.reset();
        activity.historyAdapter.notifyDataSetChanged();
        activity.currentPage = 1;
        activity.pendingRefresh = false;
        activity.startTime = start;
        activity.endTime = end;
        activity.reloadHistory();
    }
}
