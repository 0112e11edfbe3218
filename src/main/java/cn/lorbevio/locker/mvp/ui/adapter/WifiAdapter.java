/*
 * Lists WiFiInfo entries in a RecyclerView with a single row layout that shows the SSID and a
 * signal-bar icon. setWifiList replaces the backing list and redraws it. Each bind fills the row
 * and sets a click listener that passes the entry to the registered OnWifiClickListener.
 */
package cn.lorbevio.locker.mvp.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.wifi.WiFiInfo;

import java.util.ArrayList;

public class WifiAdapter extends RecyclerView.Adapter<WifiAdapter.WifiViewHolder> {
    private OnWifiClickListener listener;
    private ArrayList<WiFiInfo> wifiList;

    @NonNull
    @Override
    public WifiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_wifi, parent, false);
        return new WifiViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WifiViewHolder holder, final int position) {
        // bind and the new click listener both run on every bind, so a recycled row never keeps
        // the previous entry's text, icon or callback.
        holder.bind(wifiList.get(position));
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is fetched from the current list when the click happens, using the
                // position captured when the row was bound.
                if (listener != null)
                    listener.onWifiClick(wifiList.get(position));
            }
        });
    }

    public void setWifiList(ArrayList<WiFiInfo> wifis) {
        // Stored as given; a null list makes getItemCount return 0, so the view shows nothing.
        this.wifiList = wifis;
        notifyDataSetChanged();
    }

    public void setOnWifiClickListener(OnWifiClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return wifiList == null ? 0 : wifiList.size();
    }

    /**
     * Finds each row's views once per inflated layout, so bind does no lookups.
     */
    protected class WifiViewHolder extends RecyclerView.ViewHolder {
        ImageView signalView;
        TextView ssidView;
        /**
         * The layout_root view, which carries both the row background and the click listener.
         */
        View rootView;

        public WifiViewHolder(View itemView) {
            super(itemView);
            ssidView = (TextView) itemView.findViewById(R.id.tv_wifi_ssid);
            ImageView testView = (ImageView) itemView.findViewById(R.id.iv_wifi_test);
            signalView = (ImageView) itemView.findViewById(R.id.iv_wifi_signal);
            rootView = itemView.findViewById(R.id.layout_root);
        }

        private void bind(WiFiInfo wifiInfo) {
            rootView.setBackgroundResource(R.drawable.ui_list_item_bg_rect_corner_all);
            ssidView.setText(wifiInfo.getSsId());

            // Intensity maps to bars in steps of 25, with the lower bound exclusive. For example,
            // 60 falls in (50, 75] and shows three bars, and 25 shows one. Values outside 1..100
            // clear the image.
            int level = wifiInfo.getFour();
            if (75 < level && level <= 100)
                signalView.setImageResource(R.drawable.ic_wifi_four);
            else if (50 < level && level <= 75)
                signalView.setImageResource(R.drawable.ic_wifi_three);
            else if (25 < level && level <= 50)
                signalView.setImageResource(R.drawable.ic_wifi_two);
            else if (0 < level && level <= 25)
                signalView.setImageResource(R.drawable.ic_wifi_one);
            else
                signalView.setImageDrawable(null);
        }
    }

    public interface OnWifiClickListener {
        void onWifiClick(WiFiInfo wifiInfo);
    }
}
