/*
 * Queries Wi-Fi and connectivity state through the system WifiManager and ConnectivityManager.
 * Each method reads the current state on every call and caches nothing.
 */
package cn.lorbevio.locker.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;

public class NetworkUtils2 {

    // wifi名称
    public static String getWifiSsid(Context context) {
        // Returns the literal text "null", not a null reference, when there is no manager or no
        // connection info. The surrounding quotes Android adds to an SSID are stripped.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "null";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = "null";
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID().replace("\"", "");
        }
        return ssid;
    }

    /** Whether the connected Wi-Fi does not broadcast its name. */
    public static boolean isWifiSsidHidden(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Reports the hidden-network flag of the current connection.
        return wifiInfo != null && wifiInfo.getHiddenSSID();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Any active network counts, mobile data as well as Wi-Fi. isAvailable is checked rather
        // than isConnected.
        return networkInfo != null && networkInfo.isAvailable();
    }

    /**
     * 是否是5G的wifi
     */
    public static boolean is5GWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int linkWifiFrequency = 0;
        // On versions newer than LOLLIPOP the frequency comes directly from WifiInfo. Otherwise
        // the quoted SSID is unquoted and matched against the last scan results, and the first
        // match's frequency is used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            linkWifiFrequency = wifiInfo.getFrequency();
        } else {
            String bssid = wifiInfo.getSSID();
            // Length over 2 ensures something remains after the two quote characters are removed.
            // An SSID with no scan match leaves the frequency at 0, which gives false.
            if (bssid != null && bssid.length() > 2) {
                String ssid = bssid.substring(1, bssid.length() - 1);
                List<ScanResult> scanResultList = wifiManager.getScanResults();
                for (ScanResult scanResult : scanResultList) {
                    if (scanResult.SSID.equals(ssid)) {
                        linkWifiFrequency = scanResult.frequency;
                        break;
                    }
                }
            }
        }
        // Frequencies in MHz strictly between 4900 and 5900 count as 5 GHz: 5180 gives true and
        // 2437 gives false.
        if (linkWifiFrequency > 4900 && linkWifiFrequency < 5900) {
            // 判断为5G
            return true;
        } else {
            return false;
        }
    }

    //判断WIFI网络是否可用
    public static boolean isWifiConnected(Context context) {
        // Checks only whether the Wi-Fi network is connected, and uses the context passed in
        // rather than its application context.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWiFiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWiFiNetworkInfo.isConnected();
    }
}
