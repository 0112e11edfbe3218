/*
 * Turns the upload reply into a boolean on the shared SyncWaiter, so the thread waiting on it can
 * continue.
 */
package cn.lorbevio.locker.locker;

import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.inputs.SyncWaiter;

/**
 * Ends the wait for the unlock record upload.
 */
class ApiResponseCallback extends ResponseCallback {
    private final UnlockActivity activity;
    private final SyncWaiter waiter;

    ApiResponseCallback(UnlockActivity activity, SyncWaiter waiter) {
        this.activity = activity;
        this.waiter = waiter;
    }

    @Override
    public void onSuccess(String result) {
        // True only for an exact, case-sensitive HH0000; every other code signals false.
        waiter.signal("HH0000".equals(new ApiResponse(result).getCode()));
    }

    @Override
    public void onFailure(String msg) {
        // A failure signals false at once instead of leaving the waiter without a result.
        waiter.signal(false);
    }
}
