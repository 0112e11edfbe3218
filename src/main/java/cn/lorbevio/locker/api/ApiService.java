/*
 * Wraps NetworkUtils requests and file downloads so their outcome reaches a DownloadListener, and
 * sends one report about a lock. request and post pass the raw reply or error text straight to
 * onSuccess or onFailure, with no start callback and no check of rlt_code. download calls the same
 * pair and then the matching download-specific method. uploadLockInfo builds lock/edit.do query
 * parameters from a Key and sends them with no callback.
 */
package cn.lorbevio.locker.api;

import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.network.NetworkUtils;

import com.lidroid.xutils.http.RequestParams;

/**
 * Requests and downloads that report to a DownloadListener: onSuccess/onDownloadSuccess with the
 * reply or the saved file's path, onFailure/onDownloadFailed with the error.
 */
public class ApiService {

    /**
     * All three hold ApiClient's 30 000 ms under different names.
     */
    public static final int REQUEST_TIMEOUT = ApiClient.REQUEST_TIMEOUT;
    public static final int NETWORK_TIMEOUT = ApiClient.REQUEST_TIMEOUT;
    public static final int TIMEOUT = ApiClient.REQUEST_TIMEOUT;

    /**
     * Each method has an empty body, so a subclass overrides only the events it handles.
     */
    public static abstract class DownloadListener {
        public void onSuccess(String result) {
        }

        public void onFailure(String message) {
        }

        public void onDownloadSuccess(String filePath) {
        }

        public void onDownloadFailed(String message) {
        }
    }

    public static void request(String url, RequestParams params, final DownloadListener listener) {
        // Uses the three-argument requestUrl, so no timeout is passed here as ApiClient does. A
        // reply with any rlt_code counts as success.
        NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {
            @Override
            public void onSucc(String result) {
                listener.onSuccess(result);
            }

            @Override
            public void onfailed(String msg) {
                listener.onFailure(msg);
            }
        });
    }

    public static void post(String url, RequestParams params, DownloadListener listener) {
        request(url, params, listener);
    }

    public static void download(String url, String localFilePath, final DownloadListener listener) {
        NetworkUtils.downloadFile(url, localFilePath, new NetworkUtils.NetworkCallback() {
            @Override
            public void onSucc(String result) {
                // The generic success comes before the download-specific one, and failure keeps
                // the same order.
                listener.onSuccess(result);
                listener.onDownloadSuccess(result);
            }

            @Override
            public void onfailed(String msg) {
                listener.onFailure(msg);
                listener.onDownloadFailed(msg);
            }
        });
    }

    /**
     * Reports what the lock told about itself after an unlock (software version) for the key's
     * lock, as the firmware screens report an update: lock/edit.do, op_type 2.
     */
    public static void uploadLockInfo(Key key, Object lockInfo) {
        // A null key or null info returns before any request, and nothing is reported.
        if (key == null || lockInfo == null) {
            return;
        }
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("lock_id", key.getLockerId());
        params.addQueryStringParameter("op_type", "2");
        // The version text is whatever lockInfo's toString gives.
        params.addQueryStringParameter("software_version", String.valueOf(lockInfo));
        // No callback is given, so nothing in this method sees the reply or a failure.
        NetworkUtils.requestUrl(ApiUrls.LOCK_UPDATE_URL, params, null);
    }
}
