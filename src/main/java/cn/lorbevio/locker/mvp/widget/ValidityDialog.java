/*
 * A slide-up list of validity periods. Tapping a row reports a start of now, an end of now plus
 * that row's fixed duration, and a "start 至 end" string, then closes the sheet. Cancel only closes
 * it.
 */
package cn.lorbevio.locker.mvp.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.adapter.StringListAdapter;
import cn.lorbevio.locker.utils.DateUtils2;

import com.blankj.utilcode.util.TimeUtils;

import java.util.Arrays;

/**
 * 有效期选择
 */

public class ValidityDialog extends SlideUpDialog {
    private static final String[] labels = new String[]{"自定义时间段", "一天有效", "一周有效", "一月有效", "一年有效"};
    /**
     * Durations match labels by index. Index 0, the custom range, adds 0, so start equals end. A
     * month counts as 30 days and a year as 365. The l suffix makes each product a long, since 365
     * days is 31,536,000,000 ms, above the int range.
     */
    private static final long[] durations = new long[]{0L, 24 * 3600_000l, 7 * 24 * 3600_000l, 30 * 24 * 3600_000l, 365 * 24 * 3600_000l};

    public interface OnValiditySelectedListener {
        void onValiditySelected(int index, long startTime, long endTime, String interval);
    }

    public ValidityDialog(Context context, OnValiditySelectedListener listener) {
        this(context, labels, listener);
    }

    /**
     * Durations are looked up by the tapped position, so a custom labels array must follow the
     * same order and hold at most five entries.
     */
    public ValidityDialog(Context context, String[] labels, final OnValiditySelectedListener listener) {
        super(context, R.layout.dialog_bottom_list);
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ListView listView = (ListView) findViewById(R.id.validities);
        listView.setAdapter(new StringListAdapter(context, Arrays.asList(labels)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                if (listener != null) {
                    long startTime = TimeUtils.getNowMills();
                    long endTime = startTime + durations[index];
                    // Both ends use DateUtils2's minute format; for example, 一天有效 yields the start
                    // and the start plus 24 hours.
                    String interval = String.format("%s 至 %s", DateUtils2.formatDateTimeMinute(startTime), DateUtils2.formatDateTimeMinute(endTime));
                    listener.onValiditySelected(index, startTime, endTime, interval);
                }
                dismiss();
            }
        });
    }
}
