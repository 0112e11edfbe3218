/*
 * Confirms and carries out the removal of one member from a lock. onCreate reads the lock id and
 * member id from the extras, and init wires the confirm view to doDeleteUser. doDeleteUser posts
 * an operation request and, on success, shows a notice whose dismissal returns RESULT_OK and
 * closes the screen.
 */
package cn.lorbevio.locker.newble.locker.member;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.AnalyticsEvents;

import org.xutils.http.RequestParams;

public class NewBleUserDeleteActivity extends BaseActivity {
    private View mConfirm;

    private String mUserId;
    private String mLockId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_user_hint);
        setTitle(R.string.delete_user);

        // Neither id is checked here; both are sent in the request exactly as read.
        mLockId = getExtra().getString("PARAM_LOCKER_ID");
        mUserId = getExtra().getString("PARAM_RCV_ID");

        init();
    }

    /**
     * 初始化view
     */
    public void init() {
        mConfirm = findViewById(R.id.confirm);
        mConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The event is recorded right after the asynchronous request starts, whatever its
                // outcome.
                doDeleteUser();
                StatisticUtil.onEvent(AnalyticsEvents.DELETE_USER, null);
            }
        });
    }

    /**
     * 删除用户
     */
    private void doDeleteUser() {

        String url = ApiUrls.URL_AUTH_OPERATION;
        // The progress dialog shown here is dismissed on the reply, before the return code is
        // checked, or on a failure.
        showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", mLockId);
        params.addBodyParameter("op_type", "1");
        params.addBodyParameter("rcv_id", mUserId);
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    showDialog(getString(R.string.auth_delete_user)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // RESULT_OK is set only after the success notice is dismissed, so a
                            // caller waiting on the result can reload its member list.
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } else {
                    // On an error code the screen stays open, and the confirm view can be pressed
                    // again.
                    showDialog(response.getErrorMsg());
                }
            }

            @Override
            public void onFinished(String result) {
                // This callback only hides the progress dialog and shows no message.
                dismissProgressDialog();
            }
        });
    }
}
