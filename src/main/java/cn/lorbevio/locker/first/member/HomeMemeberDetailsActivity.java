/*
 * Shows one family member's phone and nickname, with buttons to save a new nickname or remove the
 * member. All six fields come from the "extra" bundle. The delete button's listener and
 * showDeleteDialog lead to a confirmation dialog handled by HomeMemberDeleteDialogListener. Rename
 * and unbind posts report through callback fields built with this activity.
 */
package cn.lorbevio.locker.first.member;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.util.DialogBuilder;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * 家庭成员详情
 */
public class HomeMemeberDetailsActivity extends BaseActivity {

    String id;
    String lockMobile; //用户手机号码
    String userId;
    String lockerId;
    String reName;
    String name;

    private EditText nicknameInput;
    private TextView phoneView;
    private View submitButton;
    private View deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_member_details);
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            id = bundle.getString("ID");
            lockMobile = bundle.getString("LOCK_MOBILE");
            // userId is read from the "lock_id" entry, while lockerId comes from PARAM_LOCKER_ID.
            // Both are sent by unbindMember, and userId is also the rename target.
            userId = bundle.getString("lock_id");
            lockerId = bundle.getString("PARAM_LOCKER_ID");
            reName = bundle.getString("re_name");
            name = bundle.getString("NAME");
            // initView runs only when the bundle exists, so a launch without it leaves the layout
            // unwired.
            initView();
        }
    }

    public void initView() {
        setTitle(getString(R.string.memeber_detail_home));

        phoneView = (TextView) findViewById(R.id.phone);

        phoneView.setText(lockMobile);

        submitButton = findViewById(R.id.member_submit);
        deleteButton = findViewById(R.id.delete_submit);
        nicknameInput = (EditText) findViewById(R.id.locker_comment);

        submitButton.setOnClickListener(new HomeMemberSubmitListener(this));

        deleteButton.setOnClickListener(new HomeMemberDeleteListener(this));

        // A saved nickname takes priority, and the plain name is the fallback.
        if (reName == null) {
            nicknameInput.setText(name);
        } else {
            nicknameInput.setText(reName);
        }
    }


    public void updateNickname() {
        showProgressDialogIntederminate(false);

        String url = ApiUrls.UPDATE_NICKNAME;
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        // Type "P" is sent with userId as to_user_id; the door card screen sends "D" with a door
        // id instead.
        params.addBodyParameter("type", "P");
        params.addBodyParameter("nickname", nicknameInput.getText().toString());
        params.addBodyParameter("to_user_id", userId);

        ApiClient.post(url, params, updateCallback);
    }

    private ResponseCallback updateCallback = new HomeMemberNicknameCallback(this);

    /**
     * 解除绑定
     */
    public void unbindMember() {
        showProgressDialogIntederminate(false);
        String url = ApiUrls.MEMBER_OPERATE;
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        params.addBodyParameter("lock_id", lockerId);
        // op_type 1 on MEMBER_OPERATE with lockerId and rcv_id userId.
        params.addBodyParameter("op_type", "1");
        params.addBodyParameter("rcv_id", userId);
        ApiClient.post(url, params, unbindCallback);
    }

    private ResponseCallback unbindCallback = new HomeMemberUnbindCallback(this);


    final void showDeleteDialog() {
        DialogBuilder dialogBuilder = new DialogBuilder(this);

        // The dialog cannot be cancelled, so the user must choose confirm or cancel.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(R.string.hint);
        // The delete text is formatted with the fixed literal 用户名 as its argument, not with the
        // member's stored name.
        String text = getString(R.string.dialog_delete_text,"用户名");
        dialogBuilder.setMessage(text);
        dialogBuilder.setPositiveButton(R.string.confirm);
        dialogBuilder.setNegativeButton(R.string.cancel);
        dialogBuilder.setListener(new HomeMemberDeleteDialogListener(this));

        dialogBuilder.show();
    }
}
