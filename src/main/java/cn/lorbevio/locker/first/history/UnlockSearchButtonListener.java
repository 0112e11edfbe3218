package cn.lorbevio.locker.first.history;

import android.view.View;

/**
 * The search button starts the date choice: start date first, then the end date.
 */
class UnlockSearchButtonListener implements View.OnClickListener {
    private final UnlockHistoryActivity activity;

    UnlockSearchButtonListener(UnlockHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pickDate(activity.startDateText);
    }
}
