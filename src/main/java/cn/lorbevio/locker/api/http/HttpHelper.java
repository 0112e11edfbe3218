package cn.lorbevio.locker.api.http;

import org.xutils.http.RequestParams;

/**
 * Another name of HttpClient's xUtils 3 request.
 */
public class HttpHelper {
    public static void send(RequestParams params, cn.lorbevio.locker.api.request.HttpCallback callback) {
        cn.lorbevio.locker.api.request.HttpClient.send(params, callback);
    }
}
