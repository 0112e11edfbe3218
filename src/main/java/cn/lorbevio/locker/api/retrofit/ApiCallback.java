package cn.lorbevio.locker.api.retrofit;

/**
 * api.http.ApiCallback under the name these callers use.
 */
public abstract class ApiCallback<T> extends cn.lorbevio.locker.api.http.ApiCallback<T> {
}
