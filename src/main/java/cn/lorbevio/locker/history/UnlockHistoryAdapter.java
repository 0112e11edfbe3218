/*
 * List adapter that reads the activity's histories field on every call. Replacing that list and
 * calling notifyDataSetChanged is therefore enough to refresh, and a null list shows as empty.
 * Each row shows the unlock type and the time. The third column holds the user id for type 0 and
 * the slot for any other type.
 */
package cn.lorbevio.locker.history;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.locker.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row per stored record: how the door was opened, when, and the slot (password, card…).
 */
class UnlockHistoryAdapter extends BaseAdapter {

    private final SyncUnlockHistoryActivity activity;

    UnlockHistoryAdapter(SyncUnlockHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.histories == null ? 0 : activity.histories.size();
    }

    @Override
    public UnlockHistory getItem(int position) {
        return activity.histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given, otherwise inflates a new one.
        View view = convertView != null ? convertView
                : View.inflate(activity, R.layout.activity_test_unlock_history_item, null);
        // The unlock time is stored in seconds and multiplied by 1000 for Date, so 60 becomes one
        // minute after the epoch in local time. A slot number of 10 shows as 0x000a.
        UnlockHistory history = getItem(position);
        // Named as test/SyncUnlockHistoryActivity names them; other types stay a number.
        int type = history.getUnlockerType();
        ((TextView) view.findViewById(R.id.unlock_type)).setText(type == 0 ? "App" : type == 1 ? "按键密码"
                : type == 2 ? "一次性" : type == 4 ? "时效密码" : String.valueOf(type));
        ((TextView) view.findViewById(R.id.unlock_time)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(history.getUnlockTime() * 1000L)));
        ((TextView) view.findViewById(R.id.who_unlock)).setText(type == 0 ? history.getUserId()
                : String.format("0x%04x", history.getLockerPos()));
        return view;
    }
}
