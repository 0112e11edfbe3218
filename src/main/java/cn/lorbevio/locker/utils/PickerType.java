package cn.lorbevio.locker.utils;

/**
 * What a {@link DateTimePicker} asks for.
 */
public enum PickerType {
    DATE, TIME
}
