/*
 * Wraps the xUtils POST for the old screens. It adds the signed-in user's access_token as a query
 * parameter when one is stored, sends the request, and maps the three xUtils outcomes onto the two
 * HttpCallback methods.
 */
package cn.lorbevio.locker.old.network.https;

import android.text.TextUtils;

import cn.lorbevio.locker.net.cache.LockManager;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Posts a form to the lock server for the old lock screens, with the signed-in user's token.
 */
public class NetworkHttps {

    public static void postHttpRequest(RequestParams params, final HttpCallback callback) {
        String token = LockManager.getToken();
        // With no stored token the request still goes out, just without access_token.
        if (!TextUtils.isEmpty(token)) {
            params.addQueryStringParameter("access_token", token);
        }
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (callback != null) {
                    callback.onFinished(ex.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                if (callback != null) {
                    callback.onFinished(cex.getMessage());
                }
            }

            // Left empty so a successful request does not also reach HttpCallback.onFinished,
            // which callers treat as failure.
            @Override
            public void onFinished() {
            }
        });
    }
}
