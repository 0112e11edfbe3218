/*
 * Five-wheel date and time picker (year, month, day, hour, minute) inflated from a layout, where
 * every wheel selection runs validateSelection. That check first pulls the day back to the month's
 * last day, then moves the whole selection forward when it falls before a lower bound: one minute
 * after selectedTime when that is positive, otherwise the current time unless ignorePast is set.
 * setSelectedDate turns calendar values into wheel indices, and the getters return the wheels'
 * current items.
 */
package cn.lorbevio.locker.mvp.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.widget.wheelview.NumericWheelAdapter;
import cn.lorbevio.locker.mvp.widget.wheelview.OnItemSelectedListener;
import cn.lorbevio.locker.mvp.widget.wheelview.WheelView;
import cn.lorbevio.locker.utils.DateUtils2;

import java.util.Calendar;

public class DatePickerView extends FrameLayout {
    /**
     * The year range also sets the year index offset: setSelectedDate subtracts minYear, so 2024
     * becomes index 34 with the default 1990.
     */
    private int minYear = 1990;//最小年
    private int maxYear = 2100;//最大年
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    /**
     * When positive, an epoch-millisecond lower bound: validateSelection moves any earlier choice
     * to one minute after it.
     */
    public long selectedTime;
    /**
     * Only consulted when selectedTime is not positive; true lets the picker keep times before
     * now.
     */
    public boolean ignorePast;


    public DatePickerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void validateSelection() {
        Calendar monthCal = Calendar.getInstance();
        monthCal.clear();
        // Calendar months are zero-based, hence getMonth() - 1; the day is set to 1 so that only
        // the month's length matters.
        monthCal.set(getYear(), getMonth() - 1, 1);
        int maxDay = monthCal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Example: year 2023 and month 2 give maxDay 28, and a day of 31 sets the day wheel to
        // index 27, the 28th.
        if (getDayOfMonth() > maxDay) {
            dayWheel.setCurrentItem(maxDay - 1);
        }

        // The selection is formatted and parsed back with the "yyyy-MM-dd HH:mm" pattern so it can
        // be compared in milliseconds.
        long nowTime = DateUtils2.parseDateTimeMillis(DateUtils2.formatDateTime(getYear(), getMonth(), getDayOfMonth(), getHour(), getMinute()), "yyyy-MM-dd HH:mm");
        if (selectedTime > 0) {
            Calendar cl = Calendar.getInstance();
            // Adding 60 * 1000 ms makes the earliest allowed time one minute after selectedTime.
            cl.setTimeInMillis(selectedTime + 60 * 1000);
            if (nowTime < cl.getTimeInMillis()) {
                setSelectedDate(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH) + 1,
                        cl.get(Calendar.DAY_OF_MONTH),
                        cl.get(Calendar.HOUR_OF_DAY),
                        cl.get(Calendar.MINUTE));
            }
        } else {
            if (!ignorePast) {
                // Selections earlier than now snap to the current year, month, day, hour and
                // minute.
                if (nowTime < System.currentTimeMillis()) {
                    Calendar cl = Calendar.getInstance();
                    setSelectedDate(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH) + 1,
                            cl.get(Calendar.DAY_OF_MONTH),
                            cl.get(Calendar.HOUR_OF_DAY),
                            cl.get(Calendar.MINUTE));
                }
            }
        }
    }


    private void initViews(Context context) {
        View v = View.inflate(getContext(), R.layout.layout_datepicker, this);

        yearWheel = v.findViewById(R.id.year);
        monthWheel = v.findViewById(R.id.month);
        dayWheel = v.findViewById(R.id.day);
        hourWheel = v.findViewById(R.id.hour);
        minuteWheel = v.findViewById(R.id.minute);

        setMinDate(minYear, 1, 1);
        setMaxDate(maxYear, 12, 31);

        yearWheel.setTextSize(21);
        monthWheel.setTextSize(21);
        dayWheel.setTextSize(21);
        hourWheel.setTextSize(21);
        minuteWheel.setTextSize(21);

        yearWheel.setAdapter(new NumericWheelAdapter(minYear, maxYear, "年"));
        monthWheel.setAdapter(new NumericWheelAdapter(1, 12, "月"));
        // The day wheel always lists 1 to 31; validateSelection clamps choices for shorter months.
        dayWheel.setAdapter(new NumericWheelAdapter(1, 31, "日"));
        hourWheel.setAdapter(new NumericWheelAdapter(0, 23, "时"));
        minuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "分"));

        bindListeners();

    }

    /**
     * Every wheel gets the same handler, so a change on any wheel re-runs the whole check.
     */
    private void bindListeners() {
        yearWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                validateSelection();
            }
        });
        monthWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                validateSelection();
            }
        });
        dayWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                validateSelection();
            }
        });
        hourWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                validateSelection();
            }
        });
        minuteWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                validateSelection();
            }
        });
    }

    //最大日期
    public void setMaxDate(int year, int month, int day) {
        maxYear = year;
        // Rebuilds the year adapter so the wheel covers minYear through the new maxYear.
        yearWheel.setAdapter(new NumericWheelAdapter(minYear, maxYear, "年"));
    }

    //最小日期
    public void setMinDate(int year, int month, int day) {
        minYear = year;
        yearWheel.setAdapter(new NumericWheelAdapter(minYear, maxYear, "年"));
    }

    public void setSelectedDate(int year, int month, int dayOfMonth, int hour, int minute) {
        // Values become zero-based indices: year minus minYear, month and day minus one, hour and
        // minute as given; e.g. 2024-03-05 09:07 with minYear 1990 gives 34, 2, 4, 9, 7.
        yearWheel.setCurrentItem(year - minYear);
        monthWheel.setCurrentItem(month - 1);
        dayWheel.setCurrentItem(dayOfMonth - 1);
        hourWheel.setCurrentItem(hour);// 设置居中显示的数字的index
        minuteWheel.setCurrentItem(minute);
    }


    public String getDate() {
        return new StringBuffer().
                append(yearWheel.getCurrentItem())
                .append("-")
                .append(monthWheel.getCurrentItem())
                .append("-")
                .append(dayWheel.getCurrentItem())
                .append(" ").toString();
    }

    public int getDayOfMonth() {
        return dayWheel.getCurrentItem();
    }


    public int getHour() {
        return hourWheel.getCurrentItem();
    }


    public int getMinute() {
        return minuteWheel.getCurrentItem();
    }


    public int getMonth() {
        return monthWheel.getCurrentItem();
    }


    public int getYear() {
        return yearWheel.getCurrentItem();
    }


    /**
     * Hides or shows only the hour and minute wheels; GONE also frees their layout space.
     */
    public void setTimeVisible(boolean visible) {
        hourWheel.setVisibility(visible ? VISIBLE : GONE);
        minuteWheel.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Cyclic scrolling is applied to the three date wheels; the hour and minute wheels are left
     * unchanged.
     */
    public void setCyclic(boolean cyclic) {
        yearWheel.setCyclic(cyclic);
        monthWheel.setCyclic(cyclic);
        dayWheel.setCyclic(cyclic);
    }


}
