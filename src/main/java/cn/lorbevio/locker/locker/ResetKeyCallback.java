/*
 * HTTP callback for the function password screen. It decodes the server's hex command into
 * lockerKey and then wakes commandWaiter, so the waiting thread only goes on to the lock when a
 * command is held.
 */
package cn.lorbevio.locker.locker;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.inputs.DateUtils;

/**
 * Keeps the server's reset command (data.command_val, hex) as the command for the lock.
 */
class ResetKeyCallback extends ResponseCallback {
    private final SetLockerPWActivity activity;

    ResetKeyCallback(SetLockerPWActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        ApiResponse response = new ApiResponse(result);
        if ("HH0000".equals(response.getCode())) {
            JSONObject data = response.getJson().getJSONObject("data");
            if (data != null && data.getString("command_val") != null) {
                activity.lockerKey = DateUtils.fromHex(data.getString("command_val"));
            }
        }
        // The signal tests lockerKey rather than this response. A key left from an earlier call
        // still counts as success, while a non-HH0000 code or a missing command_val gives false
        // only when lockerKey is still null.
        activity.commandWaiter.signal(activity.lockerKey != null);
    }

    @Override
    public void onFailure(String msg) {
        activity.commandWaiter.signal(false);
    }
}
