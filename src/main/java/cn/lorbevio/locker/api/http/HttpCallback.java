package cn.lorbevio.locker.api.http;

/**
 * The same callback as api.request.HttpCallback: onSuccess with the reply body, onFinished with
 * the error when the request failed.
 */
public interface HttpCallback extends cn.lorbevio.locker.api.request.HttpCallback {
}
