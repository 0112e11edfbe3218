/*
 * Answers whether Bluetooth is on and whether coarse or fine location is granted, and asks for
 * both location permissions together under REQUEST_LOCATION.
 */
package cn.lorbevio.locker.old.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * The Bluetooth and location checks the old lock screens make before they talk to a lock.
 */
public class PermissionUtil {

    /** The request code the screens' onRequestPermissionsResult answers to. */
    public static final int REQUEST_LOCATION = 2;

    public static boolean isBluetoothOpened(Context context) {
        // getDefaultAdapter returns null on a device without Bluetooth, which counts as not
        // opened.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Coarse and fine location are checked by separate methods, so callers choose which grant they
     * need.
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermissionOther(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both permissions are asked for in one request; the answer comes back in the activity's
     * onRequestPermissionsResult with request code 2. BLE scanning on Android 6.0 and later needs
     * location permission.
     */
    public static void applyPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
    }
}
