/*
 * Confirms and performs the removal of one user from a lock. onCreate reads PARAM_LOCKER_ID and
 * PARAM_RCV_ID from the extras and wires the confirm view. Tapping it posts a DISTRIBUTION_KEY
 * request with op_type 1 for that user. On the success code a message is shown, and when it is
 * dismissed the screen returns RESULT_OK to its caller and finishes. Other codes show the server's
 * message and leave the screen open.
 */
package cn.lorbevio.locker.old.locker.member;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;

import org.xutils.http.RequestParams;

public class NewBleUserDeleteActivity extends OldBaseActivity {
    private String mLockId;
    private String mUserId;
    private View mConfirm;

    /**
     * Uses the lock and user ids stored in onCreate, so it must run after them.
     */
    private void doDeleteUser() {
        String url = Urls.DISTRIBUTION_KEY;
        showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams(url);
        params.addQueryStringParameter("lock_id", mLockId);
        params.addQueryStringParameter("op_type", "1");
        params.addQueryStringParameter("rcv_id", mUserId);
        NetworkHttps.postHttpRequest(params,new HttpCallback() {
            @Override
            public void onFinished(String body) {
                // Only closes the progress dialog; no message is shown when this callback is
                // invoked.
                dismissProgressDialog();
            }

            @Override
            public void onSuccess(String body) {
                dismissProgressDialog();
                Response response = new Response(body);
                String errorCode = response.getReturnCode();
                if ("HH0000".equalsIgnoreCase(errorCode)) {
                    showDialog(getString(R.string.remove_success)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // RESULT_OK is set only here, so a caller sees the activity's default
                            // cancelled result when the user leaves without a successful removal.
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } else {
                    showDialog(response.getErrorMsg());
                }
            }
        });
    }

    public void init() {
        mConfirm = findViewById(R.id.confirm);

        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDeleteUser();
                // The click is recorded after the request is sent, whatever its outcome.
                StatisticUtil.onEvent(StatisticsUtils.click_ble_delete_user, null);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_ble_user_delete);
        setTitle(R.string.title_btn_delete);
        // Both ids are read before init so the click handler can send them.
        mLockId = getExtra().getString("PARAM_LOCKER_ID");
        mUserId = getExtra().getString("PARAM_RCV_ID");
        init();
    }
}
