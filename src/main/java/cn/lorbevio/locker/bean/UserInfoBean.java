/*
 * An ApiResult response that exposes only a read-only user name.
 */
package cn.lorbevio.locker.bean;

import cn.lorbevio.locker.api.http.ApiResult;

public class UserInfoBean extends ApiResult {
    private String name;

    public String getName() {
        return name;
    }
}
