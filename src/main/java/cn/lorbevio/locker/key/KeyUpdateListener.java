/*
 * Handles the reply when a key is given. On code HH0000 it asks KeyManager to refresh its keys,
 * then closes the distribute screen after the success dialog. Other codes and network failures
 * only show a dialog.
 */
package cn.lorbevio.locker.key;

import android.content.DialogInterface;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * The key was given: the keys are fetched again and the screen closes.
 */
class KeyUpdateListener extends ResponseCallback {

    private final KeyDistributeActivity activity;

    KeyUpdateListener(KeyDistributeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSucc(String result) {
        activity.dismissProgressDialog();
        ApiResponse response = new ApiResponse(result);
        if (!"HH0000".equalsIgnoreCase(response.getCode())) {
            activity.showDialog(response.getMessage());
            return;
        }
        // The refresh runs before the dialog appears, so it does not wait on the user dismissing
        // it.
        KeyManager.getInstance().refreshKeys();
        // finish runs only on dismissal, which keeps the success dialog visible until the user
        // closes it.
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
        activity.showDialog(activity.getString(R.string.network_exception));
    }
}
