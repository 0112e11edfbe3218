// Stand-in for the QQ open SDK (com.tencent.tauth, not on Maven Central): Tencent; QQ is not installed here, a share is recorded and waits for its outcome.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {

    private static Bundle lastShareParams;
    private static IUiListener lastShareListener;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public String getAppId() {
        return appId;
    }

    /** Records the share; the user's outcome is what a run hands to getLastShareListener(). */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        lastShareParams = params;
        lastShareListener = listener;
    }

    public static Bundle getLastShareParams() {
        return lastShareParams;
    }

    public static IUiListener getLastShareListener() {
        return lastShareListener;
    }
}
