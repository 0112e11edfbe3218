package cn.lorbevio.locker.api.result;

/**
 * api.http.ApiResult under the name these callers use.
 */
public class ApiResult extends cn.lorbevio.locker.api.http.ApiResult {
}
