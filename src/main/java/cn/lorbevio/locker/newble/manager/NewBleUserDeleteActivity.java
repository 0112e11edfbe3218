/*
 * Confirms removal of one member from a lock: the lock id and member id arrive as extras, and
 * tapping the confirm view posts them to the user-delete endpoint. On a success code, a message
 * dialog is shown and the screen finishes with RESULT_OK once that dialog is dismissed. Otherwise
 * it shows the server message or a network error and stays open.
 */
package cn.lorbevio.locker.newble.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.api.ApiResponse;

import com.lidroid.xutils.http.RequestParams;

public class NewBleUserDeleteActivity extends BaseActivity {
    private View mConfirm;

    /**
     * Both ids are read once in onCreate and reused for every delete attempt from this screen.
     */
    private String mLockId;
    private String mUserId;

    /**
     * Both callbacks dismiss the progress dialog before showing any result dialog.
     */
    final void doDeleteUser() {
        String url = ApiUrls.USER_DELETE;
        showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", mLockId);
        params.addBodyParameter("op_type", "1");
        params.addBodyParameter("rcv_id", mUserId);
        ApiClient.request(url, params, new ResponseCallback() {
            @Override
            public void onSucc(String result) {
                dismissProgressDialog();
                ApiResponse parser = new ApiResponse(result);
                // Success means the response code equals HH0000, compared case-insensitively.
                if ("HH0000".equalsIgnoreCase(parser.getCode())) {
                    NewBleUserDeleteActivity.this.showDialog(getString(R.string.auth_delete_user))
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // RESULT_OK is set only here, so the caller sees success only
                                // after the user dismisses the confirmation dialog; a failed
                                // delete leaves the result unset.
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                } else {
                    showDialog(parser.getMessage());
                }
            }

            @Override
            public void onfailed(String errMsg) {
                dismissProgressDialog();
                showDialog(getString(R.string.wifi_exception));
            }
        });
    }

    public void init() {
        mConfirm = findViewById(R.id.confirm);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDeleteUser();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_user_hint);
        setTitle(R.string.delete_user);
        // getExtra() must be non-null here; a missing key leaves the id null.
        mLockId = getExtra().getString("PARAM_LOCKER_ID");
        mUserId = getExtra().getString("PARAM_RCV_ID");
        init();
    }
}
