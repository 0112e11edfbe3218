/*
 * Gives the phone's last known position as text, from a lazily created single instance. It asks
 * for no new fix, so the result is whatever the enabled providers still hold.
 */
package cn.lorbevio.locker.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import cn.lorbevio.base.AppContext;

/**
 * The phone's last known position, sent with a login.
 */
public class LocationUtils {

    private static LocationUtils instance;

    public static synchronized LocationUtils getInstance() {
        if (instance == null) {
            instance = new LocationUtils();
        }
        return instance;
    }

    /**
     * "longitude,latitude" of the last known fix, or "" without permission or fix.
     */
    public String getGpsInfo() {
        Context context = AppContext.getContext();
        // Either the fine or the coarse permission is enough; "" is returned only when both are
        // missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return "";
        }
        try {
            // Only enabled providers are asked, in the manager's order, and the first one with a
            // fix wins. Longitude comes first, e.g. "116.4,39.9".
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location.getLongitude() + "," + location.getLatitude();
                }
            }
        } catch (SecurityException e) {
            // A permission withdrawn after the check ends up here, and the method falls back to
            // "".
            e.printStackTrace();
        }
        return "";
    }
}
