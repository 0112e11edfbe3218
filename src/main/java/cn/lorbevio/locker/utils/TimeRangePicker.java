/*
 * Lets the user pick a validity period and hands it to a callback as start and end timestamps plus
 * a label. A ValidityDialog offers choices, and any code other than 0 is passed straight through.
 * Code 0 opens a start-time picker whose result opens an end-time picker given that start time.
 * The callback fires only after a valid choice, and a null callback is tolerated at both exit
 * points.
 */
package cn.lorbevio.locker.utils;

import android.content.Context;

import cn.lorbevio.locker.mvp.widget.DatePickerDialog2;
import cn.lorbevio.locker.mvp.widget.ValidityDialog;

/**
 * 时间范围选择器
 */
public class TimeRangePicker {

    /**
     * 显示时间范围选择器
     *
     * @param context  上下文
     * @param callback 回调函数
     */
    public static void showTimeRangePicker(final Context context, final TimeRangeCallback callback) {
        // 显示时间类型选择对话框
        ValidityDialog dialog = new ValidityDialog(context, new ValidityDialog.OnValiditySelectedListener() {
            @Override
            public void onValiditySelected(int code, final long time, final long endTime, final String label) {
                // 0 表示自定义时间范围
                if (code != 0) {
                    // For preset choices the dialog supplies both times and the label, which are
                    // forwarded unchanged.
                    if (callback != null) {
                        callback.onTimeRangeSelected(time, endTime, label);
                    }
                } else {
                    // 显示开始时间选择器
                    DatePickerDialog2 startPicker = new DatePickerDialog2(
                            context,
                            "开始时间",
                            new DatePickerDialog2.OnDateTimeSetListener() {
                                // startTime and startLabel are captured by the end picker's
                                // listener, so the range is assembled only when the second picker
                                // returns.
                                @Override
                                public void onDateTimeSet(final long startTime, final String startLabel) {
                                    // 显示结束时间选择器
                                    DatePickerDialog2 endPicker = new DatePickerDialog2(
                                            context,
                                            false,
                                            startTime,
                                            "结束时间",
                                            new DatePickerDialog2.OnDateTimeSetListener() {
                                                @Override
                                                public void onDateTimeSet(long endTime, String endLabel) {
                                                    // 校验开始时间和结束时间的合法性
                                                    if (startTime >= endTime) {
                                                        ToastUtils2.showLongToast("结束时间必须晚于开始时间");
                                                        return;
                                                    }

                                                    // Joins both picker labels with " 至 ", e.g. labels A
                                                    // and B give "A 至 B".
                                                    String label = String.format("%s 至 %s", startLabel, endLabel);
                                                    if (callback != null) {
                                                        callback.onTimeRangeSelected(startTime, endTime, label);
                                                    }
                                                }
                                            }
                                    );
                                    // The end picker is created only inside the start picker's
                                    // callback, so the two dialogs appear one after the other.
                                    endPicker.show();
                                }
                            }
                    );
                    startPicker.show();
                }
            }
        });
        dialog.show();
    }

    /**
     * 时间范围选择回调接口
     */
    public interface TimeRangeCallback {
        /**
         * 时间范围选择回调函数
         *
         * @param startTime 开始时间（时间戳）
         * @param endTime   结束时间（时间戳）
         * @param label     时间范围标签
         */
        void onTimeRangeSelected(long startTime, long endTime, String label);
    }
}
