/*
 * Static checks and requests for what a lock scan needs: Bluetooth ready, location on and the fine
 * location permission. Several methods are plain aliases of isBleEnabled, isLocationEnabled or
 * openLocationSettings, so changing one of those three changes every alias that forwards to it.
 * The permission request asks for both fine and coarse location under code 1, and an activity's
 * result handler must check that code.
 */
package cn.lorbevio.locker.inputs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cn.lorbevio.locker.ble.BleUtil;

/**
 * What a lock scan needs from the phone: Bluetooth on, location on and the location permission.
 */
public class BleUtils {

    public static final int REQUEST_LOCATION_PERMISSION = 1;

    public static boolean isBleEnabled(Context context) {
        // True only when BleUtil reports no error; any other status counts as not enabled.
        return BleUtil.getBleStatus(context) == BleUtil.ERROR_NO;
    }

    public static boolean isEnabled(Context context) {
        return isBleEnabled(context);
    }

    public static boolean isBluetoothEnabled(Context context) {
        return isBleEnabled(context);
    }

    public static boolean isBluetoothOn(Context context) {
        return isBleEnabled(context);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being on is enough. A missing location service
        // counts as off.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isGpsEnabled(Context context) {
        return isLocationEnabled(context);
    }

    public static boolean isLocationServiceOn(Context context) {
        return isLocationEnabled(context);
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
    }

    public static void openLocationSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void openGpsSettings(Activity activity) {
        openLocationSettings(activity);
    }
}
