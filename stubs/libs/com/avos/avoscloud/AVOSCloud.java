// Stand-in for the LeanCloud SDK (com.avos.avoscloud, not on Maven Central): AVOSCloud records the app id it was started with.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {

    static volatile String applicationId;

    public static void initialize(Context context, String applicationId, String clientKey) {
        AVOSCloud.applicationId = applicationId;
    }

    public static void setDebugLogEnabled(boolean enabled) {
    }

    /** Null before initialize. */
    public static String getApplicationId() {
        return applicationId;
    }
}
