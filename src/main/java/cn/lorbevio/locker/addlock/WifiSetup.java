/*
 * Provisions a lock's Wi-Fi over BLE and reports each outcome through the WifiCallback family.
 * queryWifiSsid fetches the networks the lock sees and returns them deduplicated and sorted.
 * setWifiPassword sends the password, and a zero reply starts polling through LinkStatusHandler.
 * Each message 1 sends a link-status query, and polling ends when the link status is 0 or 1, when
 * confirmWifiResult reports the outcome, or when retries run out. The static handler and tryCount
 * are shared by every call, and notifyError cancels any pending poll message. disconnectWifi and
 * uploadWifiName are separate one-shot operations.
 */
package cn.lorbevio.locker.addlock;

import android.os.Handler;
import android.os.Message;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.first.wifi.WiFiInfo;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.SetWifiPasswordAck;
import cn.lorbevio.locker.ble.cmd.ack.SetWifiResultAck;
import cn.lorbevio.locker.ble.cmd.ack.WifiLinkStatusAck;
import cn.lorbevio.locker.ble.cmd.ack.WifiListAck;
import cn.lorbevio.locker.ble.command.GoBleCmdType;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.ble.exception.BleNotEnableException;
import cn.lorbevio.locker.ble.exception.GpsNoOpenException;
import cn.lorbevio.locker.ble.exception.PermissionDeniedException;
import cn.lorbevio.locker.bluetooth.BleErrors;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.ResourceUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class WifiSetup {
    /**
     * Number of the link-status query being handled; it starts at 1 and reaches 5 before
     * retryWifiResult gives up. It is set back to 1 only by resetTryCount and when retries run
     * out, not on success.
     */
    private static int tryCount = 1;

    /**
     * Most recent poller, replaced on each startLinkPolling; notifyError and retryWifiResult act
     * on whichever instance is stored here.
     */
    private static LinkStatusHandler handler;

    public interface WifiListCallback extends WifiCallback {
        void onWifiListLoaded(ArrayList<WiFiInfo> wifiList);
    }

    public interface WifiResultCallback extends WifiCallback {
        void onSuccess();
    }

    public interface DisconnectCallback extends WifiCallback {
        void onSuccess();
    }

    public interface WifiCallback {
        void showMessage(String message);

        void showError(String messageResId);
    }

    /**
     * Carries the lock and callback for one polling run. The no-argument Handler constructor binds
     * it to the Looper of the thread that calls startLinkPolling, so delayed messages run on that
     * thread.
     */
    private static class LinkStatusHandler extends Handler {

        private Lock lock;
        private WifiResultCallback callback;

        private LinkStatusHandler(Lock lock, WifiResultCallback callback) {
            this.lock = lock;
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 1 is the only one posted; each one sends a fresh link-status query whose
                // reply goes to handleWifiLinkResult with this handler's lock and callback.
                case 1:
                    BleCommandCallback bleCommandCallback = new BleCommandCallback() {
                        @Override
                        public void onFailure(ErrorType errCode, BleException exception, String name) {
                          notifyError(errCode, exception, name, callback);
                        }

                        @Override
                        public void onDataReceived(String mac, byte[] data, BleCmdAck ack) {
                            handleWifiLinkResult(lock, mac, data, ack, callback);
                        }
                    };
                    BleManager.sendCommand(lock, GoBleCmdType.QUERY_WIFI_LINK_STATUS, bleCommandCallback);
                    break;
            }
        }
    }

    public static void queryWifiSsid(Lock lock, WifiListCallback callback) {
        BleCommandCallback bleCommandCallback = new BleCommandCallback() {
            @Override
            public void onFailure(ErrorType errCode, BleException exception, String name) {
                // Bluetooth off, GPS off or missing permissions also trigger the matching system
                // request, but the error is still reported to the callback in every case.
                if (exception instanceof BleNotEnableException) {
                    BleManager.requestEnableBluetooth(null);
                } else if (exception instanceof GpsNoOpenException) {
                    BleManager.requestOpenGps();
                } else if (exception instanceof PermissionDeniedException) {
                    BleManager.requestPermissions(null);
                }
                notifyError(errCode, exception, name, callback);
            }

            @Override
            public void onDataReceived(String mac, byte[] data, BleCmdAck ack) {
                handleWifiListResult(mac, data, ack, callback);
            }
        };
        BleManager.sendCommand(lock, GoBleCmdType.QUERY_WIFI_SSID, bleCommandCallback);
    }

    private static void handleWifiListResult(String mac, byte[] data, BleCmdAck ack, WifiListCallback callback) {
        // Only a WifiListAck with status 0 yields a list; a nonzero status shows the fetch-failed
        // string, and any other ack type is ignored with no callback.
        if (ack instanceof WifiListAck) {
            if (ack.getStatus() == 0) {
                ArrayList<WiFiInfo> wiFiList = ((WifiListAck) ack).getWifiList();
                wiFiList = dedupeAndSortWifi(wiFiList);
                callback.onWifiListLoaded(wiFiList);
            } else {
                callback.showError(ResourceUtils.getString(R.string.info_get_fail));
            }
        }
    }

    /**
     * The cloud post's result is not observed here; op_type "4" and the path are passed as they
     * stand.
     */
    public static void uploadWifiName(String wifiName, Lock lock, DefaultHttpRequest cloudService) {
        cloudService
                .addParam("wifi_name", wifiName)
                .addParam("lock_id", lock.getLockId())
                .addParam("op_type", "4")
                .post("lock/edit.do");
    }

    private static void notifyError(ErrorType errCode, BleException exception, String name, WifiCallback callback) {
        // Removing pending message 1 stops any scheduled link-status retry, so a BLE failure ends
        // polling. Example: error text E with name "-1" is shown as （E,-1） in full-width
        // parentheses.
        if (handler != null) {
            handler.removeMessages(1);
        }
        callback.showMessage("（" + BleErrors.getErrorMessage(errCode, exception) + "," + name + "）");
    }

    /**
     * Keeps one entry per SSID, the last one seen, because put overwrites; nulls are skipped. The
     * input list is cleared and refilled in place, then returned. Example: A(getFour 2), B(3),
     * A(4) gives A(4), B(3). Entries with equal getFour keep HashMap order, which is not insertion
     * order.
     */
    private static ArrayList<WiFiInfo> dedupeAndSortWifi(ArrayList<WiFiInfo> wifis) {
        Map<String, WiFiInfo> wifiMap = new HashMap<>(16);
        ArrayList<String> ssids = new ArrayList<>();
        for (WiFiInfo wifi : wifis) {
            if (wifi == null) {
                continue;
            }
            String ssid = wifi.getSsId();
            if (!wifiMap.containsKey(ssid)) {
                ssids.add(ssid);
            }
            wifiMap.put(ssid, wifi);
        }
        wifis.clear();
        wifis.addAll(wifiMap.values());

        Collections.sort(wifis, intensityComparator);
        return wifis;
    }

    public static void setWifiPassword(final String pwd, final Lock lock, final WifiResultCallback callback) {
        int lockNo = ByteUtils.ipToInt(lock.getLockNo());
        BleCommandCallback bleCommandCallback = new BleCommandCallback() {
            @Override
            public void onFailure(ErrorType errCode, BleException exception, String name) {
                notifyError(errCode, exception, name, callback);
            }

            @Override
            public void onDataReceived(String mac, byte[] data, BleCmdAck ack) {
                handleWifiSetResult(mac, data, ack, lock, callback);
            }
        };
        // The lock number from ByteUtils.ipToInt is stored globally on BleCmd before the send.
        BleCmd.setLockNo(lockNo);
        // Encoded with the platform default charset; the byte length, not the character count,
        // goes first in the params.
        byte[] _pwd = pwd.getBytes();
        // Params live on the shared SET_WIFI_PWD constant, so they must be set right before
        // sendCommand.
        GoBleCmdType.SET_WIFI_PWD.setParams(_pwd.length, _pwd);
        BleManager.sendCommand(lock, GoBleCmdType.SET_WIFI_PWD, bleCommandCallback);
    }

    /**
     * Status 0 hands off to link polling and returns before showError; every other status,
     * including unknown ones, maps to one error string.
     */
    private static void handleWifiSetResult(String mac, byte[] data, BleCmdAck ack, Lock lock, WifiResultCallback callback) {
        if (ack instanceof SetWifiPasswordAck) {
            int status = ack.getStatus();
            int strId;
            switch (status) {
                case 0:
                    startLinkPolling(lock, callback);
                    return;
                case 1:
                    strId = R.string.wifi_set_password_fail;
                    break;
                case 2:
                    strId = R.string.wifi_set_ssid_none;
                    break;
                case 3:
                    strId = R.string.wifi_set_quality_poor;
                    break;
                case 4:
                    strId = R.string.wifi_set_password_none;
                    break;
                default:
                    strId = R.string.wifi_set_unknow_fail;
                    break;

            }
            callback.showError(ResourceUtils.getString(strId));
        }
    }

    public static void resetTryCount() {
        tryCount = 1;
    }

    /**
     * Trace: the first query runs with tryCount 1. Failures at 1 to 4 each post a new query 2000
     * ms later and increment the count. The fifth bad status (tryCount 5) resets the count to 1,
     * shows the failure string and sends SET_WIFI_RESULT with 1 without a reply callback.
     */
    private static void retryWifiResult(Lock lock, WifiResultCallback callback) {
        Logger.error("已经发了 tryCount = " + tryCount);
        if (tryCount < 5) {
            handler.sendEmptyMessageDelayed(1, 2000);
            tryCount++;
        } else {
            tryCount = 1;
            callback.showError(ResourceUtils.getString(R.string.set_wifi_fail_2_2));
            GoBleCmdType.SET_WIFI_RESULT.setParams(1);
            BleManager.sendCommand(lock, GoBleCmdType.SET_WIFI_RESULT, null);
        }
        Logger.error("再发 tryCount = " + tryCount);
    }

    /**
     * Link status 0 or 1 counts as linked and goes to confirmation, and any other value retries. A
     * reply with a nonzero ack status or of another ack type ends polling with no callback.
     */
    private static void handleWifiLinkResult(final Lock lock, String mac, byte[] data, BleCmdAck ack, WifiResultCallback callback) {
        if (ack instanceof WifiLinkStatusAck) {
            if (ack.getStatus() == 0) {
                int status = ((WifiLinkStatusAck) ack).getLinkStatus();
                switch (status) {
                    case 0:
                    case 1:
                        confirmWifiResult(lock, callback);
                        break;
                    default:
                        retryWifiResult(lock, callback);
                        break;
                }
            }
        }
    }

    /**
     * Reports the outcome to the lock with parameter 0 and maps the SetWifiResultAck status. 0 is
     * success, 1 and 2 have their own messages, and any other value shows the unknown-error
     * string.
     */
    private static void confirmWifiResult(Lock lock, WifiResultCallback callback) {
        BleCommandCallback bleCommandCallback = new BleCommandCallback() {

            @Override
            public void onFailure(ErrorType errCode, BleException exception, String name) {
               notifyError(errCode, exception, name, callback);
            }

            @Override
            public void onDataReceived(String mac, byte[] data, BleCmdAck ack) {
                if (ack instanceof SetWifiResultAck) {
                    int status = ack.getStatus();
                    switch (status) {
                        case 0:
                            callback.onSuccess();
                            break;
                        case 1:
                            callback.showError(ResourceUtils.getString(R.string.wifi_set_name_failed));
                            break;
                        case 2:
                            callback.showError(ResourceUtils.getString(R.string.set_wifi_fail_3_2));
                            break;
                        default:
                            callback.showError(ResourceUtils.getString(R.string.wifi_set_unkonw_error));
                            break;
                    }
                }
            }
        };
        GoBleCmdType.SET_WIFI_RESULT.setParams(0);
        BleManager.sendCommand(lock, GoBleCmdType.SET_WIFI_RESULT, bleCommandCallback);
    }

    /**
     * Sorts descending by getFour: it returns 1 when o1 is lower, so larger values come first.
     */
    private static Comparator<WiFiInfo> intensityComparator = new Comparator<WiFiInfo>() {
        @Override
        public int compare(WiFiInfo o1, WiFiInfo o2) {
            if (o1.getFour() < o2.getFour()) {
                return 1;
            } else if (o1.getFour() > o2.getFour()) {
                return -1;
            }
            return 0;
        }
    };

    /**
     * Each call replaces the shared handler; message 1 is sent at once, so the first query goes
     * out without delay.
     */
    private static void startLinkPolling(Lock lock, WifiResultCallback callback) {
        handler = new LinkStatusHandler(lock, callback);
        handler.sendEmptyMessage(1);
    }

    public static void disconnectWifi(Lock lock, DisconnectCallback callback) {
        BleCommandCallback bleCommandCallback = new BleCommandCallback() {
            @Override
            public void onDataReceived(String mac, byte[] data, BleCmdAck ack) {
                handleDisconnectResult(mac, data, ack, callback);
            }

            @Override
            public void onFailure(ErrorType errCode, BleException exception, String name) {
                notifyError(errCode, exception, name, callback);
            }
        };
        GoBleCmdType.SET_DISCONNECT_WIFI.setParams(0);
        BleManager.sendCommand(lock, GoBleCmdType.SET_DISCONNECT_WIFI, bleCommandCallback);
    }

    /**
     * Success requires a non-null ack, status 0 and cmdType 0x201f; every other case shows the
     * same disconnect-failed string.
     */
    private static void handleDisconnectResult(String mac, byte[] data, BleCmdAck ack, DisconnectCallback callback) {
        if (ack != null) {
            if (ack.getStatus() == 0) {
                int cmdType = ack.getCmdType();
                if (cmdType == 0x201f) {
                    callback.onSuccess();
                } else {
                    callback.showError(ResourceUtils.getString(R.string.wifi_disconnect_fail));
                }
            } else {
                callback.showError(ResourceUtils.getString(R.string.wifi_disconnect_fail));
            }
        } else {
            callback.showError(ResourceUtils.getString(R.string.wifi_disconnect_fail));
        }
    }
}
