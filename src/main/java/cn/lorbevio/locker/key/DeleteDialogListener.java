/*
 * Sends the take-back request once the confirm dialog's positive button is pressed; the reply goes
 * to the details screen's deleteCallback.
 */
package cn.lorbevio.locker.key;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lidroid.xutils.http.RequestParams;

import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;

/**
 * Confirmed: the key is taken back on the server (lock/auth.do op_type 1).
 */
class DeleteDialogListener implements MaterialDialog.SingleButtonCallback {

    private final KeyDetailsActivity activity;

    DeleteDialogListener(KeyDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // The dialog closes whichever button was pressed; only the positive button goes on to show
        // progress and send.
        dialog.dismiss();
        if (which != DialogAction.POSITIVE) {
            return;
        }
        activity.showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", activity.lockerId);
        params.addBodyParameter("op_type", "1");
        // rcv_id carries the key's id.
        params.addBodyParameter("rcv_id", activity.keyId);
        ApiClient.request(ApiUrls.DELETE_MEMBER, params, activity.deleteCallback);
    }
}
