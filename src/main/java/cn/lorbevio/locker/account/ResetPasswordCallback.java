/*
 * Takes the raw reply of the reset request, parses it with ApiResponse and branches on the code
 * "HH0000". The progress dialog of ForgetPassword is dismissed first, whatever the outcome.
 */
package cn.lorbevio.locker.account;

import android.content.DialogInterface;

import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * Reply to the password reset of {@link ForgetPassword}: on success a dialog, then the login
 * screen; otherwise the server's message.
 */
class ResetPasswordCallback extends ResponseCallback {

    private final ForgetPassword activity;

    ResetPasswordCallback(ForgetPassword activity) {
        this.activity = activity;
    }

    @Override
    public void onSucc(String result) {
        activity.dismissProgressDialog();
        ApiResponse response = new ApiResponse(result);
        if ("HH0000".equalsIgnoreCase(response.getCode())) {
            // The move to login waits for the dialog to be dismissed, so the user sees the success
            // text first. The reset screen is finished before LoginActivity starts.
            activity.showDialog(activity.getString(R.string.reset_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                    ActivityUtils.startActivity(activity, LoginActivity.class);
                }
            });
        } else {
            activity.showDialog(response.getMessage());
        }
    }

    @Override
    public void onfailed(String msg) {
        activity.dismissProgressDialog();
        // A transport failure ignores msg and shows the generic network error text.
        activity.showDialog(activity.getString(R.string.key_detail_name_error_network_exception));
    }
}
