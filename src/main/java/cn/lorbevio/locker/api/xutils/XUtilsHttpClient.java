package cn.lorbevio.locker.api.xutils;

/**
 * api.request.HttpClient under the name these callers use.
 */
public class XUtilsHttpClient extends cn.lorbevio.locker.api.request.HttpClient {
}
