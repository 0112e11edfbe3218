/*
 * Binds time-limited password entries to rows showing the user's name and mobile and the start and
 * end of validity, all in grey once the end has passed. Entries live in the adapter's own list,
 * which only the constructor, addNodeList and resetNodeList fill, so the list screen must reset it
 * after each load. Rows are reused through a ViewHolder kept as the view's tag.
 */
package cn.lorbevio.locker.newble.locker.password;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.locker.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PwdPeriodListAdaper extends BaseAdapter {

    private Context mContext;
    private ArrayList<PwdBean> mNodeList;
    private boolean isOutDate = false;

    public PwdPeriodListAdaper(Context context, ArrayList<PwdBean> nodeList) {
        this.mContext = context;
        // The field starts out null, so this always creates a new list and copies the given
        // entries into it.
        if (mNodeList == null) {
            mNodeList = new ArrayList<PwdBean>();
        }
        if (nodeList != null && nodeList.size() > 0) {
            mNodeList.addAll(nodeList);
        }
        // Includes the year, and both the start and the end are formatted with it.
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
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
        // The id is the position, which the list screen uses as an index into its own entries.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.pwd_period_list_item, null);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.pwd_name);
            holder.number = convertView.findViewById(R.id.pwd_number);
            holder.start_time = convertView.findViewById(R.id.pwd_start_time);
            holder.end_time = convertView.findViewById(R.id.pwd_end_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        convertView.setBackgroundResource(R.drawable.button_selector);
        PwdBean bean = mNodeList.get(position);
        holder.name.setText(bean.getPwd_user_name());
        holder.number.setText(bean.getPwd_user_mobile());
        // Both bounds are always formatted as epoch milliseconds, expired or not, in the default
        // time zone.
        String start = format.format(bean.getValid_time_start());
        holder.start_time.setText(start);
        String end = format.format(bean.getValid_time_end());
        holder.end_time.setText(end);
        long current = System.currentTimeMillis();
        // Expired entries are shown in grey
        int colorRes;
        // Only an end strictly before now counts as expired. The start is not checked, so an entry
        // whose period hasn't begun is still shown in black.
        if (bean.getValid_time_end() < current) {
            colorRes = R.color.text_grey;
            holder.name.setTextColor(holder.name.getResources().getColor(colorRes));
        } else {
            colorRes = R.color.text_black;
            holder.name.setTextColor(holder.name.getResources().getColor(colorRes));
        }
        // All four text views share one colour, so the whole row changes together.
        holder.number.setTextColor(holder.number.getResources().getColor(colorRes));
        holder.start_time.setTextColor(holder.start_time.getResources().getColor(colorRes));
        holder.end_time.setTextColor(holder.end_time.getResources().getColor(colorRes));
        return convertView;
    }

    public void setOutDate(boolean setOutDate) {
        this.isOutDate = setOutDate;
    }

    /**
     * Clears first, so passing null or an empty list leaves the adapter with no rows.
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
        TextView start_time;
        TextView end_time;
    }

    SimpleDateFormat format;

}
