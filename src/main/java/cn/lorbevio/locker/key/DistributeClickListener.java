/*
 * Builds and sends the request that gives a key to a phone number. The click handler validates the
 * form and picks start and end times in milliseconds, either from the time-limit rows or from now
 * to a fixed far end. It then passes the manager flag. The static send, which ConfirmClickListener
 * also uses, posts the form and routes the reply to the activity's keyChangeListener.
 */
package cn.lorbevio.locker.key;

import android.view.View;

import com.lidroid.xutils.http.RequestParams;

import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.setting.AppSettingConstant;

/**
 * Gives the key to the phone typed (lock/auth.do op_type 0): in its window (ms), or from now on
 * without one; a manager's key may give keys on (allow_auth Y).
 */
class DistributeClickListener implements View.OnClickListener {

    private final KeyDistributeActivity activity;

    DistributeClickListener(KeyDistributeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Stops here when checkInput(true) rejects the form, so neither a progress dialog nor a
        // request follows.
        if (!activity.checkInput(true)) {
            return;
        }
        long start;
        long end;
        if (activity.timeLimitEnabled) {
            // The date and time texts are joined with one space between them and parsed with
            // TIME_FORMAT into milliseconds.
            start = DateUtils.parse(activity.startDateView.getText() + " " + activity.startTimeView.getText(), KeyDistributeActivity.TIME_FORMAT);
            end = DateUtils.parse(activity.endDateView.getText() + " " + activity.endTimeView.getText(), KeyDistributeActivity.TIME_FORMAT);
        } else {
            start = System.currentTimeMillis();
            // Without a time limit the key runs from the click moment to MAX_END_TIME, parsed with
            // a fixed pattern.
            end = DateUtils.parse(AppSettingConstant.MAX_END_TIME, "yyyy-MM-dd HH:mm:ss");
        }
        send(activity, activity.managerAllowed, start, end);
    }

    static void send(KeyDistributeActivity activity, boolean manager, long start, long end) {
        activity.showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", activity.lockerId);
        params.addBodyParameter("op_type", "0");
        params.addBodyParameter("mobile", activity.phoneInput.getText().toString());
        params.addBodyParameter("remark_user_name", activity.distributeNameView.getText().toString());
        // Times are sent as decimal millisecond strings; for example, 90000 becomes "90000".
        params.addBodyParameter("auth_time_start", String.valueOf(start));
        params.addBodyParameter("auth_time_end", String.valueOf(end));
        // The flag comes from the caller: the click handler passes managerAllowed, while
        // ConfirmClickListener passes false.
        params.addBodyParameter("allow_auth", manager ? "Y" : "N");
        ApiClient.request(ApiUrls.DISTRIBUTE_KEY, params, activity.keyChangeListener);
    }
}
