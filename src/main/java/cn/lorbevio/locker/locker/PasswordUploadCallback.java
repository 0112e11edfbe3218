/*
 * Converts a successful reply into the byte command for the lock, stores it in lockerKey, and
 * wakes commandWaiter with whether a command was obtained.
 */
package cn.lorbevio.locker.locker;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.inputs.DateUtils;

/**
 * Keeps the server's set-function-password command (pwd/edit.do op_type 3: data.command_val, hex)
 * and its pwd_no.
 */
class PasswordUploadCallback extends ResponseCallback {
    private final SetLockerPWActivity activity;

    PasswordUploadCallback(SetLockerPWActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        ApiResponse response = new ApiResponse(result);
        byte[] command = null;
        if ("HH0000".equals(response.getCode())) {
            JSONObject data = response.getJson().getJSONObject("data");
            if (data != null && data.getString("command_val") != null) {
                command = DateUtils.fromHex(data.getString("command_val"));
                activity.pwdNo = data.getString("pwd_no");
            }
        }
        // lockerKey is overwritten every time, with null on any failure, so an earlier command is
        // never reused; pwd_no is written only together with a decoded command.
        activity.lockerKey = command;
        activity.commandWaiter.signal(command != null);
    }

    @Override
    public void onFailure(String msg) {
        activity.commandWaiter.signal(false);
    }
}
