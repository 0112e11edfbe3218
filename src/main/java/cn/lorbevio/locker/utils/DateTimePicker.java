/*
 * Lets the user pick a date or a time in a system dialog that opens on what the target view
 * already shows, then writes the pick back into that view. show picks the format by type and
 * parses the view's text into a Calendar. On confirm it updates that Calendar, formats it into the
 * view through picked and tells the listener. Set the formats before calling show, since show
 * captures them.
 */
package cn.lorbevio.locker.utils;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Asks for a date or a time, starting from the one a text view shows, and writes the choice back
 * into that view in the set format.
 */
public class DateTimePicker {

    private final Context context;
    /**
     * Each pattern must be able to parse what it formats, because show reads the view's text back
     * with the same pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private DateTimeChangeListener listener;
    private boolean wholeHour;

    public DateTimePicker(Context context) {
        this.context = context;
    }

    public void setDateFormat(String pattern) {
        dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
    }

    public void setTimeFormat(String pattern) {
        timeFormat = new SimpleDateFormat(pattern, Locale.getDefault());
    }

    public void setOnDateTimeChangeListener(DateTimeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * With true, a picked time drops its minutes.
     */
    public void setWholeHour(boolean wholeHour) {
        this.wholeHour = wholeHour;
    }

    /**
     * The text is set before the listener runs, so the listener can read the new value from the
     * view.
     */
    private void picked(TextView view, SimpleDateFormat format, Calendar calendar) {
        view.setText(format.format(calendar.getTime()));
        if (listener != null) {
            listener.onDataTimeChange();
        }
    }

    public void show(final TextView view, PickerType type) {
        // Captured here, so changing a format while a dialog is open does not change that dialog's
        // result.
        final SimpleDateFormat format = type == PickerType.DATE ? dateFormat : timeFormat;
        final Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(view.getText().toString()));
        } catch (ParseException e) {
            // an empty or foreign text starts from now
        }
        if (type == PickerType.DATE) {
            new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                    // Only year, month and day change; the time of day stays. DatePicker and
                    // Calendar both count months from 0, so the month passes through as is.
                    calendar.set(year, month, dayOfMonth);
                    picked(view, format, calendar);
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        } else {
            // The true argument opens the dialog in 24-hour mode, matching the HH pattern.
            new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    // With wholeHour, a pick of 14:37 is stored as 14:00; the dialog still opens
                    // on the minute from the text.
                    calendar.set(Calendar.MINUTE, wholeHour ? 0 : minute);
                    picked(view, format, calendar);
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
        }
    }
}
