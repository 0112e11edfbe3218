/*
 * Handles the bind reply on the binding screen. On HH0000 with a data object, it stores the lock
 * id and signals success on syncWaiter, which wakes the waiting thread. Any other reply, or a
 * network failure, signals failure and passes a message to handleFailure.
 */
package cn.lorbevio.locker.bind;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * The server bound the lock (lock/add.do): its lock id is kept; a refusal stops the binding with
 * the server's message.
 */
class BindLockCallback extends ResponseCallback {

    private final AddLockerHandleActivity activity;

    BindLockCallback(AddLockerHandleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSucc(String result) {
        ApiResponse response = new ApiResponse(result);
        JSONObject data = response.getData();
        // A success code without a data object still counts as failure, so lockId is never read
        // from a missing body.
        if ("HH0000".equalsIgnoreCase(response.getCode()) && data != null) {
            // Set before the signal, so the thread that wakes finds the id in place.
            activity.lockId = data.getString("lock_id");
            activity.syncWaiter.setSignal(true);
        } else {
            failed(response.getMessage());
        }
    }

    @Override
    public void onfailed(String msg) {
        failed(activity.getString(R.string.network_exception));
    }

    private void failed(String message) {
        // The failure signal comes before handleFailure, so the waiting thread is released
        // whatever handleFailure does.
        activity.syncWaiter.setSignal(false);
        activity.handleFailure(message);
    }
}
