/*
 * Lets a manager see a member's phone and change that member's nickname. onCreate reads the values
 * from the "extra" bundle and always calls initViews, so with no extras the phone and name fields
 * stay empty. The submit button posts UPDATE_NICKNAME with type "P" for userId, and modifyCallback
 * finishes the activity after a successful change.
 */
package cn.lorbevio.locker.first.locker.member;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;

import org.xutils.http.RequestParams;

public class ManageMemeberDetailsActivity extends BaseActivity {

    private View submitButton;
    private EditText commentEdit;
    private String keyId;
    private String phone;
    /**
     * Read from the "ManageMemeberDetailsActivity.LOCKID" extra and sent as to_user_id when
     * renaming.
     */
    private String userId;
    private TextView phoneView;
    private String reName;
    /**
     * Only "HH0000" (compared case-insensitively) counts as success; dismissing that dialog closes
     * the screen. Other codes show the server message, and onFinished shows a network-check
     * dialog.
     */
    private HttpCallback modifyCallback = new HttpCallback() {
        @Override
        public void onFinished(String error) {
            dismissProgressDialog();
            showDialog("请检查网络是否畅通！");
        }

        @Override
        public void onSuccess(String result) {
            dismissProgressDialog();
            ApiResponse response = new ApiResponse(result);
            if ("HH0000".equalsIgnoreCase(response.getCode())) {
                //修改成功
                showDialog("修改成功！").setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else {
                dismissProgressDialog();
                showDialog(response.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_memeber_details);
        Bundle extra = getIntent().getBundleExtra("extra");
        if (extra != null) {
            keyId = extra.getString("PARAM_KEY_ID");
            phone = extra.getString("ManageMemeberDetailsActivity.phone");
            userId = extra.getString("ManageMemeberDetailsActivity.LOCKID");
            reName = extra.getString("re_name");
        }
        initViews();
    }

    public void initViews() {
        setTitle(getString(R.string.manage_memeber_title));
        commentEdit = (EditText) findViewById(R.id.locker_comment);
        phoneView = (TextView) findViewById(R.id.phone);
        phoneView.setText(phone);
        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitModify();
            }
        });
        // Only reName is used here, with no fallback name; when it is absent the field starts
        // empty.
        commentEdit.setText(reName);
    }

    /**
     * The nickname is sent exactly as typed, including an empty string, and the progress dialog
     * stays up until modifyCallback runs.
     */
    public void submitModify() {
        showProgressDialogIntederminate(false);
        String requestUrl = ApiUrls.UPDATE_NICKNAME;
        RequestParams params = new RequestParams(requestUrl);
        params.addBodyParameter("type", "P");
        params.addBodyParameter("nickname", commentEdit.getText().toString());
        params.addBodyParameter("to_user_id", userId);
        HttpClient.post(params, modifyCallback);
    }
}
