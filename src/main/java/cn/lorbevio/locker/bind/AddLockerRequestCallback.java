/*
 * Handles the server's answer to the add-lock request on the add screen. Code HH0000 opens the
 * binding screen and closes this one. Any other code shows the server's message, and a network
 * failure shows a generic network message.
 */
package cn.lorbevio.locker.bind;

import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * The server's answer to the add-lock request: accepted opens the binding screen, otherwise its
 * message shows.
 */
class AddLockerRequestCallback extends ResponseCallback {

    private final AddLockerActivity activity;

    AddLockerRequestCallback(AddLockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSucc(String result) {
        // Dismissed first on both paths, so the progress dialog never stays up under the next
        // screen or dialog.
        activity.dismissProgressDialog();
        ApiResponse response = new ApiResponse(result);
        // The code is compared ignoring case, so "hh0000" also counts as accepted.
        if ("HH0000".equalsIgnoreCase(response.getCode())) {
            ActivityUtils.launch(activity, AddLockerHandleActivity.class);
            // Finishing right after the launch takes the add screen off the back stack.
            activity.finish();
        } else {
            activity.showDialog(response.getMessage());
        }
    }

    @Override
    public void onfailed(String msg) {
        activity.dismissProgressDialog();
        activity.showDialog(activity.getString(R.string.network_exception));
    }
}
