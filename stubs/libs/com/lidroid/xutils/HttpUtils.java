// Stand-in for xUtils 2 (com.lidroid.xutils, not on Maven Central): HttpUtils, requests over HttpURLConnection, callbacks on the main looper.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Query-string parameters go in the URL, body parameters form-encoded in the body. A reply with a
 * status of 300 or more is a failure whose exception code is the status; an I/O error is a failure
 * with code 0. GET replies are reused while younger than the cache expiry.
 */
public class HttpUtils {

    public static final long DEFAULT_CACHE_EXPIRY = 60 * 1000;

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HttpUtils");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Map<String, String> GET_CACHE = new HashMap<String, String>();
    private static final Map<String, Long> GET_CACHE_TIME = new HashMap<String, Long>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int connTimeout;
    private final String userAgent;
    private long currentCacheExpiry = DEFAULT_CACHE_EXPIRY;

    public HttpUtils(int connTimeout, String userAgent) {
        this.connTimeout = connTimeout;
        this.userAgent = userAgent;
    }

    public HttpUtils configCurrentHttpCacheExpiry(long currentExpiry) {
        this.currentCacheExpiry = currentExpiry;
        return this;
    }

    /** The callback gets the reply body as a String. */
    public <T> HttpHandler<T> send(final HttpMethod method, final String url, final RequestParams params,
                                   final RequestCallBack<T> callBack) {
        final HttpHandler<T> handler = new HttpHandler<T>();
        final long expiry = currentCacheExpiry;
        // Only onSuccess or onFailure ever reach the callback in this stub. xUtils 2 also calls
        // onStart before the request and onLoading as bytes move, and here neither the send nor
        // the download path does so.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String fullUrl = withQuery(url, params);
                try {
                    String cached = method == HttpMethod.GET ? cached(fullUrl, expiry) : null;
                    String body = cached != null ? cached : request(method, fullUrl, params);
                    if (method == HttpMethod.GET && cached == null && expiry > 0) {
                        putCache(fullUrl, body);
                    }
                    // Every successful reply, fresh or served from the cache, is reported with
                    // status 200 here, whatever 2xx code the server actually sent.
                    succeed(handler, callBack, body, 200);
                } catch (HttpException e) {
                    fail(handler, callBack, e);
                }
            }
        });
        return handler;
    }

    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callback) {
        return download(url, target, false, callback);
    }

    /**
     * GETs url into the file target. With autoResume an existing file is continued from its
     * length (a Range request); a server that answers 200 instead of 206 rewrites it.
     */
    public HttpHandler<File> download(final String url, final String target, final boolean autoResume,
                                      final RequestCallBack<File> callback) {
        final HttpHandler<File> handler = new HttpHandler<File>();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(target);
                HttpURLConnection conn = null;
                try {
                    conn = open(url);
                    long existing = autoResume && file.isFile() ? file.length() : 0;
                    if (existing > 0) {
                        conn.setRequestProperty("Range", "bytes=" + existing + "-");
                    }
                    int code = conn.getResponseCode();
                    if (code == 416 && existing > 0) {
                        succeed(handler, callback, file, code);
                        return;
                    }
                    checkStatus(conn, code);
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file, code == 206);
                    try {
                        copy(in, out);
                    } finally {
                        in.close();
                        out.close();
                    }
                    succeed(handler, callback, file, code);
                } catch (HttpException e) {
                    fail(handler, callback, e);
                } catch (IOException e) {
                    fail(handler, callback, new HttpException(e));
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        return handler;
    }

    private String request(HttpMethod method, String url, RequestParams params) throws HttpException {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            conn.setRequestMethod(method.name());
            String body = params == null ? "" : RequestParams.encode(params.getBodyParams());
            if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int code = conn.getResponseCode();
            checkStatus(conn, code);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            return new String(out.toByteArray(), charset(conn.getContentType()));
        } catch (IOException e) {
            throw new HttpException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connTimeout);
        conn.setReadTimeout(connTimeout);
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        return conn;
    }

    private static void checkStatus(HttpURLConnection conn, int code) throws IOException, HttpException {
        if (code >= 300) {
            String reason = conn.getResponseMessage();
            throw new HttpException(code, reason == null ? String.valueOf(code) : reason);
        }
    }

    private static String withQuery(String url, RequestParams params) {
        String query = params == null ? "" : RequestParams.encode(params.getQueryStringParams());
        if (query.isEmpty()) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
    }

    private static Charset charset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    try {
                        return Charset.forName(part.substring(8).replace("\"", ""));
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private static synchronized String cached(String url, long expiry) {
        Long time = GET_CACHE_TIME.get(url);
        if (time == null || System.currentTimeMillis() - time >= expiry) {
            return null;
        }
        return GET_CACHE.get(url);
    }

    private static synchronized void putCache(String url, String body) {
        GET_CACHE.put(url, body);
        GET_CACHE_TIME.put(url, System.currentTimeMillis());
    }

    @SuppressWarnings("unchecked")
    private <T> void succeed(final HttpHandler<T> handler, final RequestCallBack<T> callBack, final Object result,
                             final int statusCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null && !handler.isCancelled()) {
                    callBack.onSuccess(new ResponseInfo<T>((T) result, statusCode));
                }
            }
        });
    }

    private <T> void fail(final HttpHandler<T> handler, final RequestCallBack<T> callBack, final HttpException e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null && !handler.isCancelled()) {
                    callBack.onFailure(e, e.getMessage());
                }
            }
        });
    }
}
