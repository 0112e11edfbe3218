/*
 * Adapts a list of password entries to list rows showing each holder's name, phone number and
 * validity start and end times, formatted to the minute. The adapter keeps its own list, which the
 * constructor and addNodeList append to and resetNodeList replaces, with the two setters then
 * telling the list view to redraw. getView reuses recycled rows through a ViewHolder and colors
 * all four text fields by whether the entry's end time has already passed.
 */
package cn.lorbevio.locker.old.locker.password;

import cn.lorbevio.locker.newble.locker.password.PwdBean;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import cn.lorbevio.locker.R;

public class PwdPeriodListAdaper extends BaseAdapter {

	private Context mContext;
	/**
	 * Always non-null after construction; callers' lists are copied in by addAll, so later changes
	 * to a caller's list don't reach the adapter.
	 */
	private ArrayList<PwdBean> mNodeList;
    /**
     * Shared by every row; produces text such as "2023-05-01 14:30".
     */
    SimpleDateFormat format;

	private boolean isOutDate = false;

	public PwdPeriodListAdaper(Context mContext, ArrayList<PwdBean> mNodeList) {
		super();
		this.mContext = mContext;
		if (this.mNodeList == null) {
			this.mNodeList = new ArrayList<PwdBean>();
		}
		if (mNodeList != null && mNodeList.size() > 0) {
			this.mNodeList.addAll(mNodeList);
		}

        format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE);
	}

	public void addNodeList(ArrayList<PwdBean> nodeList) {
		// Null or empty input appends nothing, but the view is still refreshed.
		if (nodeList != null && nodeList.size() > 0) {
			this.mNodeList.addAll(nodeList);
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
		// The position doubles as the id, so ids are not stable across resetNodeList or
		// addNodeList.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh row is inflated and its four TextViews looked up; a recycled row brings its
		// holder back through the view tag.
		if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.old_pwd_period_list_item, null);
			holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.pwd_name_text);
            holder.number = (TextView) convertView.findViewById(R.id.pwd_phone_text);
            holder.start_time = (TextView) convertView.findViewById(R.id.start_time_text);
            holder.end_time = (TextView) convertView.findViewById(R.id.end_time_text);

			convertView.setTag(holder);
        }
        else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set on every call so recycled rows keep the same background.
		convertView.setBackgroundResource(R.drawable.shape_gategry_bg);

        PwdBean bean=mNodeList.get(position);

        holder.name.setText(bean.getPwd_user_name());
        holder.number.setText(bean.getPwd_user_mobile());
        holder.start_time.setText(format.format(bean.getValid_time_start()));
        holder.end_time.setText(format.format(bean.getValid_time_end()));

        // Reset to the normal color each time, because a recycled row may still carry the expired
        // color from an earlier entry.
        int txtColor = R.color.headtextColor;

        // Expired passwords are shown in a different color
        long curTime = System.currentTimeMillis();
        // An end time equal to the current moment still counts as valid; only a strictly earlier
        // end is treated as expired.
        if(bean.getValid_time_end() < curTime)
        {
            txtColor = R.color.key_state_text;
        }

        holder.name.setTextColor(holder.name.getResources().getColor(txtColor));
        holder.number.setTextColor(holder.number.getResources().getColor(txtColor));
        holder.start_time.setTextColor(holder.start_time.getResources().getColor(txtColor));
        holder.end_time.setTextColor(holder.end_time.getResources().getColor(txtColor));

		return convertView;
	}

	class ViewHolder {
		TextView name;
        TextView number;
		TextView start_time;
        TextView end_time;
	}

	public void resetNodeList(ArrayList<PwdBean> nodes) {
		// Cleared first so null or empty input leaves an empty list.
		mNodeList.clear();
		if (nodes != null && nodes.size() > 0) {
			mNodeList.addAll(nodes);
		}
		notifyDataSetChanged();
	}

	public void setOutDate(boolean isOutDate) {
		this.isOutDate = isOutDate;
	}
}
