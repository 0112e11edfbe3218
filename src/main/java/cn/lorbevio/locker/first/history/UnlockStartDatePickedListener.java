/*
 * Formats the confirmed day from the dialog's DatePicker into the start date box with the
 * activity's datePattern, then opens the end-date picker at once.
 */
package cn.lorbevio.locker.first.history;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Shows the chosen start date, then asks for the end date.
 */
class UnlockStartDatePickedListener implements DialogInterface.OnClickListener {
    private final UnlockHistoryActivity activity;
    private final DatePickerDialog dialog;

    UnlockStartDatePickedListener(UnlockHistoryActivity activity, DatePickerDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        DatePicker picker = dialog.getDatePicker();
        Calendar cal = Calendar.getInstance();
        // Month indexes are zero-based in both DatePicker and Calendar, so they pass through
        // unchanged; the time of day stays at the current time.
        cal.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        activity.startDateText.setText(new SimpleDateFormat(activity.datePattern).format(cal.getTime()));
        activity.pickEndDate(activity.endDateText);
    }
}
