/*
 * Turns the server's reply into either a byte command for the lock or a failure. With HH0000 and a
 * command_val hex string, it decodes the string through DateUtils.fromHex, stores it with pwd_no,
 * and signals the waiter with whether customPwCmd is set. Other codes and network errors signal
 * false and post a dialog with either the server message or a fixed string.
 */
package cn.lorbevio.locker.locker;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.inputs.DateUtils;

/**
 * Keeps the server's set-password command (data.command_val, hex) and its pwd_no.
 */
class PasswordCmdCallback extends ResponseCallback {
    private final SetCustomizePWActivity activity;

    PasswordCmdCallback(SetCustomizePWActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        ApiResponse response = new ApiResponse(result);
        if ("HH0000".equals(response.getCode())) {
            JSONObject data = response.getJson().getJSONObject("data");
            if (data != null && data.getString("command_val") != null) {
                activity.customPwCmd = DateUtils.fromHex(data.getString("command_val"));
                activity.pwdNo = data.getString("pwd_no");
            }
            // If data lacks command_val, customPwCmd keeps its earlier value, and the signal
            // reflects that value.
            activity.waiter.signal(activity.customPwCmd != null);
        } else {
            activity.waiter.signal(false);
            activity.postDelayed(new PasswordResultRunnable(activity, response.getMessage()), 0);
        }
    }

    @Override
    public void onFailure(String msg) {
        activity.waiter.signal(false);
        activity.postDelayed(new PasswordResultRunnable(activity, activity.getString(R.string.get_cmd_network_exception)), 0);
    }
}
