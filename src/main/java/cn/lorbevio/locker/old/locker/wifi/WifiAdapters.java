/*
 * Backs a Wi-Fi list view with WiFiInfo entries keyed by SSID: a HashMap holds the latest entry
 * per SSID and a parallel list keeps SSIDs in first-seen order, which getCount and getItem index
 * into. addKeys and removeItem change both together, and getView marks the row whose SSID matches
 * the entry set through setSsidAdpter and picks a signal icon from getFour().
 */
package cn.lorbevio.locker.old.locker.wifi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.wifi.WiFiInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class WifiAdapters extends BaseAdapter {
	private HashMap<String, WiFiInfo> mKeys = new HashMap<String, WiFiInfo>();
	private ArrayList<String> mKeyIds = new ArrayList<String>();
	Context context;
	
	
	/**
	 * The entry whose row shows the ssid_lian label; while it is null, that label keeps its layout
	 * visibility.
	 */
	WiFiInfo newSsIdAdpter;

	public WiFiInfo getSsidAdpter() {
		return newSsIdAdpter;
	}

	public void setSsidAdpter(WiFiInfo newSsIdAdpter) {
		this.newSsIdAdpter = newSsIdAdpter;
	}
	public WifiAdapters(Context context){
		this.context = context;
	}

	/**
	 * A repeated SSID replaces the stored entry but keeps its first position; a null list or null
	 * entries are skipped. Callers must call notifyDataSetChanged themselves for the list to
	 * refresh.
	 */
	public void addKeys(ArrayList<WiFiInfo> keys) {
		if (keys != null) {
			for (WiFiInfo key : keys) {
				if (key != null) {
					String keyId = key.getSsId();
					if (!mKeys.containsKey(keyId)) {
						mKeyIds.add(keyId);
					}
					mKeys.put(keyId, key);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return mKeyIds.size();
	}

	@Override
	public WiFiInfo getItem(int position) {
		return mKeys.get(mKeyIds.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Removes the SSID from both the order list and the map so positions and lookups stay in step.
	 */
	public void removeItem(String id) {
		mKeyIds.remove(id);
		mKeys.remove(id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final WiFiInfo key = getItem(position);
		// A new row is inflated on every call; the convertView passed in is not reused.
		convertView = View.inflate(AppContext.getContext(),
				R.layout.list_item_wifi, null);
		ViewHolder  holder = new ViewHolder();
		holder.name = (TextView) convertView.findViewById(R.id.lock_name);
		holder.type = (TextView) convertView.findViewById(R.id.ssid_lian);
		holder.mWifiIc = (ImageView) convertView.findViewById(R.id.wifi_ic);
		holder.name.setText(key.getSsId());
		if (getSsidAdpter()!=null) {
				if (getSsidAdpter().getSsId().equals(key.getSsId())) {
					holder.type.setVisibility(View.VISIBLE);
				} else {
					holder.type.setVisibility(View.GONE);
				}
		}
		
		// Buckets: 76–100 wifi_4, 51–75 wifi_3, 26–50 wifi_2, 1–25 wifi_1; 0, negatives or values
		// above 100 set no image, so the layout's own icon stays. Example: 60 gives wifi_3.
		int level = key.getFour();
		if (75 < level && level <= 100) {
			holder.mWifiIc.setImageResource(R.drawable.wifi_4);
		} else if (50 < level && level <= 75) {
			holder.mWifiIc.setImageResource(R.drawable.wifi_3);
		} else if (25 < level && level <= 50) {
			holder.mWifiIc.setImageResource(R.drawable.wifi_2);
		} else if (0 < level && level <= 25) {
			holder.mWifiIc.setImageResource(R.drawable.wifi_1);
		}
		convertView.setTag(holder);
		convertView.setBackgroundResource(R.drawable.bluebg);
		return convertView;
	}
	
	class ViewHolder{
		TextView name;
		TextView type;
		ImageView mWifiIc;
	}
}
