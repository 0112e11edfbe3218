/*
 * Handles the scan-results broadcast. It merges the phone's scan list into the activity's
 * scanResults, using seenSsids to drop repeats, then hides the progress bar and refreshes the
 * adapter.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.text.TextUtils;
import android.view.View;

/**
 * Takes one round of scan results: each named network once, then stops listening.
 */
class WifiScanReceiver extends BroadcastReceiver {
    private final LockerWifiSettingActivity activity;

    WifiScanReceiver(LockerWifiSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unregistering first means each registration yields one round of results, so another scan
        // needs the receiver registered again.
        activity.unregisterReceiver(this);
        for (ScanResult result : activity.wifiManager.getScanResults()) {
            // Results with an empty SSID are skipped. add returns false for an SSID already in
            // seenSsids, so when several results share a name only the first is listed.
            if (!TextUtils.isEmpty(result.SSID) && activity.seenSsids.add(result.SSID)) {
                activity.scanResults.add(result);
            }
        }
        activity.progressBar.setVisibility(View.GONE);
        activity.wifiAdapter.notifyDataSetChanged();
    }
}
