package cn.lorbevio.locker.api.client;

/**
 * api.http.ApiResult under the name these callers use.
 */
public class ApiResult extends cn.lorbevio.locker.api.http.ApiResult {
}
