/*
 * Checks the two date boxes against several rules, each failure ending in a toast, then resets the
 * adapter and paging and asks the activity to reload from page 1. UnlockEndDatePickedListener also
 * calls search, so both paths apply the same checks.
 */
package cn.lorbevio.locker.first.history;

import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.old.Constants;

/**
 * Runs a new query over the two dates shown: at most 30 days back and, for lock types 1 and 64,
 * not before the start of a member's key.
 */
class UnlockSearchIconListener implements View.OnClickListener {
    /**
     * 30 days in milliseconds: 2,592,000,000.
     */
    static final long MAX_RANGE_MILLIS = 30L * 24 * 60 * 60 * 1000;

    private final UnlockHistoryActivity activity;

    UnlockSearchIconListener(UnlockHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        search(activity);
    }

    static void search(UnlockHistoryActivity activity) {
        SimpleDateFormat format = new SimpleDateFormat(activity.datePattern);
        long start;
        long end;
        try {
            start = format.parse(activity.startDateText.getText().toString()).getTime();
            // Adding one day (86,400,000 ms) makes the end date inclusive, so equal dates in both
            // boxes pass the start < end check.
            end = format.parse(activity.endDateText.getText().toString()).getTime() + 24 * 3600 * 1000L;
        } catch (ParseException e) {
            activity.showToastMessage(R.string.dialog_history_time_error);
            return;
        }
        if (start >= end) {
            activity.showToastMessage(R.string.dialog_history_time_error);
            return;
        }
        // Measured from now, not from the end date: a start 31 days ago fails even when the end is
        // yesterday.
        if (System.currentTimeMillis() - start > MAX_RANGE_MILLIS) {
            activity.showToastMessage(R.string.dialog_history_time_more_30);
            return;
        }
        int lockerType = activity.lockerKey.getLockerType();
        // Applies only to keys whose type is not 1; such a key cannot search from before its own
        // start time.
        if ((lockerType == Constants.LOCKER_TYPE_BLE || lockerType == Constants.LOCKER_TYPE_F0) && activity.lockerKey.getType() != 1
                && activity.lockerKey.getStartTime() > start) {
            activity.showToastMessage(R.string.dialog_history_time_than_expire);
            return;
        }
        activity.showProgressDialogIntederminate(false);
        activity.historyAdapter.reset();
        activity.historyAdapter.notifyDataSetChanged();
        activity.pageNumber = 1;
        activity.pendingFlag = false;
        activity.startTime = start;
        activity.endTime = end;
        activity.reloadHistory();
    }
}
