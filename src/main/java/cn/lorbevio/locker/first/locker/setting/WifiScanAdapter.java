/*
 * Backs the network list with the activity's scanResults list directly, with no copy. Any change
 * to that list must be followed by notifyDataSetChanged, as the scan receiver does. Item ids are
 * simply positions.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.net.wifi.ScanResult;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.locker.R;

/**
 * The networks the phone's scan found, one row per SSID.
 */
class WifiScanAdapter extends BaseAdapter {
    private final LockerWifiSettingActivity activity;

    WifiScanAdapter(LockerWifiSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.scanResults.size();
    }

    @Override
    public ScanResult getItem(int position) {
        return activity.scanResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated only when no recycled view is given. The connection-name field is
        // hidden at inflation and nothing here shows it again, so recycled rows keep it hidden.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.activity_first_locker_wifi_list_item, null);
            convertView.findViewById(R.id.wifi_connect_name).setVisibility(View.GONE);
        }
        ((TextView) convertView.findViewById(R.id.saved_wifi_name)).setText(getItem(position).SSID);
        return convertView;
    }
}
