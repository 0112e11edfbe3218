/*
 * Click handler that saves the lock's remark name. It disables the save button until a runnable
 * posted with delay 1000 re-enables it, records the LOCKER_SET_COMMENT analytics event and shows a
 * progress dialog. It then posts remark_name, lock_id and op_type 0 to LOCK_SETTING_URL with the
 * activity's commentUpdateListener.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.view.View;

import com.lidroid.xutils.http.RequestParams;

import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.inputs.AnalyticsEvents;

/**
 * Sends the typed remark name (lock/edit.do, op_type 0); the save button rests for a second.
 */
class SaveCommentClickListener implements View.OnClickListener {
    private final LockerSetCommentActivity activity;

    SaveCommentClickListener(LockerSetCommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The re-enable is driven by the delay alone, not by the response, so a slow request can
        // be sent again after that delay.
        activity.saveButton.setClickable(false);
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.saveButton.setClickable(true);
            }
        }, 1000);
        StatisticUtil.onEvent(AnalyticsEvents.LOCKER_SET_COMMENT, null);
        activity.showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams();
        // Unlike the address save, the remark text is sent untrimmed, so leading or trailing
        // spaces reach the server as typed.
        params.addBodyParameter("remark_name", activity.commentInput.getText().toString());
        params.addBodyParameter("lock_id", activity.lockerId);
        params.addBodyParameter("op_type", "0");
        ApiClient.post(ApiUrls.LOCK_SETTING_URL, params, activity.commentUpdateListener);
    }
}
