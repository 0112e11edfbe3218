// Stand-in for blankj utilcode's Utils (com.blankj:utilcode 1.30.7 is served, but its Utils.init
// registers an AndroidX lifecycle listener that fails here): init and getApp only, so the served
// utilities that ask it for the application (KeyboardUtils, AppUtils, SPUtils, ...) keep working.
package com.blankj.utilcode.util;

import android.app.Application;

public final class Utils {

    private static Application sApp;

    private Utils() {
    }

    public static void init(Application app) {
        if (app != null) {
            sApp = app;
        }
    }

    /** The process's current application, else the one given to init. */
    public static Application getApp() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Application) app;
            }
        } catch (Exception e) {
            // no ActivityThread yet: fall back to init's
        }
        if (sApp == null) {
            throw new IllegalStateException("no application yet");
        }
        return sApp;
    }
}
