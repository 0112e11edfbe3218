package cn.lorbevio.locker.api.xutils;

/**
 * api.request.HttpCallback under the name these callers use.
 */
public interface HttpCallback extends cn.lorbevio.locker.api.request.HttpCallback {
}
