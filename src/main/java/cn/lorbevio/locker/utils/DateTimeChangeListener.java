package cn.lorbevio.locker.utils;

/**
 * Told each time DateTimePicker writes a picked date or time into its view.
 */
public interface DateTimeChangeListener {
    void onDataTimeChange();
}
