package cn.lorbevio.locker.inputs;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The date format the older history screens pick their search days in (locker/history); they set
 * the pattern once, when the screen is created.
 */
public class DateHelper {

    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public DateHelper(Context context) {
    }

    public void setPattern(String pattern) {
        format = new SimpleDateFormat(pattern, Locale.getDefault());
    }

    public void setDatePattern(String pattern) {
        setPattern(pattern);
    }
}
