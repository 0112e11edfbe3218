/*
 * Runs ensureWifiEnabled on the calling thread, then posts the outcome back through the activity
 * with zero delay. All view changes happen inside the posted Runnable. Failure hides the spinner
 * and shows a toast instead of scanning.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.view.View;

import cn.lorbevio.locker.R;

/**
 * Switches the phone's Wi-Fi on if needed, then starts the scan on the main thread.
 */
class WifiLoadThread implements Runnable {
    private final LockerWifiSettingActivity activity;

    WifiLoadThread(LockerWifiSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The flag is kept in a final local so the anonymous Runnable below can read it.
        final boolean enabled = activity.ensureWifiEnabled();
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    activity.startScan();
                } else {
                    activity.progressBar.setVisibility(View.GONE);
                    activity.showToast(R.string.wifi_exception);
                }
            }
        }, 0);
    }
}
