/*
 * Backs a list of password entries. Each row shows the user name, the mobile number and the start
 * and end of validity, formatted as yyyy-MM-dd HH:mm. The adapter keeps its own list: addNodeList
 * appends to it and resetNodeList replaces it, and both call notifyDataSetChanged so the attached
 * list redraws. getView reuses row views through a tag-held ViewHolder and greys every row whose
 * end time has already passed.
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

public class PwdPeriodListAdaper extends BaseAdapter {
	private Context mContext;
	private boolean isOutDate = false;
	/**
	 * Callers' lists are copied in with addAll, so adding to or removing from a passed list later
	 * does not change what this adapter shows.
	 */
	private ArrayList<PwdBean> mNodeList;
	/**
	 * Pattern-only constructor, so dates are formatted with the device's default locale and time
	 * zone.
	 */
	SimpleDateFormat format;

	public PwdPeriodListAdaper(Context pContext, ArrayList<PwdBean> pList) {
		mContext = pContext;
		// Always true here because fields start as null, so the list is created exactly once per
		// adapter.
		if (mNodeList == null) {
			mNodeList = new ArrayList<PwdBean>();
		}
		if (pList != null && pList.size() > 0) {
			mNodeList.addAll(pList);
		}
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	}

	public void addNodeList(ArrayList<PwdBean> pList) {
		if (pList != null && pList.size() > 0) {
			mNodeList.addAll(pList);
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
		// The position doubles as the id, so ids follow list order and shift after resetNodeList.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is offered; otherwise its holder comes back
		// from the tag set below.
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.pwd_period_list_item, null);
			holder = new ViewHolder(this);
			holder.name = (TextView) convertView.findViewById(R.id.pwd_name);
			holder.number = (TextView) convertView.findViewById(R.id.pwd_number);
			holder.start_time = (TextView) convertView
					.findViewById(R.id.pwd_start_time);
			holder.end_time = (TextView) convertView
					.findViewById(R.id.pwd_end_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PwdBean item = mNodeList.get(position);
		holder.name.setText(item.getPwd_user_name());
		holder.number.setText(item.getPwd_user_mobile());	
		// Validity times are strings of epoch milliseconds; Long.parseLong throws
		// NumberFormatException on a null or non-numeric value.
		holder.start_time.setText(format.format(Long.parseLong(item.getValid_time_start())));
		holder.end_time.setText(format.format(Long.parseLong(item.getValid_time_end())));
		long current = System.currentTimeMillis();
		// A row counts as expired when its end is strictly before now, e.g. an end 1000 ms ago
		// gives grey text. Both branches set all four colors because a recycled view may still
		// carry grey from an earlier expired row.
		if(Long.parseLong(item.getValid_time_end())< current){
			holder.name.setTextColor(holder.name.getResources().getColor(R.color.text_grey));
			holder.number.setTextColor(holder.number.getResources().getColor(R.color.text_grey));
			holder.start_time.setTextColor(holder.start_time.getResources().getColor(R.color.text_grey));
			holder.end_time.setTextColor(holder.end_time.getResources().getColor(R.color.text_grey));
		}else{
			holder.name.setTextColor(holder.name.getResources().getColor(R.color.text_black));
			holder.number.setTextColor(holder.number.getResources().getColor(R.color.text_black));
			holder.start_time.setTextColor(holder.start_time.getResources().getColor(R.color.text_black));
			holder.end_time.setTextColor(holder.end_time.getResources().getColor(R.color.text_black));
		}
		
		return convertView;
	}

	public void resetNodeList(ArrayList<PwdBean> pList) {
		// Clearing first makes this a replace: a null or empty argument leaves the list empty.
		mNodeList.clear();
		if (pList != null && pList.size() > 0) {
			mNodeList.addAll(pList);
		}
		notifyDataSetChanged();
	}
	
	public void setOutDate(boolean outDate){
		isOutDate = outDate;
	}
	

    /**
     * Caches the four TextViews so findViewById runs only once per inflated row.
     */
    static class ViewHolder {
    	 TextView name;
    	 TextView number;
    	 TextView start_time;
    	 TextView end_time;
    	 final PwdPeriodListAdaper adapter;

            ViewHolder(PwdPeriodListAdaper adapter) {
                this.adapter = adapter;
            }
    }
}
