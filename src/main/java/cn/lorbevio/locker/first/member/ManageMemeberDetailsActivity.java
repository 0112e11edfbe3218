/*
 * Shows an administrator's phone and nickname and posts a nickname change to the server. Its
 * values come from the "extra" bundle. ManageMemberSubmitListener receives this activity, and the
 * server reply goes to ManageMemberNicknameCallback.
 */
package cn.lorbevio.locker.first.member;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * 管理员成员详情
 */
public class ManageMemeberDetailsActivity extends BaseActivity {
    private EditText nicknameInput;
    private TextView phoneView;
    private View submitButton;
    private String phone;
    private String lockId;
    private String reName;

    private String keyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_memeber_details);

        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
            phone = bundle.getString("ManageMemeberDetailsActivity.phone");
            lockId = bundle.getString("ManageMemeberDetailsActivity.LOCKID");
            reName = bundle.getString("re_name");
        }
        // initView runs even without a bundle. In that case phone and reName stay null, the fields
        // show empty, and updateNickname posts with lockId null.
        initView();
    }

    public void initView() {
        setTitle(getString(R.string.manage_memeber_title));

        nicknameInput = (EditText) findViewById(R.id.locker_comment);
        phoneView = (TextView) findViewById(R.id.phone);
        phoneView.setText(phone);

        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new ManageMemberSubmitListener(this));
        // There is no fallback to a plain name here, unlike the other detail screens, so a missing
        // re_name leaves the field empty.
        nicknameInput.setText(reName);
    }


    public void updateNickname() {
        showProgressDialogIntederminate(false);
        String url = ApiUrls.UPDATE_NICKNAME;
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        params.addBodyParameter("type", "P");
        params.addBodyParameter("nickname", nicknameInput.getText().toString());
        // The rename target is the value passed as ManageMemeberDetailsActivity.LOCKID, with type
        // "P".
        params.addBodyParameter("to_user_id", lockId);

        ApiClient.post(url, params, updateCallback);
    }

    private ResponseCallback updateCallback = new ManageMemberNicknameCallback(this);
}
