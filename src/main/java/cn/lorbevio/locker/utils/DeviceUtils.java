/*
 * Collects device facts for the app: the Wi-Fi MAC address, brand, model and Android version
 * strings, a comma-joined summary line, and two identifiers derived from the Android id.
 * getMacAddress is the only caller of getWlan0MacAddress and readMacFromSysFile. It uses the
 * connection info unless that reports the fixed 02:00:00:00:00:00 address, and then tries the
 * wlan0 network interface and finally the sysfs address file, switching Wi-Fi on for that read.
 * Every method is static and keeps no state between calls.
 */
package cn.lorbevio.locker.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import cn.lorbevio.base.AppContext;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.EncryptUtils;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import cn.lorbevio.locker.utils.log.Logger;

public class DeviceUtils {

    /**
     * Reads the whole stream as UTF-8 text in 2048-char chunks and closes it in the finally block,
     * even when a read throws. A null stream yields the text "No Contents" rather than an
     * exception.
     */
    private static String readStream(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[2048];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            String text = writer.toString();
            return text;
        } else {
            return "No Contents";
        }
    }

    /**
     * 从文件里面读取
     */
    private static String readMacFromSysFile(WifiManager wifi) throws IOException {
        // The sysfs node for the wlan0 interface; its content is returned exactly as read, with no
        // trimming.
        String addressFile = "/sys/class/net/wlan0/address";
        int state = wifi.getWifiState();
        // 3 is WifiManager.WIFI_STATE_ENABLED, so isEnabled records whether Wi-Fi was on before
        // this method changed it. The finally block restores exactly that state, also when the
        // read fails.
        boolean isEnabled = 3 == state;
        // 读取前打开wifi
        wifi.setWifiEnabled(true);
        try {
            File fl = new File(addressFile);

            FileInputStream fis;
            fis = new FileInputStream(fl);
            String mac = readStream(fis);
            fis.close();
            return mac;
        } finally {
            // 状态保持一致
            wifi.setWifiEnabled(isEnabled);
        }
    }

    /**
     * 获取wlan0接口的mac地址 硬件接口
     *
     * @return 出错或没有找到时返回空字符串
     */
    private static String getWlan0MacAddress() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0, in any letter case, is considered and the first
                // match decides the result. If none exists the loop ends and the empty string is
                // returned.
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] macBytes = nif.getHardwareAddress();
                // A null hardware address ends the method at once with the empty string.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon. %X treats the byte
                    // as unsigned, so (byte) 0xAB gives "AB:". Bytes {0x1A, 0x2B} build "1A:2B:",
                    // and the step below trims it to "1A:2B".
                    mac.append(String.format("%02X:", b));
                }

                // Guards the trim for an empty address array, which leaves the result as the empty
                // string.
                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception ex) {
            Log.e("MobileAcces", "Erreur lecture propriete Adresse MAC ");
        }
        return "";
    }

    /**
     * 获取Mac地址
     *
     * @return Mac地址
     */
    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With no Wi-Fi service the fixed address is returned, the same value callers get when a
        // lookup below throws.
        if (wifi != null) {
            WifiInfo info = wifi.getConnectionInfo();
            // When the connection info reports the fixed address, the wlan0 interface is tried
            // first. The sysfs file is read only if that gives an empty string, and whatever it
            // returns is passed back, even if empty.
            if (info != null && "02:00:00:00:00:00".equals(info.getMacAddress())) {
                String mac = null;
                try {
                    mac = getWlan0MacAddress();
                    if (TextUtils.isEmpty(mac)) {
                        mac = readMacFromSysFile(wifi);
                    }
                    return mac;
                } catch (IOException e) {
                    Log.e("MobileAccess", "Erreur lecture propriete Adresse MAC");
                } catch (Exception e) {
                    Log.e("MobileAcces", "Erreur lecture propriete Adresse MAC ");
                }
                // Reached only when one of the lookups threw, so a failure yields the fixed
                // address rather than an empty string.
                return "02:00:00:00:00:00";
            } else if (info != null && info.getMacAddress() != null) {
                return info.getMacAddress();
            } else {
                // A missing connection info or a null address gives the empty string, unlike the
                // no-service case.
                return "";
            }
        } else {
            return "02:00:00:00:00:00";
        }
    }

    /**
     * 获取Android系统版本号
     *
     * @return Android系统版本号
     */
    public static String getAndroidVersion() {
        String version;
        // Prefixes the release string, e.g. a release of "10" gives "Android 10".
        version = "Android " + Build.VERSION.RELEASE;
        return version;
    }

    /**
     * 获取厂商品牌
     *
     * @return 厂商品牌
     */
    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * 获取手机设备信息
     *
     * @return 品牌 型号,Android版本,网络类型,应用版本,渠道；出错时返回空字符串
     */
    public static String getDeviceInfo() {
        String deviceInfo = "";
        try {
            // Builds "<brand> <model>,<Android version>,<network type name>,<version name>,YYB",
            // with brand and model sharing the first field. Any exception from these lookups
            // leaves the initial empty string.
            deviceInfo = String.format("%s,%s,%s,%s,%s", getBrand() + " " + getModel(),
                    getAndroidVersion(),
                    NetworkUtils.getNetworkType().name(),
                    AppVersion.getVersionName(),
                    "YYB");
        } catch (Exception ignored) {
        }
        return deviceInfo;
    }


    /**
     * 获取手机型号
     *
     * @return 手机型号
     */
    public static String getModel() {
        String model = "";
        model = Build.MODEL;
        return model;
    }

    /**
     * The phone's own serial for the server: the MD5 of its Android id.
     */
    public static String getDeviceSn(Context context) {
        String androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty or null Android id is replaced by the literal "NoAndroidId", so every such
        // device hashes to the same value.
        androidId = TextUtils.isEmpty(androidId) ? "NoAndroidId" : androidId;
        return EncryptUtils.encryptMD5ToString(androidId);
    }

    /**
     * Builds "v1_<channel>_<manufacturer>_<model>_<MD5 of Android id>"; for channel "abc" the
     * result starts "v1_abc_". It reads the id through AppContext instead of a passed context, and
     * takes the model from the utility library rather than getModel.
     */
    public static String getDeviceId(String channel) {
        String androidId = Settings.System.getString(AppContext.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        androidId = TextUtils.isEmpty(androidId) ? "NoAndroidId" : androidId;
        String deviceId = "v1_" +
                channel + "_" +
                Build.MANUFACTURER + "_" +
                com.blankj.utilcode.util.DeviceUtils.getModel() + "_" +
                EncryptUtils.encryptMD5ToString(androidId);
        // The full identifier is written to the log on every call.
        Logger.info("getMyDeviceID: " + deviceId);

        return deviceId;
    }


}
