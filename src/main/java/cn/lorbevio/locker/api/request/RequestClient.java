package cn.lorbevio.locker.api.request;

/**
 * api.request.HttpClient under the name these callers use.
 */
public class RequestClient extends cn.lorbevio.locker.api.request.HttpClient {
}
