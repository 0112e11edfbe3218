/*
 * First server step of adding a door card. When the reply passes the check, the command is decoded
 * into cachedBytes and disconnectAndStartTask hands it on. Any other reply, or a network failure,
 * posts a message task that dismisses the progress dialog and shows the text.
 */
package cn.lorbevio.locker.first.member;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.inputs.DateUtils;

/**
 * Keeps the server's add-card command (data.command_val, hex) and sends it to the lock.
 */
class AddDoorCardAuthCallback extends ResponseCallback {
    private final AddDoorCardMemeberActivity activity;

    AddDoorCardAuthCallback(AddDoorCardMemeberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        ApiResponse response = new ApiResponse(result);
        JSONObject data = response.getJson().getJSONObject("data");
        // All three conditions must hold, and the code is compared ignoring case. A success code
        // that carries no command_val still ends in the error branch, showing the server's
        // message.
        if ("HH0000".equalsIgnoreCase(response.getCode()) && data != null && data.getString("command_val") != null) {
            activity.cachedBytes = DateUtils.fromHex(data.getString("command_val"));
            activity.disconnectAndStartTask();
        } else {
            activity.postDelayed(new AddDoorCardMessageTask(activity, response.getMessage()), 0L);
        }
    }

    @Override
    public void onFailure(String msg) {
        activity.postDelayed(new AddDoorCardMessageTask(activity,
                activity.getString(R.string.key_detail_name_error_network_exception)), 0L);
    }
}
