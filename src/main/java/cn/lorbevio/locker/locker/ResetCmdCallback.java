/*
 * HTTP callback for the re-key screen. It decodes the server's hex command into newSecret and then
 * wakes the shared waiter; the waiting thread sees success only if newSecret holds a command after
 * this step.
 */
package cn.lorbevio.locker.locker;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.inputs.DateUtils;

/**
 * Keeps the server's reset command (data.command_val, hex) for the lock.
 */
class ResetCmdCallback extends ResponseCallback {
    private final ResetSecretActivity activity;

    ResetCmdCallback(ResetSecretActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        ApiResponse response = new ApiResponse(result);
        if ("HH0000".equals(response.getCode())) {
            JSONObject data = response.getJson().getJSONObject("data");
            if (data != null && data.getString("command_val") != null) {
                activity.newSecret = DateUtils.fromHex(data.getString("command_val"));
            }
        }
        // The signal tests newSecret rather than this response. A value left from an earlier call
        // still counts as success, while a non-HH0000 code or a missing field gives false only
        // when newSecret is still null.
        activity.waiter.signal(activity.newSecret != null);
    }

    @Override
    public void onFailure(String msg) {
        activity.waiter.signal(false);
    }
}
