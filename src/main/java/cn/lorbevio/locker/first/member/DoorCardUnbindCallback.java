/*
 * First step of deleting a card. When the reply passes the check, del_command is decoded with
 * DateUtils.decode into cachedBytes, and disconnectAndStartTask hands it to the BLE task. Any
 * other reply or a network failure goes through postMessage.
 */
package cn.lorbevio.locker.first.member;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.inputs.DateUtils;

/**
 * Keeps the server's delete command for the card (data.del_command) and sends it to the lock.
 */
class DoorCardUnbindCallback extends ResponseCallback {
    private final DoorCardMemeberDetailsActivity activity;

    DoorCardUnbindCallback(DoorCardMemeberDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        ApiResponse response = new ApiResponse(result);
        JSONObject data = response.getJson().getJSONObject("data");
        // All three must hold, and the code is compared ignoring case. A success code without
        // del_command ends in the error branch, showing the server's message.
        if ("HH0000".equalsIgnoreCase(response.getCode()) && data != null && data.getString("del_command") != null) {
            activity.cachedBytes = DateUtils.decode(data.getString("del_command"));
            activity.disconnectAndStartTask();
        } else {
            activity.postMessage(response.getMessage());
        }
    }

    @Override
    public void onFailure(String msg) {
        activity.postMessage(activity.getString(R.string.key_detail_name_error_network_exception));
    }
}
