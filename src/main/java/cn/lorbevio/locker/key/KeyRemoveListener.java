/*
 * Handles the reply when a key is taken back from the distribute screen. Only code HH0000
 * broadcasts KEY_DELETED_ACTION; other codes show the server's message.
 */
package cn.lorbevio.locker.key;

import android.content.Intent;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * A key was taken back: the key lists hear of it.
 */
class KeyRemoveListener extends ResponseCallback {

    private final KeyDistributeActivity activity;

    KeyRemoveListener(KeyDistributeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSucc(String result) {
        activity.dismissProgressDialog();
        ApiResponse response = new ApiResponse(result);
        if ("HH0000".equalsIgnoreCase(response.getCode())) {
            // A KeyDeletedReceiver that hears this broadcast closes its screen once its source key
            // is no longer found in KeyManager.
            activity.sendBroadcast(new Intent(KeyDistributeActivity.KEY_DELETED_ACTION));
        } else {
            activity.showDialog(response.getMessage());
        }
    }

    @Override
    public void onfailed(String msg) {
        activity.dismissProgressDialog();
        // The failure text passed in is replaced by a fixed network-error string.
        activity.showDialog(activity.getString(R.string.network_exception));
    }
}
