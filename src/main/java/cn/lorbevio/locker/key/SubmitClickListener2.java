package cn.lorbevio.locker.key;

import android.view.View;

import com.lidroid.xutils.http.RequestParams;

import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.setting.AppSettingConstant;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Gives the key to the phone typed (lock/auth.do op_type 0): in its window, or from now on
 * without one, as a manager's (type 2) or a member's (type 3) key.
 */
class SubmitClickListener2 implements View.OnClickListener {

    static final String SERVER_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final KeyDistributeActivity activity;

    SubmitClickListener2(KeyDistributeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!activity.checkInput(true)) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat(SERVER_TIME_FORMAT);
        String start;
        String end;
        if (activity.timeLimitEnabled) {
            long startMillis = DateUtils.parse(activity.startDateView.getText() + " " + activity.startTimeView.getText(), KeyDistributeActivity.TIME_FORMAT);
            long endMillis = DateUtils.parse(activity.endDateView.getText() + " " + activity.endTimeView.getText(), KeyDistributeActivity.TIME_FORMAT);
            start = format.format(new Date(startMillis));
            end = format.format(new Date(endMillis));
        } else {
            start = format.format(new Date());
            end = AppSettingConstant.MAX_END_TIME;
        }
        send(activity, activity.managerAllowed ? Key.TYPE_MANAGER : Key.TYPE_NORMAL, start, end);
    }

    static void send(KeyDistributeActivity activity, int keyType, String start, String end) {
        activity.showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", activity.lockerId);
        params.addBodyParameter("op_type", "0");
        params.addBodyParameter("mobile", activity.phoneInput.getText().toString());
        params.addBodyParameter("remark_user_name", activity.distributeNameView.getText().toString());
        params.addBodyParameter("auth_time_start", start);
        params.addBodyParameter("auth_time_end", end);
        params.addBodyParameter("auth_type", String.valueOf(keyType));
        ApiClient.request(ApiUrls.DISTRIBUTE_KEY, params, activity.keyChangeListener);
    }
}
