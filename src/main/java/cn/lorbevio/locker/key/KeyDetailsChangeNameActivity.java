/*
 * Lets the user set a remark nickname for another user, identified by the auth_user_id extra.
 * initViews binds the name field and the submit button once the layout is set. submitRename checks
 * the text and posts it to the nickname endpoint, leaving the response to RenameCallback.
 */
package cn.lorbevio.locker.key;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * 修改昵称界面
 */
public class KeyDetailsChangeNameActivity extends BaseActivity {

    String lockId;
    String authUserId;

    private View submitView;

    TextView nameView;

    private ResponseCallback renameCallback = new RenameCallback(this);

    // 初始化控件
    public void initViews() {
        setTitle(getString(R.string.change_remark));
        nameView = (TextView) findViewById(R.id.changename);
        submitView = findViewById(R.id.submit);
        submitView.setOnClickListener(new SubmitClickListener(this));
    }

    // 修改备注请求
    public void submitRename() {
        // Only an empty string is rejected; a name made of spaces is sent as typed.
        if (nameView.getText().toString().isEmpty()) {
            showDialog(getString(R.string.name_isempty));
        } else {
            showProgressDialogIntederminate(false);
            String url = ApiUrls.SET_NICKNAME;
            RequestParams params = new RequestParams();
            // type is fixed to P here, and to_user_id is null when the extra was absent.
            params.addBodyParameter("type", "P");
            params.addBodyParameter("nickname", nameView.getText().toString());
            params.addBodyParameter("to_user_id", authUserId);
            ApiClient.request(url, params, renameCallback);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initViews, because its lookups need it.
        setContentView(R.layout.activity_key_details_change_name);
        Bundle extra = getExtra();
        if (extra != null) {
            lockId = extra.getString("lock_id");
            authUserId = extra.getString("auth_user_id");
        }
        initViews();
    }
}
