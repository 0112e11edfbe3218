/*
 * Checks the form and posts the add-member request, stopping at the first check that fails. An
 * invalid phone returns with nothing shown here. An empty name shows name_isempty. Only when both
 * pass is the progress dialog shown and the request sent.
 */
package cn.lorbevio.locker.first.member;

import android.text.TextUtils;
import android.view.View;

import com.lidroid.xutils.http.RequestParams;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;

/**
 * Gives the phone number typed a member's key to this lock (lock/auth.do op_type 0) until the
 * end of the own key.
 */
class AddHomeMemberSubmitListener implements View.OnClickListener {
    private final AddHomeMemeberActivity activity;

    AddHomeMemberSubmitListener(AddHomeMemeberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!activity.validatePhone(true)) {
            return;
        }
        if (TextUtils.isEmpty(activity.remarkView.getText().toString())) {
            activity.showDialog(activity.getString(R.string.name_isempty));
            return;
        }
        activity.showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", activity.key.getLockerId());
        params.addBodyParameter("op_type", "0");
        params.addBodyParameter("mobile", activity.phoneInput.getText().toString());
        // allow_auth is always "N" for members added here.
        params.addBodyParameter("allow_auth", "N");
        params.addBodyParameter("remark_user_name", activity.remarkView.getText().toString());
        // Both times are sent as strings by concatenation: the start comes from the activity's
        // startTime, and the end is the key's own end time.
        params.addBodyParameter("auth_time_start", "" + activity.startTime);
        params.addBodyParameter("auth_time_end", "" + activity.key.getEndTime());
        // The reply is handled by the activity's addCallback.
        ApiClient.post(ApiUrls.ADD_MEMBER, params, activity.addCallback);
    }
}
