package cn.lorbevio.locker.account;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * Reply to the image-code sign request of {@link ForgetPassword}: keeps the sign and has the
 * picture for it loaded; without a sign the message is shown.
 */
class ImageCodeCallback extends ResponseCallback {

    private final ForgetPassword activity;

    ImageCodeCallback(ForgetPassword activity) {
        this.activity = activity;
    }

    @Override
    public void onSucc(String result) {
        ApiResponse response = new ApiResponse(result);
        JSONObject data = response.getJson() == null ? null : response.getJson().getJSONObject("data");
        if ("HH0000".equalsIgnoreCase(response.getCode()) && data != null && data.getString("sign") != null) {
            activity.imageSign = data.getString("sign");
            activity.handleRequestFailure(activity.getString(R.string.key_detail_name_error_network_exception));
        } else {
            activity.dismissProgressDialog();
            activity.showDialog(response.getMessage());
        }
    }

    @Override
    public void onfailed(String msg) {
        activity.dismissProgressDialog();
        activity.showDialog(activity.getString(R.string.key_detail_name_error_network_exception));
    }
}
