/*
 * Sends the lock id with op_type 0 to the function-password endpoint and stores the returned text
 * in the activity's oldPassword field. The network callback only records that value; all dialog
 * and view work is posted with zero delay to the activity rather than done inside the callback.
 * The posted step has three outcomes: a non-HH0000 code shows the server message, a missing or
 * empty password shows a fixed notice, and otherwise the password view is toggled.
 */
package cn.lorbevio.locker.locker;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * Asks the server for the lock's function password (pwd/view.do op_type 0: data.pwd_text) and shows
 * it.
 */
class FetchOldPasswordThread implements Runnable {
    private final SetLockerPWActivity activity;

    FetchOldPasswordThread(SetLockerPWActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", activity.key.getLockerId());
        params.addBodyParameter("op_type", "0");
        ApiClient.request(ApiUrls.GET_FUNCTION_PASSWORD, params, new ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                // Declared final so the posted Runnable can still read the code and message after
                // this callback returns.
                final ApiResponse response = new ApiResponse(result);
                JSONObject data = response.getJson().getJSONObject("data");
                // oldPassword is written only when the code is HH0000 and data exists; otherwise
                // it keeps whatever it held before.
                if ("HH0000".equalsIgnoreCase(response.getCode()) && data != null) {
                    activity.oldPassword = data.getString("pwd_text");
                }
                activity.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.dismissProgressDialog();
                        if (!"HH0000".equalsIgnoreCase(response.getCode())) {
                            activity.showDialog(response.getMessage());
                        } else if (activity.oldPassword == null || activity.oldPassword.isEmpty()) {
                            activity.showDialog("未设置功能密码。");
                        } else {
                            activity.toggleVisibility();
                        }
                    }
                }, 0);
            }

            @Override
            public void onFailure(String msg) {
                activity.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.dismissProgressDialog();
                        // No response was parsed on failure, so a fixed string resource is shown
                        // instead of a server message.
                        activity.showDialog(activity.getString(R.string.network_exception));
                    }
                }, 0);
            }
        });
    }
}
