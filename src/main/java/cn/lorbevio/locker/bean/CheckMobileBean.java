/*
 * An ApiResult response with a single read-only exists string and no setter.
 */
package cn.lorbevio.locker.bean;

import cn.lorbevio.locker.api.http.ApiResult;

/**
 * desc: 判断手机是否已经注册
 */

public class CheckMobileBean extends ApiResult {
    private String exists;

    public String getExists() {
        return exists;
    }
}
