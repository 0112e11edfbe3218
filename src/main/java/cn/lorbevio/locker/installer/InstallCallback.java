package cn.lorbevio.locker.installer;

import android.app.Activity;
import android.content.DialogInterface;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * The lock is installed: the form closes with RESULT_OK (-1). A refusal or a network error shows
 * why and closes with 255, which the binding screen takes as "try again".
 */
class InstallCallback extends ResponseCallback {

    static final int RESULT_RETRY = 255;

    private final InstallActivity activity;

    InstallCallback(InstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSucc(String result) {
        activity.dismissProgressDialog();
        ApiResponse response = new ApiResponse(result);
        if ("HH0000".equalsIgnoreCase(response.getCode())) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            failed(response.getMessage());
        }
    }

    @Override
    public void onfailed(String msg) {
        activity.dismissProgressDialog();
        failed(activity.getString(R.string.network_exception));
    }

    private void failed(String message) {
        activity.setResult(RESULT_RETRY);
        activity.showDialog(message).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.finish();
            }
        });
    }
}
