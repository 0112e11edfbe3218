/*
 * Reads the confirmed day from the dialog's DatePicker, formats it with the activity's
 * datePattern, and hands off to SearchIconClickListener.search before showing the date bar.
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
class EndDatePickedListener implements DialogInterface.OnClickListener {
    private final NotificationHistoryActivity activity;
    private final DatePickerDialog dialog;

    EndDatePickedListener(NotificationHistoryActivity activity, DatePickerDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        DatePicker picker = dialog.getDatePicker();
        Calendar cal = Calendar.getInstance();
        // DatePicker and Calendar both count months from zero, so the month passes straight
        // through. The time of day stays at the current time, and only what datePattern prints
        // reaches the box.
        cal.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        activity.endDateText.setText(new SimpleDateFormat(activity.datePattern).format(cal.getTime()));
        // The button swap below runs even when search rejects the dates.
        SearchIconClickListener.search(activity);
        activity.searchButton.setVisibility(View.GONE);
        activity.selectTimeView.setVisibility(View.VISIBLE);
    }
}
