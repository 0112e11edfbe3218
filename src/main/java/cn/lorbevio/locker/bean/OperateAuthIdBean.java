/*
 * An ApiResult response carrying only the receiver ID from an authorisation operation, stored as a
 * string.
 */
package cn.lorbevio.locker.bean;

import cn.lorbevio.locker.api.http.ApiResult;

/**
 * 授权
 */

public class OperateAuthIdBean extends ApiResult {
    private String rcv_id;          // 接收者ID

    public String getRcv_id() {
        return rcv_id;
    }

    public void setRcv_id(String rcv_id) {
        this.rcv_id = rcv_id;
    }
}
