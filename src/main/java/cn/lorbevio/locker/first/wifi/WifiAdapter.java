/*
 * List adapter for Wi-Fi networks. setWifiList replaces the backing list, and setCurrentWifi
 * records the connected network. Neither setter refreshes the view, so the caller must call
 * notifyDataSetChanged afterwards. getView shows each SSID in the first line of a built-in
 * two-line row, and puts the connected label in the second line only for the current network.
 */
package cn.lorbevio.locker.first.wifi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.locker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Wi-Fi networks a lock or gateway sees; the one it is connected to is marked.
 */
public class WifiAdapter extends BaseAdapter {
    private final Context context;
    private List<WiFiInfo> wifiList = new ArrayList<WiFiInfo>();
    private WiFiInfo currentWifi;

    public WifiAdapter(Context context) {
        this.context = context;
    }

    public void setCurrentWifi(WiFiInfo wifi) {
        currentWifi = wifi;
    }

    public WiFiInfo getCurrentWifi() {
        return currentWifi;
    }

    public void setWifiList(List<WiFiInfo> wifiList) {
        // The list is stored as given, not copied. A null list makes getCount throw
        // NullPointerException.
        this.wifiList = wifiList;
    }

    public WiFiInfo getWifiInfo(int position) {
        return wifiList.get(position);
    }

    @Override
    public int getCount() {
        return wifiList.size();
    }

    @Override
    public Object getItem(int position) {
        return wifiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, android.R.layout.simple_list_item_2, null);
        }
        WiFiInfo wifi = wifiList.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(wifi.getSsId());
        // Matching is by SSID only. A network with a null SSID, or any network when no current one
        // is set, is never marked.
        boolean connected = currentWifi != null && wifi.getSsId() != null && wifi.getSsId().equals(currentWifi.getSsId());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(connected ? context.getString(R.string.wifi_connected) : "");
        return convertView;
    }
}
