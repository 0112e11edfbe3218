/*
 * Turns xUtils RequestParams into a url-encoded form, sends it with HttpURLConnection on a
 * background thread, and reports the outcome through an HttpCallback on the main thread. call
 * flattens the params and appends the session fields, enqueue hands the list to the shared
 * executor, and exchange does the blocking I/O. A Runnable posted to the shared main-thread
 * Handler then runs checkSession before onSuccess. call builds the form list completely before it
 * crosses threads and does not change it afterwards.
 */
package cn.lorbevio.locker.api.request;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiResponse;

import org.xutils.common.util.KeyValue;
import org.xutils.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The G1 lock server client for xUtils 3 request parameters. Every request is a form POST (get
 * sends a GET) that also carries phone_sn, user_id and access_token, like
 * network/NetworkUtils. It runs off the main thread and answers on the main thread. A reply
 * with CM0001 or CM0003 logs the user out, as NetworkUtils does.
 */
public class HttpClient {

    /**
     * Milliseconds, used for both the connect and the read timeout, so a stall in either phase
     * becomes an exception that reaches onFinished.
     */
    public static final int TIMEOUT = 30000;

    /**
     * A cached pool reuses an idle thread or starts a new one, so concurrent requests do not wait
     * for each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * request, send, post and execute all make the same POST call; only get differs.
     */
    public static void request(RequestParams params, HttpCallback callback) {
        call("POST", params, callback);
    }

    public static void send(RequestParams params, HttpCallback callback) {
        call("POST", params, callback);
    }

    public static void post(RequestParams params, HttpCallback callback) {
        call("POST", params, callback);
    }

    public static void execute(RequestParams params, HttpCallback callback) {
        call("POST", params, callback);
    }

    public static void get(RequestParams params, HttpCallback callback) {
        call("GET", params, callback);
    }

    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    /**
     * Pairs keep their order: query params, then body params, then session fields. Duplicate keys
     * are all kept, so params that already hold user_id send it twice. A null value from
     * getValueStrOrNull is dropped later in exchange.
     */
    private static void call(final String method, RequestParams params, final HttpCallback callback) {
        final String url = params.getUri();
        final List<String[]> form = new ArrayList<>();
        for (KeyValue kv : params.getQueryStringParams()) {
            form.add(new String[]{kv.key, kv.getValueStrOrNull()});
        }
        for (KeyValue kv : params.getBodyParams()) {
            form.add(new String[]{kv.key, kv.getValueStrOrNull()});
        }
        addSessionParams(form);
        enqueue(method, url, form, callback);
    }

    /**
     * Adds phone_sn, and user_id and access_token when they are set.
     */
    public static void addSessionParams(List<String[]> form) {
        form.add(new String[]{"phone_sn", PlatformUtils.id(GoPlusApplication.getApplication())});
        String userId = AccountManager.currentUserId();
        if (!TextUtils.isEmpty(userId)) {
            form.add(new String[]{"user_id", userId});
        }
        String token = AccountManager.getToken();
        if (!TextUtils.isEmpty(token)) {
            form.add(new String[]{"access_token", token});
        }
    }

    /**
     * CM0003: not logged in or expired; CM0001: logged in elsewhere. Both end the session.
     */
    public static void checkSession(String response) {
        // Codes are compared ignoring case, so cm0003 also logs out. This runs on the main thread
        // for each successful reply, before onSuccess is called.
        String code = new ApiResponse(response).getCode();
        if ("CM0003".equalsIgnoreCase(code) || "CM0001".equalsIgnoreCase(code)) {
            AccountManager.logout();
        }
    }

    /**
     * Sends the form and returns the reply body; a status other than 200 is an error.
     */
    public static String exchange(String method, String url, List<String[]> form) throws IOException {
        // Pairs with a null value are skipped and '&' goes only between kept pairs, so
        // [[a,1],[b,null],[sn,x y]] gives a=1&sn=x+y, since URLEncoder writes a space as +.
        StringBuilder body = new StringBuilder();
        for (String[] pair : form) {
            if (pair[1] == null) {
                continue;
            }
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(pair[0], "UTF-8")).append('=').append(URLEncoder.encode(pair[1], "UTF-8"));
        }
        if ("GET".equals(method) && body.length() > 0) {
            // Uses & when the URL already has a query: p?x=1 becomes p?x=1&a=1, while p becomes
            // p?a=1. An empty body leaves the URL unchanged.
            url = url + (url.contains("?") ? "&" : "?") + body;
        }
        HttpURLConnection connection = openConnection(url);
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", "ble-lock-app-android");
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            // Any status but exactly 200, including 201 or 204, becomes an IOException such as
            // "HTTP 500", which enqueue passes to onFinished; disconnect still runs in finally.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of stream, which ends the loop. The bytes are decoded as
            // UTF-8 only once the body is complete, so a character split across 4 KB chunks still
            // decodes correctly.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Runs the exchange off the main thread and hands the body or the error to the main thread.
     */
    public static void enqueue(final String method, final String url, final List<String[]> form, final HttpCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                String error = null;
                try {
                    result = exchange(method, url, form);
                } catch (Exception e) {
                    // String.valueOf turns a null message into the text "null", so failure is set
                    // after any caught exception and the onFinished branch is taken.
                    error = String.valueOf(e.getMessage());
                }
                final String response = result;
                final String failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null callback the result is dropped, yet checkSession still runs
                        // for a successful reply, so a session-ending code logs out even with no
                        // listener.
                        if (failure != null) {
                            if (callback != null) {
                                callback.onFinished(failure);
                            }
                        } else {
                            checkSession(response);
                            if (callback != null) {
                                callback.onSuccess(response);
                            }
                        }
                    }
                });
            }
        });
    }
}
