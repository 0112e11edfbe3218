/*
 * Sends the app's requests through one Retrofit instance per base URL, built on first use and
 * cached in a static map. Each send method asks getRetrofit for the instance, builds the
 * ApiService call, runs it on the io scheduler and delivers results on the Android main thread to
 * the given observer, usually an HttpRequest. When no Retrofit is available, get, post and
 * postJson report code "0" with an "ssl error" message instead of sending. cancelAll disposes a
 * caller-supplied list of subscriptions.
 */
package cn.lorbevio.locker.net.callback;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.lorbevio.locker.network.ServerHost;
import cn.lorbevio.locker.utils.AppVersion;
import cn.lorbevio.locker.utils.log.Logger;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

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
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpClient {

    /**
     * Keyed by the exact base URL string. Nothing here removes entries, so each base URL builds
     * its client once.
     */
    private static Map<String, Retrofit> retrofits = new HashMap<>();

    /**
     * A null or empty list is left untouched. Otherwise every still-live subscription is disposed
     * and the list is emptied, so the same entries are not processed again.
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
            callback.onError("0", "ssl error");
        } else {
            // subscribeOn puts the network call on the io pool and observeOn moves the callbacks
            // to the main thread, so HttpRequest may touch views from onNext and onError.
            getRetrofit().create(ApiService.class).getResponse(url)
                    .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(callback);
        }
    }

    public static void getRaw(String url, Observer<ResponseBody> callback) {
        if (getRetrofit() == null) {
            // A raw observer has no code and message pair, so the missing client is reported as a
            // bare Exception.
            callback.onError(new Exception());
        } else {
            getRetrofit().create(ApiService.class).download(url)
                    .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(callback);

        }
    }

    public static <T> void post(String url, Map<String, String> head, Map<String, String> params,
                                final HttpRequest<T> callback) {
        if (getRetrofit() == null) {
            callback.onError("0", "ssl error");
        } else {
            getRetrofit().create(ApiService.class).postForm(url, head, params)
                    .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(callback);
        }
    }

    public static <T> void postJson(String url, Map<String, String> head, String json, final HttpRequest<T> callback) {
        if (getRetrofit() == null) {
            callback.onError("0", "ssl error");
        } else {
            // The string is sent as-is with a UTF-8 JSON media type, matching the fixed content
            // type declared on the interface method.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

            getRetrofit().create(ApiService.class).postJsonBody(url, head, body)
                    .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(callback);
        }
    }

    public static <T> void uploadFiles(String url, Map<String, String> query, List<File> files,
                                       final HttpRequest<T> callback) {
        RequestBody requestBody;
        Map<String, RequestBody> params = new HashMap<>();
        // With no files, one empty part under an empty name is still sent, because OkHttp refuses
        // to build a multipart body with no parts.
        if (files == null || files.size() <= 0) {
            requestBody = RequestBody.create(MediaType.parse("image/jpg"), "");
            params.put("" , requestBody);
        } else {
            // Every file is labelled image/jpg whatever its real type. For a file named a.png the
            // key reads file";filename="a.png, which Retrofit wraps in the name quotes. Files with
            // the same name overwrite each other in the map, so only the last of them is sent.
            for (final File file : files) {
                requestBody = RequestBody.create(MediaType.parse("image/jpg"), file);
                // the part name carries the file name into the Content-Disposition header
                params.put("file\";filename=\"" + file.getName(), requestBody);
            }
        }

        getRetrofit().create(ApiService.class).uploadFiles(url, query, params)
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(callback);
    }

    private static Retrofit getRetrofit() {
        // The base URL comes from ServerHost.host, with a default passed in. Whatever string it
        // returns selects or creates the cached Retrofit.
        return buildRetrofit(ServerHost.host("https://api.service.example/"));
    }

    private static Retrofit buildRetrofit(String baseUrl) {
        // Returns the cached instance when one exists for this base URL. The setup below runs only
        // on a miss.
        if (retrofits.get(baseUrl) != null) {
            return retrofits.get(baseUrl);
        }
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder newRequest = request.newBuilder();

                // These headers are added to every call on this client, alongside any the call
                // itself sets. app_version carries the version name prefixed with "a".
                newRequest.addHeader("Accept-Encoding", "gzip");
                newRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");

                newRequest.addHeader("app_version", "a" + AppVersion.getVersionName());

                // Re-applies the original method and body so the rebuilt request sends the same
                // payload.
                newRequest.method(request.method(), request.body());

                return chain.proceed(newRequest.build());
            }
        };

        // Logs whole request and response bodies, but a line reaches Logcat under the netlog tag
        // only when it is non-empty and AppVersion.isLogEnabled() is true.
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor(
                new HttpLoggingInterceptor.Logger() {
                    @Override
                    public void log(@NonNull String message) {
                        if (!TextUtils.isEmpty(message) && AppVersion.isLogEnabled()) {
                            Log.i("netlog", message);
                        }
                    }
                });

        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);

        // Interceptors run in the order added, so the logger sees the headers added by
        // headerInterceptor.
        builder.addInterceptor(headerInterceptor);
        builder.addInterceptor(logInterceptor);

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(baseUrl);
        // Whole numbers in the untyped data stay whole (a time in ms read as a double came back as 1.79E+12)
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(new com.google.gson.GsonBuilder()
                .setObjectToNumberStrategy(com.google.gson.ToNumberPolicy.LONG_OR_DOUBLE).create()));
        // Lets ApiService methods return RxJava 2 Observables.
        retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());

        retrofitBuilder.client(builder.build());

        Retrofit retrofitSafe = retrofitBuilder.build();
        retrofits.put(baseUrl, retrofitSafe);
        return retrofitSafe;

    }
}
