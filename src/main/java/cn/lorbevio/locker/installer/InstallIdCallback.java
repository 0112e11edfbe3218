/*
 * Handles the installer-id check reply: it always dismisses the progress dialog first, and on code
 * HH0000, compared ignoring case, it locks the id field, hides its confirm button and shows the
 * property section.
 */
package cn.lorbevio.locker.installer;

import android.view.View;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * A known installer id opens the rest of the form and fixes the id; otherwise the server's
 * message is shown.
 */
class InstallIdCallback extends ResponseCallback {

    private final InstallActivity activity;

    InstallIdCallback(InstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSucc(String result) {
        activity.dismissProgressDialog();
        ApiResponse response = new ApiResponse(result);
        // Any other code, including a missing one, shows the server's message and leaves the form
        // unchanged.
        if ("HH0000".equalsIgnoreCase(response.getCode())) {
            activity.installerIdInput.setEnabled(false);
            activity.installerIdConfirm.setVisibility(View.GONE);
            activity.propertyView.setVisibility(View.VISIBLE);
        } else {
            activity.showDialog(response.getMessage());
        }
    }

    @Override
    public void onfailed(String msg) {
        activity.dismissProgressDialog();
        // The failure text passed in is ignored, and the app's network-error string is shown
        // instead.
        activity.showDialog(activity.getString(R.string.network_exception));
    }
}
