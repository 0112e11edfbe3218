package cn.lorbevio.locker.api.request;

/**
 * Result of one HttpClient request, on the main thread: onSuccess with the reply body, or
 * onFinished with the error when the request failed.
 */
public interface HttpCallback {
    void onSuccess(String response);

    void onFinished(String error);
}
