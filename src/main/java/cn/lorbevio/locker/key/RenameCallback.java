/*
 * Handles the reply when a key holder's new name is saved. On HH0000 it returns the name to the
 * calling screen and finishes. Otherwise it shows the server's message and stays open.
 */
package cn.lorbevio.locker.key;

import android.app.Activity;
import android.content.Intent;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * The holder's new name was saved: it goes back to the details as REMARK_USER_NAME.
 */
class RenameCallback extends ResponseCallback {

    private final KeyDetailsChangeNameActivity activity;

    RenameCallback(KeyDetailsChangeNameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSucc(String result) {
        activity.dismissProgressDialog();
        ApiResponse response = new ApiResponse(result);
        if ("HH0000".equalsIgnoreCase(response.getCode())) {
            Intent data = new Intent();
            // The name is read from the field at the moment the reply arrives.
            data.putExtra("REMARK_USER_NAME", activity.nameView.getText().toString());
            // RESULT_OK with this extra goes back to whichever screen started this one for a
            // result, such as request 1 from DetailsClickListener.
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } else {
            activity.showDialog(response.getMessage());
        }
    }

    @Override
    public void onfailed(String msg) {
        activity.dismissProgressDialog();
        activity.showDialog(activity.getString(R.string.key_detail_name_error_network_exception));
    }
}
