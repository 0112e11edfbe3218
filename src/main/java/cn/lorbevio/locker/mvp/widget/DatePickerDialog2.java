/*
 * A slide-up date and time picker. Every constructor funnels into the full one, which sets up a
 * DatePickerView with a year range, a preselected moment and whether the time columns show. On
 * confirm, the view's fields are formatted into a string, which is parsed back into epoch millis,
 * and both go to the listener before the sheet closes. Cancel only closes it.
 */
package cn.lorbevio.locker.mvp.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.utils.DateUtils2;

import java.util.Calendar;

public class DatePickerDialog2 extends SlideUpDialog {
    public interface OnDateTimeSetListener {
        void onDateTimeSet(long dateTimeMillis, String dateTime);
    }

    public DatePickerDialog2(Context context, @NonNull String title,
                             final OnDateTimeSetListener listener) {
        // Defaults: the range runs from the current year to 2035, nothing is preselected (0), past
        // dates are allowed and the time columns are shown.
        this(context, false, 0, title, Calendar.getInstance().get(Calendar.YEAR), 2035,
                true, listener);
    }

    public DatePickerDialog2(Context context, boolean ignorePast, long selectedTime, @NonNull String title,
                             final OnDateTimeSetListener listener) {
        this(context, ignorePast, selectedTime, title, Calendar.getInstance().get(Calendar.YEAR), 2035,
                true, listener);
    }

    public DatePickerDialog2(Context context, boolean ignorePast, @NonNull String title,
                             int minYear, int maxYear, final OnDateTimeSetListener listener) {
        // This overload shows the date only (timeVisible false) and preselects nothing.
        this(context, ignorePast, 0, title, minYear, maxYear, false, listener);
    }

    public DatePickerDialog2(Context context, boolean ignorePast, long selectedTime,
                             @NonNull String title, int minYear, int maxYear, boolean timeVisible, final OnDateTimeSetListener listener) {
        super(context, R.layout.dialog_pick_date);

        final DatePickerView datePickerView = (DatePickerView) findViewById(R.id.datePicker);
        datePickerView.selectedTime = selectedTime;
        datePickerView.setTimeVisible(timeVisible);
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1; the view takes months 1–12, as
        // setMaxDate(maxYear, 12, 31) shows. The lower bound keeps minYear but uses today's month
        // and day.
        datePickerView.setMinDate(minYear, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
        datePickerView.setMaxDate(maxYear, 12, 31);
        datePickerView.ignorePast = ignorePast;
        // A positive selectedTime preselects that moment plus one hour, so 10:20 preselects 11:20.
        // Otherwise the current time is preselected.
        if (selectedTime > 0) {
            calendar.setTimeInMillis(selectedTime + 3600_000l);
        }
        datePickerView.setSelectedDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(title);

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null listener, confirm just closes the sheet.
                if (listener != null) {
                    String dateTime = DateUtils2.formatDateTime(datePickerView.getYear(), datePickerView.getMonth(),
                            datePickerView.getDayOfMonth(), datePickerView.getHour(), datePickerView.getMinute());
                    // The millis come from parsing the string with pattern yyyy-MM-dd HH:mm, so
                    // they carry no seconds or milliseconds.
                    long dateTimeMillis = DateUtils2.parseDateTimeMillis(dateTime, "yyyy-MM-dd HH:mm");
                    listener.onDateTimeSet(dateTimeMillis, dateTime);
                }
                dismiss();
            }
        });
    }
}
