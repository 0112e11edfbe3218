/*
 * Asks the server for a one-time password once the confirm dialog's positive button is pressed;
 * the reply goes to the activity's passwordCallback.
 */
package cn.lorbevio.locker.key;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lidroid.xutils.http.RequestParams;

import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;

/**
 * Confirmed: a one-time password of the lock is asked for the key holder (pwd/edit.do op_type 0).
 */
class PasswordDialogListener implements MaterialDialog.SingleButtonCallback {

    private final KeyDetailsActivity activity;

    PasswordDialogListener(KeyDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // The dialog closes whichever button was pressed; only POSITIVE goes on to show progress
        // and send the request.
        dialog.dismiss();
        if (which != DialogAction.POSITIVE) {
            return;
        }
        activity.showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", activity.lockerId);
        params.addBodyParameter("op_type", "0");
        // The phone number sent is the activity's lockMobile, not anything the user types.
        params.addBodyParameter("mobile", activity.lockMobile);
        ApiClient.request(ApiUrls.FETCH_ONE_PASSWORD, params, activity.passwordCallback);
    }
}
