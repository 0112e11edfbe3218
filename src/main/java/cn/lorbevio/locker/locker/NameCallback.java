/*
 * Handles the response to renaming the lock, and closes the progress dialog first in every case.
 * On HH0000 it writes the typed name into the key, saves the key through KeyManager and sets a
 * preference flag. Other codes show the server message, and a network failure shows a fixed
 * string.
 */
package cn.lorbevio.locker.locker;

import android.content.DialogInterface;

import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.key.KeyManager;

/**
 * On HH0000 the key keeps the new name, the lock list reloads, and the screen closes after the
 * dialog.
 */
class NameCallback extends ResponseCallback {
    private final LockSettingName activity;

    NameCallback(LockSettingName activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        activity.dismissProgressDialog();
        ApiResponse response = new ApiResponse(result);
        if ("HH0000".equalsIgnoreCase(response.getCode())) {
            // The stored name is read from the input field at the moment the response arrives.
            activity.key.setLockerComment(activity.nameInput.getText().toString());
            KeyManager.getInstance().update(activity.key);
            // The preference value 1 is written before the dialog opens, so it is set even if the
            // dialog is never dismissed.
            PreferenceUtils.put("LockerListActivity.KEY_UPDATE", 1);
            activity.showDialog(activity.getString(R.string.personal_setting_change_lock_name_succ))
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            activity.finish();
                        }
                    });
        } else {
            activity.showDialog(response.getMessage());
        }
    }

    @Override
    public void onFailure(String msg) {
        activity.dismissProgressDialog();
        activity.showDialog(activity.getString(R.string.key_detail_name_error_network_exception));
    }
}
