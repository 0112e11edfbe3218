/*
 * Tells the thread waiting on the set-password activity's responseWaiter whether the server
 * accepted the failure report: true only for code HH0000, false for any other code or a network
 * failure.
 */
package cn.lorbevio.locker.first.locker.setting;

import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * The server's answer to "the lock did not take this password" (pwd/fk_del_fail.do).
 */
class UpdateStateCallback extends ResponseCallback {
    private final LockerSetPasswordActivity activity;

    UpdateStateCallback(LockerSetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        activity.responseWaiter.signal("HH0000".equals(new ApiResponse(result).getCode()));
    }

    @Override
    public void onFailure(String msg) {
        activity.responseWaiter.signal(false);
    }
}
