/*
 * Holds the scanned networks plus one marked network and a linked flag; getView compares each
 * row's SSID with the marked network's to choose the status line. setWifiList, clearWifiList and
 * setWifiConnected redraw at once, while setConnectedWifi does not.
 */
package cn.lorbevio.locker.f1s.setting;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.wifi.WiFiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The Wi-Fi networks an F1s lock sees, the one it is connected to first and marked.
 */
public class WifiListAdapter extends BaseAdapter {
    /**
     * Starts as an empty list so getCount and getView work before any scan result arrives.
     */
    private List<WiFiInfo> wifiList = new ArrayList<WiFiInfo>();
    private WiFiInfo connectedWifi;
    private boolean connected;

    public void setWifiList(List<WiFiInfo> wifiList) {
        // Stored by reference and must not be null, as getCount calls size() on it.
        this.wifiList = wifiList;
        notifyDataSetChanged();
    }

    public void clearWifiList() {
        // A new empty list, so a list passed earlier to setWifiList is not emptied.
        wifiList = new ArrayList<WiFiInfo>();
        notifyDataSetChanged();
    }

    public WiFiInfo getConnectedWifi() {
        return connectedWifi;
    }

    public void setConnectedWifi(WiFiInfo wifi) {
        // Marks the network as linked without redrawing; the change shows at the next
        // notifyDataSetChanged.
        connectedWifi = wifi;
        connected = true;
    }

    /**
     * The network just set on the lock, linked or not.
     */
    public void setWifiConnected(WiFiInfo wifi, boolean connected) {
        connectedWifi = wifi;
        this.connected = connected;
        notifyDataSetChanged();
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
            convertView = View.inflate(parent.getContext(), android.R.layout.simple_list_item_2, null);
        }
        WiFiInfo wifi = wifiList.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(wifi.getSsId());
        // The match is by SSID alone, so every row with the marked SSID gets the status line.
        boolean isConnected = connectedWifi != null && wifi.getSsId().equals(connectedWifi.getSsId());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(isConnected
                ? parent.getContext().getString(connected ? R.string.wifi_connected : R.string.wifi_not_connected) : "");
        return convertView;
    }
}
