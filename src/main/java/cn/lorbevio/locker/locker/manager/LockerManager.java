package cn.lorbevio.locker.locker.manager;

import android.text.TextUtils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.first.locker.LockerUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import org.xutils.http.RequestParams;

import java.util.ArrayList;

/**
 * The lock list's access to the user's keys and the icons of a key's state.
 */
public class LockerManager {

    public interface KeyListCallback {
        void onSuccess(ArrayList<Key> keyList);

        void onFailure(String errorCode);
    }

    /**
     * Fetches the keys from the server into KeyManager. targetLocker names the lock the caller
     * waits for; the whole list is fetched either way.
     */
    public static void refreshKeys(String targetLocker, final KeyListCallback callback) {
        KeyManager.getInstance().refreshKeys(new KeyManager.RefreshCallback() {
            @Override
            public void onSuccess(ArrayList<Key> keys) {
                if (callback != null) {
                    callback.onSuccess(keys);
                }
            }

            @Override
            public void onFailure(String errorCode) {
                if (callback != null) {
                    callback.onFailure(errorCode);
                }
            }
        });
    }

    public static void loadKeyList(String targetLocker, KeyListCallback callback) {
        refreshKeys(targetLocker, callback);
    }

    public static void loadKeys(String targetLocker, KeyListCallback callback) {
        refreshKeys(targetLocker, callback);
    }

    /**
     * The result of installing a lock or saving its remark: first/locker/LockerUtils' callback.
     */
    public interface LockerManagerCallback extends LockerUtils.KeyCallback {
    }

    /**
     * Installs a found lock (BLE key exchange, then lock/add.do): first/locker/LockerUtils does it.
     */
    public static void installLocker(short type, BleService bleService, BleDevice device, LockerManagerCallback callback) {
        LockerUtils.installLocker(type, bleService, device, callback);
    }

    /**
     * Saves the lock's remark name on the server (lock/edit.do, op_type 0).
     */
    public static void setLockerComment(Key key, String comment, LockerManagerCallback callback) {
        LockerUtils.updateLockerComment(key, comment, callback);
    }

    public static void setComment(Key key, String comment, LockerManagerCallback callback) {
        setLockerComment(key, comment, callback);
    }

    /**
     * Tells the server whether the lock's clock was set from it (lock/edit_aline_time_status.do).
     */
    public static void updateLockStatus(final String lockId, boolean aligned, final LockerManagerCallback callback) {
        RequestParams params = new RequestParams(ApiUrls.HOST + "lock/edit_aline_time_status.do");
        params.addBodyParameter("lock_id", lockId);
        params.addBodyParameter("aline_time_status", aligned ? "Y" : "N");
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                ApiResponse apiResponse = new ApiResponse(response);
                if (callback == null) {
                    return;
                }
                if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                    callback.onSucc(KeyManager.getInstance().getKey(lockId));
                } else {
                    callback.onFailed(apiResponse.getMessage());
                }
            }

            @Override
            public void onFinished(String error) {
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    public static void updateSyncState(String lockId, boolean aligned, LockerManagerCallback callback) {
        updateLockStatus(lockId, aligned, callback);
    }

    /**
     * The name shown for a key's lock: its remark, else its name, else its number.
     */
    public static String getLockerName(Key key) {
        if (!TextUtils.isEmpty(key.getLockerComment())) {
            return key.getLockerComment();
        }
        if (!TextUtils.isEmpty(key.getLockerName())) {
            return key.getLockerName();
        }
        return key.getLockerNo();
    }

    /**
     * comu_status "00" online, "01" offline, anything else unknown.
     */
    public static int getWifiIcon(String comuStatus) {
        if ("00".equals(comuStatus)) {
            return R.drawable.wifi_online;
        } else if ("01".equals(comuStatus)) {
            return R.drawable.wifi_offline;
        }
        return R.drawable.lock_home_wifi_unknown;
    }

    /**
     * Signal bars of a gateway-linked lock from the node's received signal (0 to 4 bars by
     * 25 steps); offline shows no connection.
     */
    public static int getNodeSignalIcon(String comuStatus, int rssi) {
        if ("01".equals(comuStatus)) {
            return R.drawable.list_wifi_no_connet;
        }
        int[] icons = {R.drawable.list_wifi_0, R.drawable.list_wifi_1, R.drawable.list_wifi_2, R.drawable.list_wifi_3,
                R.drawable.list_wifi_4};
        int level = Math.max(0, Math.min(4, 4 - Math.abs(rssi) / 25));
        return icons[level];
    }

    public static int getRssiIcon(String comuStatus, int rssi) {
        return getNodeSignalIcon(comuStatus, rssi);
    }

    public static int getPowerIcon(int power) {
        if (power <= 10) {
            return R.drawable.ble_power_empty;
        } else if (power <= 20) {
            return R.drawable.ble_list_power_20;
        } else if (power <= 40) {
            return R.drawable.ble_list_power_40;
        } else if (power <= 60) {
            return R.drawable.ble_list_power_60;
        } else if (power <= 80) {
            return R.drawable.ble_list_power_80;
        }
        return R.drawable.ble_list_power_100;
    }
}
