/*
 * Shows lock history records as two-line rows: the first line joins the event name and message
 * with a space, and the second prints opTime as a local timestamp. The record list starts empty
 * and is replaced as a whole by setData or clear.
 */
package cn.lorbevio.locker.f2.setting;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.locker.locker.history.HistoryRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Notification history of an F2 lock: the event and its text, then the time.
 */
public class HistoryAdapter extends BaseAdapter {
    private List<HistoryRecord> records = new ArrayList<HistoryRecord>();

    /**
     * Only stores the reference; the caller calls notifyDataSetChanged afterwards to redraw.
     */
    public void setData(List<HistoryRecord> records) {
        this.records = records;
    }

    public void clear() {
        // A fresh list replaces the old one instead of emptying it, so a list handed in through
        // setData is left as it was.
        records = new ArrayList<HistoryRecord>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), android.R.layout.simple_list_item_2, null);
        }
        HistoryRecord record = records.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(record.getEventName() + " " + record.message);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(record.opTime)));
        return convertView;
    }
}
