package cn.lorbevio.locker.api;

import cn.lorbevio.locker.network.NetworkUtils;

import com.lidroid.xutils.http.RequestParams;

/**
 * The G1 lock server client for xUtils 2 request parameters: it sends through
 * network/NetworkUtils (POST, phone_sn, user_id and access_token added, session codes handled)
 * and reports to a ResponseCallback.
 */
public class ApiClient {

    public static final int REQUEST_TIMEOUT = 30 * 1000;
    public static final int DEFAULT_TIMEOUT = REQUEST_TIMEOUT;
    public static int requestTimeout = REQUEST_TIMEOUT;
    /** The "what" a request reports to onCallback when the caller names none. */
    public static final int DEFAULT_TYPE = 0;

    public static void request(String url, RequestParams params, ResponseCallback callback) {
        requestWithTimeout(url, params, callback, NetworkUtils.CONNECTION_TIMEOUT);
    }

    /**
     * As request; onCallback reports the reply under what.
     */
    public static void request(String url, RequestParams params, ResponseCallback callback, int what) {
        send(url, params, callback, NetworkUtils.CONNECTION_TIMEOUT, what);
    }

    public static void post(String url, RequestParams params, ResponseCallback callback) {
        requestWithTimeout(url, params, callback, NetworkUtils.CONNECTION_TIMEOUT);
    }

    public static void postWithTimeout(String url, RequestParams params, ResponseCallback callback, long timeout) {
        requestWithTimeout(url, params, callback, timeout);
    }

    /**
     * The timeout covers connecting and reading the reply; a request that runs out of it reports
     * onRequestTimeout as well as the failure.
     */
    public static void requestWithTimeout(String url, RequestParams params, ResponseCallback callback, long timeout) {
        send(url, params, callback, timeout, DEFAULT_TYPE);
    }

    private static void send(String url, RequestParams params, final ResponseCallback callback, final long timeout, final int what) {
        callback.onStart();
        final long start = System.currentTimeMillis();
        NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {
            @Override
            public void onSucc(String result) {
                callback.onSucc(result);
                callback.onSuccess(result);
                callback.onSuccess(result, null);
                callback.onResult(result);
                try {
                    callback.onJsonSuccess(new org.json.JSONObject(result));
                } catch (Exception e) {
                }
                callback.onCallback(what, "HH0000".equalsIgnoreCase(new ApiResponse(result).getCode()) ? 0 : 1, result);
            }

            @Override
            public void onfailed(String msg) {
                callback.onfailed(msg);
                callback.onFailure(msg);
                callback.onFailure(new ApiException(msg));
                if (System.currentTimeMillis() - start >= timeout) {
                    callback.onRequestTimeout();
                }
                callback.onCallback(what, 1, msg);
            }
        }, 0, (int) timeout);
    }

    /**
     * Saves the file at url to localFilePath; onSucc gets the file path.
     */
    public static void download(String url, String localFilePath, final ResponseCallback callback) {
        NetworkUtils.downloadFile(url, localFilePath, new NetworkUtils.NetworkCallback() {
            @Override
            public void onSucc(String result) {
                callback.onSucc(result);
                callback.onSuccess(result);
                callback.onCallback(0, 0, result);
            }

            @Override
            public void onfailed(String msg) {
                callback.onfailed(msg);
                callback.onFailure(msg);
                callback.onFailure(new ApiException(msg));
                callback.onCallback(0, 1, msg);
            }
        });
    }
}
