package cn.lorbevio.locker.api;

import cn.lorbevio.base.utils.ResourceUtils;

/**
 * A failed request: the transport error or the server's rlt_msg.
 */
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }

    public ApiException(int messageResId) {
        super(ResourceUtils.getString(messageResId));
    }
}
