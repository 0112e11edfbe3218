/*
 * Receives the reply to a remark-name request. The progress dialog closes first; then either the
 * success path saves the name and confirms it, or the server's message is shown.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.DialogInterface;

import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.setting.SettingConfig;

/**
 * On HH0000 the key keeps the new remark name, the lock list reloads, and the screen closes after
 * the dialog.
 */
class CommentUpdateListener extends ResponseCallback {
    private final LockerSetCommentActivity activity;

    CommentUpdateListener(LockerSetCommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        activity.dismissProgressDialog();
        ApiResponse response = new ApiResponse(result);
        // Unlike the address reply, this code is compared ignoring case, so a lower-case code also
        // counts as success.
        if ("HH0000".equalsIgnoreCase(response.getCode())) {
            // The remark is read from the input, untrimmed, when the reply arrives, and the
            // updated key is saved back through KeyManager.
            activity.key.setLockerComment(activity.commentInput.getText().toString());
            KeyManager.getInstance().update(activity.key);
            // The lock list flag is stored before the dialog opens, so it does not depend on the
            // dialog being dismissed.
            PreferenceUtils.put("LockerListActivity.KEY_UPDATE", 1);
            activity.showDialog(activity.getString(R.string.personal_setting_change_lock_name_succ))
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The screen finishes SettingConfig.FINISH_DELAY after the dialog is
                            // dismissed, not at once.
                            activity.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.finish();
                                }
                            }, SettingConfig.FINISH_DELAY);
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
