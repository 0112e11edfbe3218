/*
 * An ApiResult response with one read-only flag string and no setter.
 */
package cn.lorbevio.locker.bean;

import cn.lorbevio.locker.api.http.ApiResult;

/**
 * 登录检测结果
 */

public class LoginCheckBean extends ApiResult {
    private String flag;

    public String getFlag() {
        return flag;
    }
}
