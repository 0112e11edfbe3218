package cn.lorbevio.locker.net.callback;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.lorbevio.locker.utils.AppVersion;
import cn.lorbevio.locker.utils.log.Logger;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class HttpClient {

    private static Map<String, Retrofit> retrofits = new HashMap<>();

    /**
     * Disposes only live entries, then clears the list so it can be reused. A null or empty list
     * is a no-op.
     */
    public static void cancelAll(List<Disposable> disposables) {
        if (disposables != null && !disposables.isEmpty()) {
            for (Disposable disposable : disposables) {
                if (!disposable.isDisposed()) {
                    Logger.debug(HttpRequest.NET_TAG, "cancel request");
                    disposable.dispose();
                }
            }
            disposables.clear();
        }
    }

    public static <T> void get(String url, final HttpRequest<T> callback) {
        if (getRetrofit() == null) {
            // A null Retrofit is reported through the callback as code "0" rather than thrown.
            callback.onError("0", "ssl error");
        } else {
            getRetrofit().create(ApiService.class).getResponse(url)
                    .i(io.reactivex.m.a.a()).k(io.reactivex.m.a.a())
                    .d(io.reactivex.i.b.a.a()).a(callback);
        }
    }

    public static void getRaw(String url, Observer<ResponseBody> callback) {
        if (getRetrofit() == null) {
            callback.onError(new Exception());
        } else {
            getRetrofit().create(ApiService.class).download(url)
                    .i(io.reactivex.m.a.a()).k(io.reactivex.m.a.a())
                    .d(io.reactivex.i.b.a.a()).a(callback);

        }
    }

    public static <T> void post(String url, Map<String, String> head, Map<String, String> params,
                                final HttpRequest<T> callback) {
        if (getRetrofit() == null) {
            callback.onError("0", "ssl error");
        } else {
            getRetrofit().create(ApiService.class).postForm(url, head, params)
                    .i(io.reactivex.m.a.a()).k(io.reactivex.m.a.a()).d(io.reactivex.i.b.a.a())
                    .a(callback);
        }
    }

    public static <T> void postJson(String url, Map<String, String> head, String json, final HttpRequest<T> callback) {
        if (getRetrofit() == null) {
            callback.onError("0", "ssl error");
        } else {
            RequestBody body = RequestBody.create(MediaType.c("application/json; charset=utf-8"), json);

            getRetrofit().create(ApiService.class).postJsonBody(url, head, body)
                    .i(io.reactivex.m.a.a()).k(io.reactivex.m.a.a())
                    .d(io.reactivex.i.b.a.a()).a(callback);
        }
    }

    public static <T> void uploadFiles(String str, Map<String, String> map, List<File> list,
                                       final HttpRequest<T> callback) {
        RequestBody requestBody;
        Map<String, RequestBody> params = new HashMap<>();
        // With no files, one empty part is sent, because a multipart body needs at least one part.
        if (list == null || list.size() <= 0) {
            requestBody = RequestBody.create(MediaType.c("image/jpg"), "");
            params.put("" , requestBody);
        } else {
            // Part names come from file names. Two files with the same name collide in the map, so
            // only the last one is sent. For photo.jpg the name is file";filename="photo.jpg.
            for (final File file : list) {
                requestBody = RequestBody.create(MediaType.c("image/jpg"), file);
                // the part name carries the file name into the Content-Disposition header
                params.put("file\";filename=\"" + file.getName(), requestBody);
            }
        }

        getRetrofit().create(ApiService.class).uploadFiles(str, map, params)
                .i(io.reactivex.m.a.a()).k(io.reactivex.m.a.a())
                .d(io.reactivex.i.b.a.a()).a(callback);
    }

    private static Retrofit getRetrofit() {
        return buildRetrofit("https://api.service.example/");
    }

    private static Retrofit buildRetrofit(String baseUrl) {
        // One Retrofit is built per base URL and cached. Every later request reuses its client and
        // interceptors.
        if (retrofits.get(baseUrl) != null) {
            return retrofits.get(baseUrl);
        }
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.b();
                Request.Builder newRequest = request.g();

                newRequest.a("Accept-Encoding", "gzip");
                newRequest.a("Content-Type", "application/x-www-form-urlencoded");

                // The version name gets an "a" prefix, e.g. 2.3.1 is sent as a2.3.1.
                newRequest.a("app_version", "a" + AppVersion.getVersionName());

                newRequest.method(request.f(), request.a());

                return chain.proceed(newRequest.b());
            }
        };

        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor(
                new HttpLoggingInterceptor.Logger() {
                    @Override
                    public void log(@NonNull String message) {
                        // Full bodies are logged, but only when logging is enabled and the line is
                        // non-empty.
                        if (!TextUtils.isEmpty(message) && AppVersion.isLogEnabled()) {
                            Log.i("netlog", message);
                        }
                    }
                });

        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Each of these three settings gets 15 seconds.
        builder.d(15, TimeUnit.SECONDS);
        builder.e(15, TimeUnit.SECONDS);
        builder.g(15, TimeUnit.SECONDS);

        builder.a(headerInterceptor);
        builder.a(logInterceptor);

        Retrofit.Builder builder2 = new Retrofit.Builder();
        builder2.baseUrl(baseUrl);
        builder2.b(retrofit2.p.a.a.a());
        builder2.addCallAdapterFactory(RxJava2CallAdapterFactory.d());

        builder2.client(builder.b());

        Retrofit retrofitSafe = builder2.e();
        retrofits.put(baseUrl, retrofitSafe);
        return retrofitSafe;

    }
}
