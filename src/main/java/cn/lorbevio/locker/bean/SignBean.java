/*
 * An ApiResult response holding a single read-only sign string.
 */
package cn.lorbevio.locker.bean;

import cn.lorbevio.locker.api.http.ApiResult;

/**
 * desc: 返回用签名
 */
public class SignBean extends ApiResult {
    private String sign;

    public String getSign() {
        return sign;
    }
}
