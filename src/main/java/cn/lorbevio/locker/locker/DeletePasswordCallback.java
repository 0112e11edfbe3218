/*
 * Handles the reply to viewing the lock's current password. The password is stored on the activity
 * as soon as the reply arrives. The progress dialog and any follow-up are handled in a posted
 * runnable, which shows the server's message, shows a not-set hint, or toggles the password's
 * visibility.
 */
package cn.lorbevio.locker.locker;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * The lock's current password (pwd/view.do data.pwd_text) is shown, or a hint that none is set.
 */
class DeletePasswordCallback extends ResponseCallback {
    private final SetCustomizePWActivity activity;

    DeletePasswordCallback(SetCustomizePWActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        final ApiResponse response = new ApiResponse(result);
        if ("HH0000".equalsIgnoreCase(response.getCode())) {
            JSONObject data = response.getJson().getJSONObject("data");
            // A reply without data leaves password unchanged, so the empty check below sees
            // whatever value it already held.
            if (data != null) {
                activity.password = data.getString("pwd_text");
            }
        }
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgressDialog();
                // The checks run in order, so a non-HH0000 code takes precedence over the
                // empty-password hint.
                if (!"HH0000".equalsIgnoreCase(response.getCode())) {
                    activity.showDialog(response.getMessage());
                } else if (TextUtils.isEmpty(activity.password)) {
                    activity.showDialog(activity.getString(R.string.not_set_locker_password_yet));
                } else {
                    activity.togglePasswordVisibility();
                }
            }
        }, 0);
    }

    @Override
    public void onFailure(String msg) {
        // Failure also posts its dialog work, the same way success does.
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgressDialog();
                activity.showDialog(activity.getString(R.string.network_exception));
            }
        }, 0);
    }
}
