/*
 * Closes the progress dialog, then turns the reply to the one-time password request into a dialog.
 */
package cn.lorbevio.locker.key;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * Shows the password the server made (data.pwd_text), or why there is none.
 */
class PasswordCallback extends ResponseCallback {

    private final KeyDetailsActivity activity;

    PasswordCallback(KeyDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSucc(String result) {
        activity.dismissProgressDialog();
        ApiResponse response = new ApiResponse(result);
        JSONObject data = response.getData();
        // Both the HH0000 code and a data object are required; an HH0000 reply without data shows
        // the server's message instead.
        if ("HH0000".equalsIgnoreCase(response.getCode()) && data != null) {
            activity.showDialog(data.getString("pwd_text"));
        } else {
            activity.showDialog(response.getMessage());
        }
    }

    @Override
    public void onfailed(String msg) {
        activity.dismissProgressDialog();
        // Network failures show a fixed string, not the msg passed in.
        activity.showDialog(activity.getString(R.string.network_exception));
    }
}
