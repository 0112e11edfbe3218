/*
 * Renders one-time password entries as rows. The adapter keeps its own list, filled by copying in
 * the constructor, resetNodeList (replace) or addNodeList (append). Each of these calls
 * notifyDataSetChanged except the constructor. getView shows the user name and mobile and checks
 * valid_time_end against the current time. A past end shows the expiry date in grey; otherwise the
 * remaining hours and minutes are shown in black.
 */
package cn.lorbevio.locker.newble.manager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.locker.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PwdOneListAdaper extends BaseAdapter {

	private Context mContext;

	private ArrayList<PwdBean> mNodeList;

	private boolean isOutDate = false;

	SimpleDateFormat format;

	public PwdOneListAdaper(Context context, ArrayList<PwdBean> list) {
		mContext = context;
		// mNodeList is still null at this point, so a fresh list is made. The caller's list is
		// copied, not shared, so later changes to it reach the rows only through resetNodeList or
		// addNodeList.
		if (mNodeList == null) {
			mNodeList = new ArrayList<PwdBean>();
		}
		if (list != null && list.size() > 0) {
			mNodeList.addAll(list);
		}
		// Formats as month-day hour:minute in the default locale and time zone.
		format = new SimpleDateFormat("MM-dd HH:mm");
	}

	public void addNodeList(ArrayList<PwdBean> list) {
		if (list != null && list.size() > 0) {
			mNodeList.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mNodeList.size();
	}

	@Override
	public Object getItem(int pos) {
		return mNodeList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The row position serves as the id; the list screens' click handlers rely on this to
		// index their own lists.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when no recycled view is given; otherwise the cached holder
		// is reused.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.pwd_list_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.pwd_name);
			holder.number = (TextView) convertView.findViewById(R.id.pwd_number);
			holder.time = (TextView) convertView.findViewById(R.id.pwd_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PwdBean data = mNodeList.get(pos);
		holder.name.setText(data.getPwd_user_name());
		holder.number.setText(data.getPwd_user_mobile());

		long nowTime = System.currentTimeMillis();
		// For example, an end 1,000 ms in the past takes the grey branch and shows the end date. A
		// remainder of 7,260,000 ms shows 2 hours and 1 minute.
		if (Long.parseLong(data.getValid_time_end()) < nowTime) {
			String text = format.format(Long.parseLong(data.getValid_time_end()));
			holder.time.setText(text);
			// Both branches set all three colors, because a recycled row keeps the colors of
			// whatever entry it showed before.
			holder.name.setTextColor(holder.time.getResources().getColor(R.color.text_grey));
			holder.number.setTextColor(holder.name.getResources().getColor(R.color.text_grey));
			holder.time.setTextColor(holder.time.getResources().getColor(R.color.text_grey));
		} else {
			long remain = Long.parseLong(data.getValid_time_end()) - nowTime;
			int hour = (int) (remain / 3600000L);
			int minute = (int) (remain / 60000L % 60);
			holder.time.setText("剩余" + hour + "小时" + minute + "分钟");
			holder.name.setTextColor(holder.time.getResources().getColor(R.color.text_black));
			holder.number.setTextColor(holder.name.getResources().getColor(R.color.text_black));
			holder.time.setTextColor(holder.time.getResources().getColor(R.color.text_black));
		}

		return convertView;
	}

	public void resetNodeList(ArrayList<PwdBean> list) {
		mNodeList.clear();
		// A null or empty list simply leaves the rows empty.
		if (list != null && list.size() > 0) {
			mNodeList.addAll(list);
		}
		notifyDataSetChanged();
	}

	public void setOutDate(boolean is) {
		isOutDate = is;

	}

	class ViewHolder {
		TextView name;
		TextView number;
		TextView time;
	}

}
