/*
 * Server callback that feeds the delete-all activity's shared waiter. A HH0000 answer carrying
 * data.command_val stores the hex-decoded bytes in activity.resetKey. Both onSuccess and onFailure
 * signal the waiter, so the thread blocked on it is released on either path.
 */
package cn.lorbevio.locker.first.locker.setting;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.inputs.DateUtils;

/**
 * Keeps the server's reset command (data.command_val, hex) for the lock.
 */
class DeleteAllResetKeyCallback extends ResponseCallback {
    private final LockerDeleteAllActivity activity;

    DeleteAllResetKeyCallback(LockerDeleteAllActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        ApiResponse response = new ApiResponse(result);
        if ("HH0000".equals(response.getCode())) {
            JSONObject data = response.getJson().getJSONObject("data");
            if (data != null && data.getString("command_val") != null) {
                activity.resetKey = DateUtils.fromHex(data.getString("command_val"));
            }
        }
        // The result is whether resetKey holds bytes after this call; this method only assigns the
        // field and never clears it.
        activity.waiter.signal(activity.resetKey != null);
    }

    @Override
    public void onFailure(String msg) {
        activity.waiter.signal(false);
    }
}
