/*
 * Shows a lock's unlock records in a pinned-header RecyclerView, grouped under day headers with
 * the newest first. setHistories adds new records to all records received so far, sorts them by op
 * time and rebuilds the flat displayItems list of header and record items. clearAll resets all
 * three lists. Item type 1 marks a header and 0 a record, and view creation, binding and
 * isHeaderPosition all branch on that value. Each record row shows an avatar, the person or unlock
 * method, the method text and the time.
 */
package cn.lorbevio.locker.mvp.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.locker.bean.result.UnLockHistoryResult;
import cn.lorbevio.locker.mvp.widget.pinnedheader.PinnedHeaderAdapter;
import cn.lorbevio.locker.utils.DateUtils2;
import cn.lorbevio.locker.utils.imageloader.CircleCropTransformation;
import cn.lorbevio.locker.utils.imageloader.GlideRequestHelper;

import com.blankj.utilcode.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import cn.lorbevio.locker.R;

public class UnlockHistoryAdapter extends PinnedHeaderAdapter<RecyclerView.ViewHolder> {

    /**
     * Flat list actually rendered: each day header is followed by that day's records, rebuilt
     * completely on every setHistories call.
     */
    private ArrayList<UnlockHistoryItem> displayItems = new ArrayList<>();
    private ArrayList<UnlockHistoryItem> stickyHeaders = new ArrayList<>();
    /**
     * Every record received since the last clearAll; setHistories sorts a copy and leaves this
     * list in arrival order.
     */
    private ArrayList<UnLockHistoryResult.UnLockHistory> histories = new ArrayList<>();

    @Override
    public boolean isHeaderPosition(int pos) {
        return getItemViewType(pos) == 1;
    }

    /**
     * Appends rather than replaces, so each call re-sorts and regroups the full accumulated set; a
     * null argument changes nothing and skips the notify. Synchronized with clearAll so a rebuild
     * cannot interleave with a clear.
     */
    public synchronized void setHistories(List<UnLockHistoryResult.UnLockHistory> histories) {
        if (histories == null) return;
        this.histories.addAll(histories);
        displayItems.clear();
        stickyHeaders.clear();
        UnLockHistoryResult.UnLockHistory[] sortedHistories = this.histories.toArray(new UnLockHistoryResult.UnLockHistory[this.histories.size()]);
        // Sorts descending by op time, newest first; a pair with a null entry compares as equal.
        Arrays.sort(sortedHistories, new Comparator<UnLockHistoryResult.UnLockHistory>() {
            @Override
            public int compare(UnLockHistoryResult.UnLockHistory o1, UnLockHistoryResult.UnLockHistory o2) {
                if (o1 != null && o2 != null) {
                    return Long.valueOf(o2.getOp_time()).compareTo(Long.valueOf(o1.getOp_time()));
                }
                return 0;
            }
        });
        ArrayList<UnlockHistoryItem> headers = new ArrayList<>();
        //用于归类记录到日期
        HashMap<String, ArrayList<UnlockHistoryItem>> classify = new HashMap<>();
        // Because records arrive newest first, each new day key adds its header in descending day
        // order, stamped with that day's newest op time. The header's time later formats back to
        // the same day key to fetch its records. Example: records at 21:00 and 09:30 on one day
        // and 18:00 on the day before give header, 21:00, 09:30, header, 18:00.
        for (UnLockHistoryResult.UnLockHistory history : sortedHistories) {
            String date = DateUtils2.formatDateWithPattern(history.getOp_time(), "yyyy-MM-dd");
            ArrayList<UnlockHistoryItem> items = classify.get(date);
            if (items == null) {
                items = new ArrayList<>();
                classify.put(date, items);
                headers.add(new UnlockHistoryItem(history.getOp_time()));
            }
            items.add(new UnlockHistoryItem(history));
        }
        displayItems.size();
        stickyHeaders.size();

        for (UnlockHistoryAdapter.UnlockHistoryItem header : headers) {
            stickyHeaders.add(header);
            displayItems.add(header);
            ArrayList<UnlockHistoryItem> items = classify.get(DateUtils2.formatDateWithPattern(header.time, "yyyy-MM-dd"));
            for (UnlockHistoryAdapter.UnlockHistoryItem item : items) {
                // read marks only the last record of each day: binding hides that row's divider,
                // so no line is drawn just before the next header. indexOf matches by reference
                // because UnlockHistoryItem does not override equals.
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

    public UnlockHistoryItem getItem(int position) {
        return displayItems.get(position);
    }

    public synchronized void clearAll() {
        histories.clear();
        displayItems.clear();
        stickyHeaders.clear();
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Header items keep the default type 1 and record items are 0; isHeaderPosition and
        // onCreateViewHolder depend on this mapping.
        return getItem(position).getType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UnlockHistoryItem item = getItem(position);
        if (item.getType() == 0) {
            HistoryViewHolder viewHolder = (HistoryViewHolder) holder;
            // For op way 2 the method text becomes the title and the detail line is hidden. All
            // other ways show the user name as the title with the method text below, and reset
            // detail to visible because a recycled row may have hidden it.
            if (Integer.valueOf(item.getHistory().getOp_way()) == 2) {
                viewHolder.nameText.setText(item.getOpWayText());
                viewHolder.detailText.setVisibility(View.GONE);
            } else {
                viewHolder.nameText.setText(item.getUserName());
                viewHolder.detailText.setText(item.getOpWayText());
                viewHolder.detailText.setVisibility(View.VISIBLE);
            }
            // The avatar is requested on every bind with a placeholder and circle crop, so a
            // recycled row's old picture is replaced while the new one loads.
            com.bumptech.glide.DrawableTypeRequest<String> request = GlideRequestHelper.with(holder.itemView.getContext()).load(item.getHistory().getHeader_img());
            request.placeholder(R.drawable.default_header);
            request.transform(new CircleCropTransformation(holder.itemView.getContext()));
            request.into(viewHolder.avatar);
            // Only hour and minute are shown; the day comes from the header, which
            // formatDayRelative renders.
            viewHolder.timeText.setText(DateUtils2.formatDateWithPattern(item.time, "HH:mm"));
            if (item.isRead()) {
                viewHolder.divider.setVisibility(View.GONE);
            } else {
                viewHolder.divider.setVisibility(View.VISIBLE);
            }
        } else {
            TimeViewHolder viewHolder = (TimeViewHolder) holder;
            viewHolder.timeText.setText(DateUtils2.formatDayRelative(item.time));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // View type 0 inflates the record layout; every other type gets the section header layout.
        if (i == 0) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_open_door_record, viewGroup, false);
            return new HistoryViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_open_door_record_section, viewGroup, false);
            return new TimeViewHolder(itemView);
        }
    }

    public class UnlockHistoryItem {
        /**
         * Header by default; only the record constructor switches it to 0.
         */
        private int type = 1;
        private UnLockHistoryResult.UnLockHistory history = null;
        private long time;
        public boolean read;

        public UnlockHistoryItem(long time) {
            this.time = time;
        }

        public UnlockHistoryItem(UnLockHistoryResult.UnLockHistory history) {
            this.type = 0;//普通消息
            this.history = history;
            if (this.history != null) {
                this.time = this.history.getOp_time();
            }
        }

        public int getType() {
            return type;
        }


        /**
         * Maps the op way code to a string: 0 app, 1 and 4 password, 2 one-time password, 3
         * distance, 5 card, 6 key locker, 7 fingerprint, per the resource names. Header items and
         * any other code give null.
         */
        public String getOpWayText() {
            if (history == null) {
                return null;
            }
            String text = null;
            switch (Integer.valueOf(getHistory().getOp_way())) {
                case 0:
                    text = Utils.getApp().getString(R.string.open_lock_app);
                    break;
                case 1:
                case 4:
                    text = Utils.getApp().getString(R.string.open_lock_pwd);
                    break;
                case 2:
                    text = Utils.getApp().getString(R.string.open_type_one_pwd);
                    break;
                case 3:
                    text = Utils.getApp().getString(R.string.open_type_distance);
                    break;
                case 5:
                    text = Utils.getApp().getString(R.string.open_lock_card);
                    break;
                case 6:
                    text = Utils.getApp().getString(R.string.open_type_key_locker);
                    break;
                case 7:
                    text = Utils.getApp().getString(R.string.open_lock_finger);
                    break;
            }
            return text;
        }

        public UnLockHistoryResult.UnLockHistory getHistory() {
            return history;
        }

        /**
         * Falls back to the mobile number when the user name is null or empty; header items return
         * null.
         */
        public String getUserName() {
            if (history == null) {
                return null;
            }
            String name = history.getUser_name();
            return TextUtils.isEmpty(name) ? history.getUser_mobile() : name;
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
            this.timeText = view.findViewById(R.id.tv_section_time);
        }
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView detailText;
        TextView timeText;
        View divider;
        ImageView avatar;

        HistoryViewHolder(View view) {
            super(view);
            this.nameText = view.findViewById(R.id.tv_record_name);
            this.detailText = view.findViewById(R.id.tv_record_detail);
            this.timeText = view.findViewById(R.id.tv_record_time);
            this.divider = view.findViewById(R.id.line_divider);
            this.avatar = view.findViewById(R.id.iv_avatar);
        }
    }

}
