/*
 * Opens the password dialog for the tapped row. The position indexes the adapter, which reads
 * straight from the activity's scanResults, so row and network stay matched.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tapped network asks for its password.
 */
class WifiItemClickListener implements AdapterView.OnItemClickListener {
    private final LockerWifiSettingActivity activity;

    WifiItemClickListener(LockerWifiSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.showPasswordDialog(activity.wifiAdapter.getItem(position));
    }
}
