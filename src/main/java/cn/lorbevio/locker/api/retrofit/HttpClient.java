package cn.lorbevio.locker.api.retrofit;

/**
 * api.http.HttpClient under the name these callers use.
 */
public class HttpClient extends cn.lorbevio.locker.api.http.HttpClient {
}
