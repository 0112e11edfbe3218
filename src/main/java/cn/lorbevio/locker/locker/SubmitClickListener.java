/*
 * Click handler for the lock name screen. It shows a progress dialog and posts the typed name, the
 * key's id as lock_id and op_type 0 to LOCK_SETTING_URL; the activity's nameCallback gets the
 * reply.
 */
package cn.lorbevio.locker.locker;

import android.view.View;

import com.lidroid.xutils.http.RequestParams;

import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;

/**
 * Sends the typed lock name as the key's remark name (lock/edit.do, op_type 0).
 */
class SubmitClickListener implements View.OnClickListener {
    private final LockSettingName activity;

    SubmitClickListener(LockSettingName activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams();
        // The text is sent as typed, with no trimming or check, so an empty field sends an empty
        // remark_name.
        params.addBodyParameter("remark_name", activity.nameInput.getText().toString());
        params.addBodyParameter("lock_id", activity.keyId);
        params.addBodyParameter("op_type", "0");
        ApiClient.post(ApiUrls.LOCK_SETTING_URL, params, activity.nameCallback);
    }
}
