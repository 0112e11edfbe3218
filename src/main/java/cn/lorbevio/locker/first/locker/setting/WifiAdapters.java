/*
 * Lists WiFi networks, one row per SSID, kept in the order each SSID was first added. A row shows
 * the SSID, a label shown only when its SSID matches the WiFiInfo set through setSsidAdpter, and
 * one of four icons chosen from getFour(). addKeys and removeItem change the data without calling
 * notifyDataSetChanged.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.wifi.WiFiInfo;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class WifiAdapters extends BaseAdapter {

    private HashMap<String, WiFiInfo> mKeys = new HashMap<String, WiFiInfo>();
    private ArrayList<String> mKeyIds = new ArrayList<String>();
    Context context;
    /**
     * Row whose SSID matches this one shows the wifi_connect_name label; while null, no row's
     * label is changed.
     */
    WiFiInfo newSsIdAdpter;

    public WifiAdapters(Context context) {
        this.context = context;
    }

    public void addKeys(ArrayList<WiFiInfo> keys) {
        if (keys != null) {
            for (WiFiInfo key : keys) {
                if (key == null) {
                    continue;
                }
                // The SSID is the key, so a repeated SSID replaces the stored info but keeps its
                // row position.
                String keyId = key.getSsId();
                if (!mKeys.containsKey(keyId)) {
                    mKeyIds.add(keyId);
                }
                mKeys.put(keyId, key);
            }
        }
    }

    /**
     * List.remove(Object) removes the first matching SSID; the list needs a notify call to redraw.
     */
    public void removeItem(String keyId) {
        mKeyIds.remove(keyId);
        mKeys.remove(keyId);
    }

    @Override
    public int getCount() {
        return mKeyIds.size();
    }

    @Override
    public WiFiInfo getItem(int position) {

        // position must be below getCount(), or mKeyIds.get throws.
        return mKeys.get(mKeyIds.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        WiFiInfo mWifinfo = getItem(position);
        // convertView is ignored, so each call inflates a new row.
        View view = View.inflate(GoPlusApplication.getApplication(), R.layout.activity_first_locker_wifi_list_item, null);
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) view.findViewById(R.id.saved_wifi_name);
        holder.type = (TextView) view.findViewById(R.id.wifi_connect_name);
        holder.mWifiIc = (ImageView) view.findViewById(R.id.wifi_ioc);
        holder.name.setText(mWifinfo.getSsId());
        // When no SSID is set, the label keeps its layout visibility.
        WiFiInfo mwifinfo = getSsidAdpter();
        if (mwifinfo != null) {
            if (mwifinfo.getSsId().equals(mWifinfo.getSsId())) {
                holder.type.setVisibility(View.VISIBLE);
            } else {
                holder.type.setVisibility(View.GONE);
            }
        }
        // getFour() is split into quarters with inclusive upper bounds, e.g. 60 falls in (50, 75]
        // and gets wifi_three_ic; values of 0 or less, or over 100, keep the layout's image.
        int type = mWifinfo.getFour();
        if (75 < type && type <= 100) {
            holder.mWifiIc.setImageResource(R.drawable.wifi_one_ic);
        } else if (50 < type && type <= 75) {
            holder.mWifiIc.setImageResource(R.drawable.wifi_three_ic);
        } else if (25 < type && type <= 50) {
            holder.mWifiIc.setImageResource(R.drawable.wifi_four_ic);
        } else if (0 < type && type <= 25) {
            holder.mWifiIc.setImageResource(R.drawable.wifi_two_ic);
        }
        // The ripple wrapper is returned as the row and carries the holder tag.
        final View rippleView = ViewUtils.applyRippleEffect(view, Color.argb(0x10, 0, 0, 0));
        rippleView.setTag(holder);
        PlatformUtils.applyFonts(GoPlusApplication.getApplication(), rippleView);
        return rippleView;
    }

    class ViewHolder {
        TextView name;
        TextView type;
        ImageView mWifiIc;
    }

    public void setSsidAdpter(WiFiInfo newSsIdAdpter) {
        this.newSsIdAdpter = newSsIdAdpter;
    }

    public WiFiInfo getSsidAdpter() {
        return newSsIdAdpter;
    }
}
