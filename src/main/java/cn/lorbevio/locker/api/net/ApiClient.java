package cn.lorbevio.locker.api.net;

/**
 * api.http.HttpClient under the name these callers use.
 */
public class ApiClient extends cn.lorbevio.locker.api.http.HttpClient {
}
