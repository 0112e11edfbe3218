/*
 * Declares the HTTP calls that Retrofit turns into Observables. Each call takes its URL per call,
 * resolved against the client's base URL, so an absolute URL replaces the base. Four calls decode
 * the reply into BaseResponse through the Gson converter, while download hands back the unparsed
 * ResponseBody.
 */
package cn.lorbevio.locker.net.callback;

import cn.lorbevio.locker.bean.result.BaseResponse;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ApiService {
    @GET
    Observable<BaseResponse> getResponse(@Url String url);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST
    Observable<BaseResponse> postJsonBody(@Url String url, @HeaderMap Map<String, String> headers, @Body RequestBody body);

    @FormUrlEncoded
    @POST
    Observable<BaseResponse> postForm(@Url String url, @HeaderMap Map<String, String> headers, @FieldMap Map<String, String> fields);

    /**
     * Each PartMap key becomes the part name in its Content-Disposition header, while QueryMap
     * entries go into the URL rather than the body.
     */
    @Multipart
    @POST
    Observable<BaseResponse> uploadFiles(@Url String url, @QueryMap Map<String, String> query, @PartMap Map<String, RequestBody> parts);

    @GET
    Observable<ResponseBody> download(@Url String url);
}
