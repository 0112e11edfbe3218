/*
 * Signals the activity's waiter with true only for a case-sensitive HH0000 code, and with false on
 * network failure, so a blocked thread can continue with the result.
 */
package cn.lorbevio.locker.locker;

import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * The server's answer to "the lock did not take this password" (pwd/fk_del_fail.do).
 */
class PasswordStatusCallback extends ResponseCallback {
    private final SetCustomizePWActivity activity;

    PasswordStatusCallback(SetCustomizePWActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        activity.waiter.signal("HH0000".equals(new ApiResponse(result).getCode()));
    }

    @Override
    public void onFailure(String msg) {
        activity.waiter.signal(false);
    }
}
