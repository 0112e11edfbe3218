/*
 * Formats and parses dates for display, creating a new SimpleDateFormat on each call and using the
 * default time zone: day strings, today/yesterday labels, picker results and minute-precision
 * stamps.
 */
package cn.lorbevio.locker.utils;

import com.blankj.utilcode.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils2 {

    public static String getNowWithMillis() {
        // Produces month, day and time with milliseconds, for example "03-05 14:07:09 | 042".
        return new SimpleDateFormat("MM-dd HH:mm:ss | SSS", Locale.CHINESE).format(new Date());
    }

    public static String formatDate(long date) {
        // format(Object) receives the boxed long and treats it as epoch milliseconds.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(date);
    }

    public static String formatDateWithPattern(long date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINESE).format(new Date(date));
    }

    public static String getTodayDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(new Date());
    }

    public static String getYesterdayDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls the month and year over, so on the first of a month this gives the
        // last day of the month before.
        calendar.add(Calendar.DATE, -1);
        Date date = calendar.getTime();
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(date);
    }

    /**
     * 今天、昨天的显示为文字，其他显示年月日
     */
    public static String formatDayRelative(long date) {
        // The comparison is by formatted day string, so any time on the same calendar day matches,
        // not a 24-hour window.
        String today = getTodayDate();
        String yesterday = getYesterdayDate();
        String temp = formatDate(date);
        if (today.equals(temp)) {
            temp = "今天";
        } else if (yesterday.equals(temp)) {
            temp = "昨天";
        }
        return temp;
    }

    /**
     * 日期控件输入框点击后 时间选择 输出结果 年月日时分
     */
    public static String formatDateTime(int year, int month, int day, int hour, int minute) {
        // The month is printed exactly as passed, so it must already be 1-based. Month 3, day 5,
        // hour 9 and minute 7 give "03-05 09:07" after the year and a dash.
        String monthStr = String.valueOf(month);
        if (month < 10) {
            monthStr = "0" + month;
        }
        String dayStr = String.valueOf(day);
        if (day < 10) {
            dayStr = "0" + day;
        }

        String hourStr = String.valueOf(hour);
        if (hour < 10) {
            hourStr = "0" + hour;
        }

        String minuteStr = String.valueOf(minute);
        if (minute < 10) {
            minuteStr = "0" + minute;
        }
        //返回到输入框中的值
        String dateTimeStr = String.format("%s-%s-%s %s:%s", year, monthStr, dayStr, hourStr, minuteStr);
        return dateTimeStr;
    }

    public static long parseDateTimeMillis(String datetime, String pattern) {
        // Parsing is delegated to utilcode's TimeUtils with a caller-chosen pattern. Unlike
        // ByteUtils.parseDateMillis, no failure value is set here.
        return TimeUtils.string2Millis(datetime, new SimpleDateFormat(pattern, Locale.CHINA));
    }

    public static String formatDateTimeMinute(long millis) {
        // Minute precision: seconds are truncated, not rounded.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        Date date = new Date(millis);
        return format.format(date);
    }

}
