/*
 * Shows notification history in a pinned-header RecyclerView, grouped under day headers with the
 * newest first. setNotifications adds incoming rows to everything received so far, sorts the whole
 * set by op time and rebuilds the flat displayItems list of headers and messages. clearAll empties
 * all three lists. View type 1 marks a header and 0 a message, and getItemViewType,
 * isHeaderPosition, onCreateViewHolder and onBindViewHolder all branch on that value.
 */
package cn.lorbevio.locker.mvp.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lorbevio.locker.bean.result.NotificationResult;
import cn.lorbevio.locker.mvp.widget.pinnedheader.PinnedHeaderAdapter;
import cn.lorbevio.locker.utils.DateUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import cn.lorbevio.locker.R;

public class NotificationAdapter extends PinnedHeaderAdapter<RecyclerView.ViewHolder> {

    private ArrayList<NotificationItem> displayItems = new ArrayList<>();
    private ArrayList<NotificationItem> stickyHeaders = new ArrayList<>();
    private ArrayList<NotificationResult.NotificationRow> notifications = new ArrayList<>();

    // the parameter is not used
    public NotificationAdapter(short type) {
    }

    @Override
    public boolean isHeaderPosition(int pos) {
        return getItemViewType(pos) == 1;
    }

    /**
     * Appends rather than replaces, so repeated calls such as paging accumulate, and every call
     * rebuilds the display from the full set. A null argument changes nothing and skips the
     * notify. Synchronized with clearAll so a rebuild and a clear cannot interleave on the shared
     * lists.
     */
    public synchronized void setNotifications(List<NotificationResult.NotificationRow> notifications) {
        if (notifications == null) return;
        this.notifications.addAll(notifications);
        displayItems.clear();
        stickyHeaders.clear();
        NotificationResult.NotificationRow[] sortedNotifications = this.notifications.toArray(new NotificationResult.NotificationRow[this.notifications.size()]);
        // Sorts descending by op time, newest first; a pair with a null row compares as equal.
        Arrays.sort(sortedNotifications, new Comparator<NotificationResult.NotificationRow>() {
            @Override
            public int compare(NotificationResult.NotificationRow o1, NotificationResult.NotificationRow o2) {
                if (o1 != null && o2 != null) {
                    return Long.valueOf(o2.getContent().getOp_time()).compareTo(Long.valueOf(o1.getContent().getOp_time()));
                }
                return 0;
            }
        });
        ArrayList<NotificationItem> headers = new ArrayList<>();
        //用于归类通知到日期
        HashMap<String, ArrayList<NotificationItem>> classify = new HashMap<>();
        // Rows arrive newest first, so the first row seen for a day creates that day's header.
        // Headers therefore run in descending day order, and each one carries the time of its
        // day's newest row. Example: today 10:00 and 08:00 plus yesterday 22:00 give
        // header(today), 10:00, 08:00, header(yesterday), 22:00.
        for (NotificationResult.NotificationRow notificationRow : sortedNotifications) {
            String date = DateUtils2.formatDateWithPattern(Long.valueOf(notificationRow.getContent().getOp_time()), "yyyy-MM-dd");
            ArrayList<NotificationItem> items = classify.get(date);
            if (items == null) {
                items = new ArrayList<>();
                classify.put(date, items);
                headers.add(new NotificationItem(Long.valueOf(notificationRow.getContent().getOp_time())));
            }
            items.add(new NotificationItem(notificationRow));
        }
        for (NotificationAdapter.NotificationItem header : headers) {
            stickyHeaders.add(header);
            displayItems.add(header);
            ArrayList<NotificationItem> items = classify.get(DateUtils2.formatDateWithPattern(header.time, "yyyy-MM-dd"));
            for (NotificationAdapter.NotificationItem item : items) {
                // Only the last message of each day gets read set to true. Binding hides the
                // divider for it, so no divider is drawn right before the next header. indexOf
                // finds each item by reference, since NotificationItem does not override equals.
                if (items.indexOf(item) == items.size() - 1) {
                    item.setRead(true);
                } else {
                    item.setRead(false);
                }
                displayItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public NotificationItem getItem(int position) {
        return displayItems.get(position);
    }

    public synchronized void clearAll() {
        notifications.clear();
        displayItems.clear();
        stickyHeaders.clear();
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Items built with the time-only constructor keep the default type 1 as headers; the row
        // constructor sets 0.
        return getItem(position).getType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        NotificationItem item = getItem(position);
        if (item.getType() == 0) {
            MessageViewHolder viewHolder = (MessageViewHolder) holder;
            viewHolder.contentText.setText(item.getRow().getContent().getMsg());
            if (item.isRead()) {
                viewHolder.divider.setVisibility(View.GONE);
            } else {
                viewHolder.divider.setVisibility(View.VISIBLE);
            }
            // Messages show only hour and minute; the day comes from the header text, which
            // formatDayRelative renders.
            viewHolder.timeText.setText(DateUtils2.formatDateWithPattern(item.time, "HH:mm"));
        } else {
            TimeViewHolder viewHolder = (TimeViewHolder) holder;
            viewHolder.timeText.setText(DateUtils2.formatDayRelative(item.time));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // View type 0 gets the message layout; any other type gets the section header layout,
        // which is also used by the unlock record list.
        if (i == 0) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_notification_history, viewGroup, false);
            return new MessageViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_open_door_record_section, viewGroup, false);
            return new TimeViewHolder(itemView);
        }
    }

    public class NotificationItem {
        /**
         * Starts as the header type 1; only the row constructor changes it to 0.
         */
        private int type = 1;
        private NotificationResult.NotificationRow row;
        private long time;
        public boolean read;

        public NotificationItem(long time) {
            this.time = time;
        }

        public NotificationItem(NotificationResult.NotificationRow row) {
            this.type = 0;//普通消息
            this.row = row;
            if (this.row != null) {
                this.time = Long.valueOf(this.row.getContent().getOp_time());
            }
        }

        public int getType() {
            return type;
        }

        public NotificationResult.NotificationRow getRow() {
            return row;
        }

        public boolean isRead() {
            return read;
        }

        public void setRead(boolean read) {
            this.read = read;
        }
    }

    static class TimeViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;

        TimeViewHolder(View view) {
            super(view);
            timeText = view.findViewById(R.id.tv_section_time);
        }
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView contentText;
        TextView timeText;
        View divider;

        MessageViewHolder(View view) {
            super(view);
            this.contentText = view.findViewById(R.id.content);
            this.timeText = view.findViewById(R.id.time);
            this.divider = view.findViewById(R.id.notification_divider);
        }
    }

}
