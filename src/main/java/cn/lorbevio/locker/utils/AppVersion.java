/*
 * Reads the installed package's version code and name and exposes build checks; isValid and
 * isAllowed always return true, so isLogEnabled does too.
 */
package cn.lorbevio.locker.utils;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.BuildConfig;

/**
 * App 版本信息工具类
 */
public class AppVersion {

    /**
     * Looks up this app's own package info; on any failure it prints the stack trace and returns
     * 0.
     */
    public static int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = AppContext.getInstance().getPackageManager().getPackageInfo(AppContext.getInstance().getPackageName(), 0).versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Same lookup as getVersionCode, but returns null if it fails.
     */
    public static String getVersionName() {
        String versionName = null;
        try {
            versionName = AppContext.getInstance().getPackageManager().getPackageInfo(AppContext.getInstance().getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return versionName;
    }

    public static boolean isValid() {
        return true;
    }

    public static boolean isAllowed() {
        return true;
    }

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    /**
     * Network bodies are logged in the same environments as the local log.
     */
    public static boolean isLogEnabled() {
        return isAllowed();
    }
}
