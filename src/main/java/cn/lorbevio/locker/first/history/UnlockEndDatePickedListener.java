/*
 * Formats the confirmed day from the dialog's DatePicker into the end date box with the activity's
 * datePattern, then runs UnlockSearchIconListener.search and shows the date bar.
 */
package cn.lorbevio.locker.first.history;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Shows the chosen end date, runs the search and swaps the search button for the date bar.
 */
class UnlockEndDatePickedListener implements DialogInterface.OnClickListener {
    private final UnlockHistoryActivity activity;
    private final DatePickerDialog dialog;

    UnlockEndDatePickedListener(UnlockHistoryActivity activity, DatePickerDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        DatePicker picker = dialog.getDatePicker();
        Calendar cal = Calendar.getInstance();
        cal.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        activity.endDateText.setText(new SimpleDateFormat(activity.datePattern).format(cal.getTime()));
        // The search button hides and the date bar shows even when search rejects the range, since
        // search reports a rejection only through a toast.
        UnlockSearchIconListener.search(activity);
        activity.searchButton.setVisibility(View.GONE);
        activity.selectTimeView.setVisibility(View.VISIBLE);
    }
}
