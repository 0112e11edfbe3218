/*
 * Sends lock server requests built from a parameter map and parses successful replies with Gson
 * into the type the caller's callback declares. post, request and send all POST and get uses GET,
 * all through call. call resolves a bare path against ApiUrls.HOST, turns the map into ordered
 * name-value pairs, adds the session parameters and queues the request on api.request.HttpClient.
 * Replies with code HH0000 go to the three success methods, and any other outcome goes to the four
 * failure methods. The overloads taking xUtils 3 parameters are handed on unchanged.
 */
package cn.lorbevio.locker.api.http;

import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;

import com.google.gson.Gson;

import org.xutils.http.RequestParams;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

/**
 * The lock server client for parameter maps (and, like api.request.HttpClient, for xUtils 3
 * request parameters). A url without a scheme is a path on the lock server. Replies are parsed
 * into the callback's result type.
 */
public class HttpClient {

    /**
     * post, request and send do the same thing: each makes a POST through call.
     */
    public static void post(String url, Map<String, String> params, ApiCallback<?> callback) {
        call("POST", url, params, callback);
    }

    public static void request(String url, Map<String, String> params, ApiCallback<?> callback) {
        call("POST", url, params, callback);
    }

    public static void send(String url, Map<String, String> params, ApiCallback<?> callback) {
        call("POST", url, params, callback);
    }

    /**
     * The only map entry point that uses GET.
     */
    public static void get(String url, Map<String, String> params, ApiCallback<?> callback) {
        call("GET", url, params, callback);
    }

    /**
     * These three overloads pass the xUtils 3 parameters and callback through unchanged.
     */
    public static void post(RequestParams params, cn.lorbevio.locker.api.request.HttpCallback callback) {
        cn.lorbevio.locker.api.request.HttpClient.post(params, callback);
    }

    public static void request(RequestParams params, cn.lorbevio.locker.api.request.HttpCallback callback) {
        cn.lorbevio.locker.api.request.HttpClient.request(params, callback);
    }

    public static void send(RequestParams params, cn.lorbevio.locker.api.request.HttpCallback callback) {
        cn.lorbevio.locker.api.request.HttpClient.send(params, callback);
    }

    private static void call(String method, String url, Map<String, String> params, final ApiCallback callback) {
        // A null url throws here. Any url starting with "http", including https, is used as is.
        // "lock/view.do" becomes ApiUrls.HOST + "lock/view.do".
        if (!url.startsWith("http")) {
            url = ApiUrls.HOST + url;
        }
        List<String[]> form = new ArrayList<>();
        // A null map sends only the session parameters.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(new String[]{entry.getKey(), entry.getValue()});
            }
        }
        // The session parameters are added to the same list before the request is queued.
        cn.lorbevio.locker.api.request.HttpClient.addSessionParams(form);
        cn.lorbevio.locker.api.request.HttpClient.enqueue(method, url, form, new cn.lorbevio.locker.api.request.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                ApiResponse apiResponse = new ApiResponse(response);
                // The code check ignores case. An unparsable reply has an empty code and so fails.
                if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                    // The whole reply, not only data, is parsed into the callback's type argument.
                    Response result = Response.success(new Gson().fromJson(response, resultType(callback)));
                    callback.onSuccess(result);
                    callback.onSucc(result);
                    callback.onResponse(result);
                } else {
                    // A non-HH0000 reply takes the same failure path, carrying rlt_msg, which may
                    // be empty or null.
                    onFinished(apiResponse.getMessage());
                }
            }

            @Override
            public void onFinished(String error) {
                // The four failure methods always run in this order, with the same text.
                callback.onFailure(error);
                callback.onError(error);
                callback.onFailed(error);
                callback.onFinished(error);
            }
        });
    }

    /**
     * The type argument the caller gave its callback, ApiResult when it gave none.
     */
    private static Type resultType(ApiCallback<?> callback) {
        // For new ApiCallback<Foo>(){} the superclass is ApiCallback<Foo>, which yields Foo. Plain
        // class ancestors are climbed until a parameterised one or Object is reached.
        Type type = callback.getClass().getGenericSuperclass();
        while (type instanceof Class && type != Object.class) {
            type = ((Class) type).getGenericSuperclass();
        }
        if (type instanceof ParameterizedType) {
            Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
            // An argument that is itself generic, such as List<Foo>, or a type variable falls back
            // to ApiResult.
            if (argument instanceof Class) {
                return argument;
            }
        }
        return ApiResult.class;
    }
}
