/*
 * Shows one member of a key's lock, lets the user rename that member, and, for some key types,
 * delete them. The member, key id and title arrive in the "extra" bundle from
 * F1sMemberListActivity. A rename is posted to the nickname endpoint, and a delete goes to the
 * member operation endpoint after a confirmation dialog. In both cases, a success code leads to a
 * confirmation dialog whose dismissal sets RESULT_OK and finishes the screen, so the list reloads.
 */
package cn.lorbevio.locker.f1s.member;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.newble.manager.AuthMemberBean;

import com.afollestad.materialdialogs.DialogAction;

import org.xutils.http.RequestParams;

public class F1sMemberDetailsActivity extends BaseActivity {

    private EditText nameEdit;
    private TextView phoneText;
    private Button saveButton;
    private Button deleteButton;
    private AuthMemberBean member;
    private String keyId;
    private Key key;
    private String title;
    private String remarkName;
    private String userId;
    private String mobile;

    /**
     * Reads the key id, the serialized AuthMemberBean and the title from the "extra" bundle. The
     * member's user id, remark name and mobile are copied into fields for the requests and views
     * below.
     */
    private void readArguments() {
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
            key = KeyManager.getInstance().findKey(keyId);
            member = (AuthMemberBean) bundle.getSerializable("auth_member");
            userId = member.getUser_id();
            remarkName = member.getRemark_user_name();
            mobile = member.getMobile();
            title = bundle.getString("F1sMemberDetailsActivity.TITLE");
        }
    }

    private void initViews() {
        nameEdit = (EditText) findViewById(R.id.et_member_name);
        EditTextUtil.setMaxLength(nameEdit, 10);
        // The remark name is preferred. When it is null or empty the member's own name is shown,
        // so saving unchanged text can store that name as the remark.
        nameEdit.setText(TextUtils.isEmpty(remarkName) ? member.getName() : remarkName);
        // The phone number is display-only; only the name can be edited and sent.
        phoneText = (TextView) findViewById(R.id.tv_phone_no);
        phoneText.setText(mobile);
        saveButton = (Button) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkName()) {
                    updateMember();
                }
            }
        });
        deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
        // The delete button is shown only for keys of type 1. F1sMemberListActivity opens admin
        // details only for keys that are not type 1, so with a type-1 key this screen is reached
        // from the user list only.
        if (key.getType() != 1) {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Deletion happens only after the user confirms; cancel just closes the dialog.
     */
    private void showDeleteDialog() {
        DialogBuilder2 builder = new DialogBuilder2(this);
        builder.setMessage(getString(R.string.delete_member_dialog));
        builder.setNegativeButton(R.string.cancel);
        builder.setPositiveButton(R.string.ok);
        builder.setPositiveListener(new DialogBuilder2.DialogClickListener() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                deleteMember();
                return true;
            }
        });
        builder.show();
    }

    /**
     * Posts the edited text as the nickname of the member identified by userId, with type "P".
     */
    private void updateMember() {
        showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams(ApiUrls.updateNicknameUrl);
        params.addBodyParameter("type", "P");
        params.addBodyParameter("nickname", nameEdit.getText().toString());
        params.addBodyParameter("to_user_id", userId);
        HttpClient.send(params, new HttpCallback() {
            @Override
            public void onFinished(String result) {
                dismissProgressDialog();
                showDialog(getString(R.string.wifi_exception));
            }

            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                ApiResponse apiResponse = new ApiResponse(result);
                // Like the other checks in these screens, the success code is compared without
                // regard to case.
                if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                    // The result and finish are tied to the dismissal of the success dialog, so
                    // the screen stays open until the user closes it.
                    showDialog(getString(R.string.personal_setting_change_lock_name_succ))
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    Intent intent = new Intent();
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                } else {
                    showDialog(apiResponse.getMessage());
                }
            }
        });
    }


    /**
     * Removes the member from the key's lock by sending op_type "1" with the member's user id as
     * rcv_id to memberOpUrl.
     */
    private void deleteMember() {
        showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams(ApiUrls.memberOpUrl);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "1");
        params.addBodyParameter("rcv_id", userId);
        HttpClient.send(params, new HttpCallback() {
            @Override
            public void onFinished(String result) {
                dismissProgressDialog();
                showDialog(getString(R.string.delete_member_net_error));
            }

            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                ApiResponse apiResponse = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                    showDialog(getString(R.string.personal_setting_delete_lock_name_succ))
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    Intent intent = new Intent();
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                } else {
                    dismissProgressDialog();
                    showDialog(apiResponse.getMessage());
                }
            }
        });
    }

    /**
     * Only an empty name is rejected; length is already capped at 10 by initViews.
     */
    private boolean checkName() {
        if (StringUtils.isEmpty(nameEdit.getText().toString())) {
            showDialog(getString(R.string.member_name_empty_dialog));
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f1s_member_details);
        // The arguments are read before the title is set and the views are built, because both use
        // the values it fills in.
        readArguments();
        setTitle(title);
        initViews();
    }
}
