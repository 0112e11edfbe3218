/*
 * Handles the server's reply when a key is taken back from the details screen. The progress dialog
 * closes first. The reply code then decides whether the server's message is shown, or the deletion
 * is broadcast and the screen closes.
 */
package cn.lorbevio.locker.key;

import android.content.DialogInterface;
import android.content.Intent;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * The key was taken back: the key lists hear of it and the details close.
 */
class DeleteCallback extends ResponseCallback {

    private final KeyDetailsActivity activity;

    DeleteCallback(KeyDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSucc(String result) {
        activity.dismissProgressDialog();
        ApiResponse response = new ApiResponse(result);
        // Any code other than HH0000 (case ignored) shows the server's message and leaves the
        // details screen open.
        if (!"HH0000".equalsIgnoreCase(response.getCode())) {
            activity.showDialog(response.getMessage());
            return;
        }
        activity.sendBroadcast(new Intent(KeyDistributeActivity.KEY_DELETED_ACTION));
        // The screen finishes only when the success dialog is dismissed, so the user sees that
        // dialog first.
        activity.showDialog(activity.getString(R.string.submit_success)).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.finish();
            }
        });
    }

    @Override
    public void onfailed(String msg) {
        activity.dismissProgressDialog();
        // The failure text passed in is not shown; a fixed network-error string is shown instead.
        activity.showDialog(activity.getString(R.string.network_exception));
    }
}
