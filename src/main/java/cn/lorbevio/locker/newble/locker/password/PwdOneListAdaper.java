/*
 * Binds one-time password entries to rows showing the user's name and mobile, plus either a
 * countdown of the remaining time or, once the end has passed, the end time in grey. The adapter
 * keeps its own list, filled by copying in the constructor, addNodeList and resetNodeList, so
 * callers must push every change through these methods. getView reuses rows through a ViewHolder
 * stored as the view's tag.
 */
package cn.lorbevio.locker.newble.locker.password;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PwdOneListAdaper extends BaseAdapter {

    private Context mContext;
    private ArrayList<PwdBean> mNodeList;
    private boolean isOutDate = false;

    public PwdOneListAdaper(Context context, ArrayList<PwdBean> nodeList) {
        this.mContext = context;
        // mNodeList has no initializer, so it is always null here. A fresh list is made, and the
        // caller's entries are copied into it rather than shared.
        if (mNodeList == null) {
            mNodeList = new ArrayList<PwdBean>();
        }
        if (nodeList != null && nodeList.size() > 0) {
            mNodeList.addAll(nodeList);
        }
        // Month, day and time only, with no year, using the default locale and time zone.
        format = new SimpleDateFormat("MM-dd HH:mm");
    }

    public void addNodeList(ArrayList<PwdBean> nodes) {
        if (nodes != null && nodes.size() > 0) {
            mNodeList.addAll(nodes);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mNodeList.size();
    }

    @Override
    public Object getItem(int position) {
        return mNodeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, and the list screens use it to index their own entry
        // lists.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.pwd_list_item, null);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.pwd_name);
            holder.number = convertView.findViewById(R.id.pwd_number);
            holder.time = convertView.findViewById(R.id.pwd_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        convertView.setBackgroundResource(R.drawable.button_selector);
        PwdBean bean = mNodeList.get(position);
        holder.name.setText(bean.getPwd_user_name());
        holder.number.setText(bean.getPwd_user_mobile());
        long current = System.currentTimeMillis();
        LogUtils.d("@@@@ time_end = " + bean.getValid_time_end());
        int colorRes;
        // An end equal to now still counts as valid; only an end strictly earlier than now is
        // expired.
        if (bean.getValid_time_end() < current) {
            // Expired: show the end date in grey
            String chvdate = format.format(bean.getValid_time_end());
            holder.time.setText(chvdate);
            colorRes = R.color.text_grey;
            holder.name.setTextColor(holder.time.getResources().getColor(colorRes));
        } else {
            // Still valid: show the remaining hours and minutes
            long remaining = bean.getValid_time_end() - current;
            // Hours are not wrapped at 24, and minutes are the remainder. For example, 5,430,000
            // ms left gives 1 hour and 90 % 60 = 30 minutes, shown as 1小时30分钟, while 90,000,000 ms
            // left gives 25 hours and 0 minutes.
            int hour = (int) (remaining / 3600000L);
            int minute = (int) (remaining / 60000L % 60);
            holder.time.setText("剩余" + hour + "小时" + minute + "分钟");
            colorRes = R.color.text_black;
            holder.name.setTextColor(holder.time.getResources().getColor(colorRes));
        }
        // The mobile and time take the name's colour, so the whole row turns grey or black
        // together.
        holder.number.setTextColor(holder.name.getResources().getColor(colorRes));
        holder.time.setTextColor(holder.time.getResources().getColor(colorRes));
        return convertView;
    }

    public void setOutDate(boolean setOutDate) {
        this.isOutDate = setOutDate;
    }

    /**
     * The list is emptied first, so a null or empty argument leaves the adapter with no rows.
     */
    public void resetNodeList(ArrayList<PwdBean> nodes) {
        mNodeList.clear();
        if (nodes != null && nodes.size() > 0) {
            mNodeList.addAll(nodes);
        }
        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView name;
        TextView number;
        TextView time;
    }

    /**
     * One formatter, set in the constructor, is shared by every row of this adapter.
     */
    SimpleDateFormat format;

}
