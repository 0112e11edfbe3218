package cn.lorbevio.locker.bind;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.DataUtils;

/**
 * The server stored the lock's function password and answered with the command that sets it on
 * the lock (data.command_val), which is sent next.
 */
class LockPasswordCallback extends ResponseCallback {

    private final AddLockerHandleActivity activity;
    private final SyncWaiter waiter;

    LockPasswordCallback(AddLockerHandleActivity activity, SyncWaiter waiter) {
        this.activity = activity;
        this.waiter = waiter;
    }

    @Override
    public void onSucc(String result) {
        ApiResponse response = new ApiResponse(result);
        JSONObject data = response.getData();
        if ("HH0000".equalsIgnoreCase(response.getCode()) && data != null && data.getString("command_val") != null) {
            activity.secretKey = DataUtils.command2Bytes(data.getString("command_val"));
            waiter.setSignal(true);
        } else {
            waiter.setSignal(false);
        }
    }

    @Override
    public void onfailed(String msg) {
        waiter.setSignal(false);
    }
}
