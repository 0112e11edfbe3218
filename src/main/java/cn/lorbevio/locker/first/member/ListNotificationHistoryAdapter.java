/*
 * Backs a list view of notification history entries, one row per distinct start time, showing the
 * entry's type and its start time as date plus hour and minute. addHistory appends entries and
 * refreshHistory replaces the contents. Both key each entry by its start time turned into a
 * string, store the item in a map, and record row order in a separate id list. getCount, getItem
 * and getView read through that list, and removeItem drops an id from both structures.
 */
package cn.lorbevio.locker.first.member;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.history.NotificationHistoryItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ListNotificationHistoryAdapter extends BaseAdapter {

    Context context;

    /**
     * One entry per start-time id; a later entry with the same start time replaces the earlier
     * one.
     */
    private HashMap<String, NotificationHistoryItem> mKeys = new HashMap<>();
    private ArrayList<String> mKeyIds = new ArrayList<>();


    public ListNotificationHistoryAdapter(Context context) {
        this.context = context;

    }

    /**
     * An entry whose start time is already known updates the stored item but keeps its old row.
     * For example, two entries both starting at 1000 give one row, which shows the second entry.
     */
    public void addHistory(ArrayList<NotificationHistoryItem> keys) {
        if (keys != null) {
            for (NotificationHistoryItem key : keys) {
                if (key != null) {
                    String keyId = key.getStartTime()+"";
                    if (!mKeys.containsKey(keyId)) {
                        mKeyIds.add(keyId);
                    }
                    mKeys.put(keyId, key);
                }
            }
        }
    }

    public void refreshHistory(ArrayList<NotificationHistoryItem> keys) {
        // A null or empty list leaves the current rows untouched instead of clearing them.
        if(keys!= null && keys.size() > 0) {
            mKeyIds.clear();
            mKeys.clear();
            for (NotificationHistoryItem key : keys) {
                if (key != null) {
                    String keyId = key.getStartTime() + "";
                    // Duplicate start times within the new list still collapse to one row, at the
                    // position where that start time first appears.
                    if (!mKeys.containsKey(keyId)) {
                        mKeyIds.add(keyId);
                    }
                    mKeys.put(keyId, key);
                }
            }
        }
    }

    /**
     * 根据id删除key
     *
     * @param keyId
     */
    public void removeItem(String keyId) {
        // An absent id leaves both collections unchanged.
        mKeyIds.remove(keyId);
        mKeys.remove(keyId);
    }

    @Override
    public int getCount() {
        return mKeyIds.size();
    }

    @Override
    public NotificationHistoryItem getItem(int position) {
        // Throws for positions outside 0 to getCount() minus one.
        return mKeys.get(mKeyIds.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotificationHistoryItem key = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(GoPlusApplication.getApplication(), R.layout.activity_home_unlock_history_item, null);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            DateFormat tf = new SimpleDateFormat("HH:mm");
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.user);
            holder.time = (TextView) convertView.findViewById(R.id.time);

            convertView = ViewUtils.applyRippleEffect(convertView, Color.argb(16, 0, 0, 0));
            // Tagging the returned ripple view lets the convertView branch read the holder back
            // when the row is recycled.
            convertView.setTag(holder);
            PlatformUtils.applyFonts(GoPlusApplication.getApplication(), convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(key.getType());
        // The start time is passed straight to format, which DateFormat accepts when the value is
        // a Number and reads as milliseconds since the epoch. A new formatter is built for each
        // row.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String times = format.format(key.getStartTime());
        holder.time.setText(times);

        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView time;
        TextView type;
    }

}
