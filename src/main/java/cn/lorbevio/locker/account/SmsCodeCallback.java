/*
 * Parses the reply to the SMS send with ApiResponse and then updates ForgetPassword's dialog,
 * fetchSmsButton and image code. Every path dismisses the progress dialog first.
 */
package cn.lorbevio.locker.account;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * Reply to the SMS code request of {@link ForgetPassword}. A sent code keeps the button
 * unusable for 120 s; a refused one asks for a new image code and frees the button.
 */
class SmsCodeCallback extends ResponseCallback {

    /**
     * 120 × 1000 = 120000 ms until the button is made clickable again.
     */
    private static final long RESEND_WAIT = 120 * 1000L;

    private final ForgetPassword activity;

    SmsCodeCallback(ForgetPassword activity) {
        this.activity = activity;
    }

    @Override
    public void onSucc(String result) {
        activity.dismissProgressDialog();
        ApiResponse response = new ApiResponse(result);
        String code = response.getCode();
        if ("HH0000".equalsIgnoreCase(code)) {
            activity.showDialog(activity.getString(R.string.fetch_sms_code_succ));
            // On success the button is not re-enabled right away; the posted task does that after
            // RESEND_WAIT, and the return skips the failure steps below.
            activity.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.fetchSmsButton.setClickable(true);
                }
            }, RESEND_WAIT);
            return;
        }
        // HH2012 gets its own phone-number message; any other code shows the server's text.
        if ("HH2012".equalsIgnoreCase(code)) {
            activity.showDialog(activity.getString(R.string.fetch_sms_code_failed_phone));
        } else {
            activity.showDialog(response.getMessage());
        }
        // After a refused send the button is clickable at once and requestImageCode() runs, the
        // same two steps that follow a network failure below.
        activity.fetchSmsButton.setClickable(true);
        activity.requestImageCode();
    }

    @Override
    public void onfailed(String msg) {
        activity.dismissProgressDialog();
        activity.showDialog(activity.getString(R.string.key_detail_name_error_network_exception));
        activity.fetchSmsButton.setClickable(true);
        activity.requestImageCode();
    }
}
