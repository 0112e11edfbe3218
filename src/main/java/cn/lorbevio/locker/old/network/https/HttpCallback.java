package cn.lorbevio.locker.old.network.https;

/**
 * The answer of a NetworkHttps request: the reply body, or in onFinished the error text when the
 * request failed.
 */
public interface HttpCallback {

    void onSuccess(String body);

    void onFinished(String errorMsg);
}
