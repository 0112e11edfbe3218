/*
 * Submits edits to a member's grant. checkInput must pass and the remark must not be empty; then
 * the four text fields are rebuilt into start and end milliseconds and checked against the key's
 * window. A valid window is posted to UPDATE_AUTH_MEMBER, and the reply goes to the activity's
 * DistributeCallback.
 */
package cn.lorbevio.locker.newble.manager;

import android.view.View;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.inputs.DateUtils;

import com.lidroid.xutils.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

class SubmitClickListener implements View.OnClickListener {
    private final NewBleUserDetailActivity activity;

    SubmitClickListener(NewBleUserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // checkInput(true) shows its own dialog on failure, so this returns silently.
        if (!activity.checkInput(true)) { return; }

        if (activity.mRemarkEdit.getText().toString().isEmpty()) {
            activity.showDialog(activity.getString(R.string.name_isempty));
        } else {
            // 拼接所选的开始与结束时间
            String dateStart = activity.mStartDate.getText().toString();
            String dateEnd = activity.mEndDate.getText().toString();
            String timeStart = activity.mStartTime.getText().toString();
            String timeEnd = activity.mEndTime.getText().toString();
            String dateTimeStart = dateStart + " " + timeStart;
            // Writes the activity's shared endDateTime and Long fields, replacing any values left
            // by a preset tab click.
            activity.endDateTime = dateEnd + " " + timeEnd;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            activity.startDateTimeLong = DateUtils.toMillis(dateTimeStart, "yyyy-MM-dd HH:mm");
            activity.endDateTimeLong = DateUtils.toMillis(activity.endDateTime, "yyyy-MM-dd HH:mm");
            // An end past the key's end is checked before a start before the key's start. Each
            // dialog shows the violated bound formatted to the minute.
            if (activity.mSourceEndTime < activity.endDateTimeLong) {
                activity.showDialog(activity.getString(R.string.key_distribute_error_end_error, dateFormat.format(new Date(activity.mSourceEndTime))));
            } else if (activity.mSourceStartTime > activity.startDateTimeLong) {
                activity.showDialog(activity.getString(R.string.key_distribute_error_start_error, dateFormat.format(new Date(activity.mSourceStartTime))));
            } else {
                // DistributeCallback dismisses this progress dialog whether the request succeeds
                // or fails.
                activity.showProgressDialogIntederminate(false);
                String url = ApiUrls.UPDATE_AUTH_MEMBER;
                RequestParams params = new RequestParams();
                params.addBodyParameter("lock_id", activity.mLockId);
                params.addBodyParameter("rcv_id", activity.mAuthMem.getUser_id());
                params.addBodyParameter("remark_user_name", activity.mRemarkEdit.getText().toString());
                // Times are sent as decimal millisecond strings.
                params.addBodyParameter("auth_time_start", "" + activity.startDateTimeLong);
                params.addBodyParameter("auth_time_end", "" + activity.endDateTimeLong);
                ApiClient.request(url, params, activity.mDistributeCallback);
            }
        }
    }
}
