package cn.lorbevio.locker.first.locker;

import java.util.ArrayList;

import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.locker.manager.LockerManager;

/**
 * Reloads the keys (with each lock's Wi-Fi and power state) from the server into KeyManager and
 * tells the list how many came back.
 */
public class LockerWifiRequester {

    public interface Delegate {
        void onLockerWifiListRefreshed(int refreshedCount);
    }

    public static void requestList(int page, String lockerId, final Delegate delegate) {
        LockerManager.loadKeys(lockerId, new LockerManager.KeyListCallback() {
            @Override
            public void onSuccess(ArrayList<Key> keyList) {
                delegate.onLockerWifiListRefreshed(keyList == null ? 0 : keyList.size());
            }

            @Override
            public void onFailure(String errorCode) {
                delegate.onLockerWifiListRefreshed(0);
            }
        });
    }
}
