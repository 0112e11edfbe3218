/*
 * Turns the server's reply to the set-password request into state shared with the set-password
 * activity, then wakes the thread blocked on its responseWaiter. Each path signals the waiter
 * exactly once.
 */
package cn.lorbevio.locker.first.locker.setting;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.inputs.DateUtils;

/**
 * Keeps the server's set-password command (data.command_val, hex) and its pwd_no.
 */
class SetPasswordCallback extends ResponseCallback {
    private final LockerSetPasswordActivity activity;

    SetPasswordCallback(LockerSetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        ApiResponse response = new ApiResponse(result);
        if ("HH0000".equals(response.getCode())) {
            JSONObject data = response.getJson().getJSONObject("data");
            if (data != null && data.getString("command_val") != null) {
                activity.commandBytes = DateUtils.fromHex(data.getString("command_val"));
                activity.passwordNo = data.getString("pwd_no");
            }
            // The signal tests commandBytes, not this reply's data, so a value kept from an
            // earlier request still gives true when data or command_val is missing.
            activity.responseWaiter.signal(activity.commandBytes != null);
        } else {
            activity.responseWaiter.signal(false);
            // The waiter is released first; the server's message is only queued for display
            // afterwards.
            activity.showMessageDelayed(response.getMessage());
        }
    }

    @Override
    public void onFailure(String msg) {
        activity.responseWaiter.signal(false);
        activity.showMessageDelayed(activity.getString(R.string.get_cmd_network_exception));
    }
}
