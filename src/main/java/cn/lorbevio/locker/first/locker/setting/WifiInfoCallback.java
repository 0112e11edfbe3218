package cn.lorbevio.locker.first.locker.setting;

import cn.lorbevio.locker.first.locker.LockerWifiRequester;

/**
 * The keys with their Wi-Fi state are reloaded when the page opens; the page shows nothing of them.
 */
class WifiInfoCallback implements LockerWifiRequester.Delegate {
    WifiInfoCallback(LockerWifiPageActivity activity) {
    }

    @Override
    public void onLockerWifiListRefreshed(int refreshedCount) {
    }
}
