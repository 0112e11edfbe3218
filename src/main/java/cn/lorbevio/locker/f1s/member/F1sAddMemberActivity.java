/*
 * Collects a phone number and a display name for a new member of a key's lock and submits them to
 * the member operation endpoint. The phone and name can be typed or filled from a contact picked
 * under request code 1. Input is checked on confirm, and only valid input is sent. On a success
 * code the screen finishes with RESULT_OK, which F1sMemberListActivity uses as its signal to
 * reload.
 */
package cn.lorbevio.locker.f1s.member;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.ContactPicker;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.afollestad.materialdialogs.DialogAction;

import org.xutils.http.RequestParams;

public class F1sAddMemberActivity extends BaseActivity {

    private Button selectPhoneButton;
    private Button confirmButton;

    private String keyId;
    private Key key;
    private EditText nameEdit;
    private EditText phoneEdit;

    /**
     * Phone input is limited to 11 characters and the name to 10. The pick button starts the
     * contact picker with request code 1, which onActivityResult matches.
     */
    private void initViews() {

        phoneEdit = (EditText) findViewById(R.id.et_phone_no);
        EditTextUtil.setMaxLength(phoneEdit, 11);
        nameEdit = (EditText) findViewById(R.id.et_member_name);
        EditTextUtil.setMaxLength(nameEdit, 10);
        selectPhoneButton = (Button) findViewById(R.id.btn_select_phone);
        selectPhoneButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                ContactPicker.pickContact(F1sAddMemberActivity.this, 1);
            }
        });
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                // Nothing is sent unless validateInput has passed and shown no error dialog.
                if (validateInput()) {
                    submitAddMember();
                }
            }
        });
    }

    /**
     * Sends a request to add the member on the key's lock. Access runs from the current time in
     * milliseconds to the key's end time. F1sMemberDetailsActivity uses the same memberOpUrl with
     * op_type "1" and rcv_id to delete.
     */
    private void submitAddMember() {
        long currentTime = System.currentTimeMillis();
        showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams(ApiUrls.memberOpUrl);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "0");
        params.addBodyParameter("mobile", phoneEdit.getText().toString());
        // F1sMemberListActivity lists members whose allow_auth is "Y" as admins and all others as
        // users.
        params.addBodyParameter("allow_auth", "N");
        params.addBodyParameter("remark_user_name", nameEdit.getText().toString());
        params.addBodyParameter("auth_time_start", "" + currentTime);
        params.addBodyParameter("auth_time_end", "" + key.getEndTime());
        params.addBodyParameter("allow_custom_pwd", "N");
        HttpClient.send(params, new HttpCallback() {
            @Override
            public void onFinished(String result) {
                dismissProgressDialog();
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                ApiResponse apiResponse = new ApiResponse(result);
                // The success code is compared without regard to case, so "hh0000" counts as
                // success as well.
                if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                    DialogBuilder2 builder = new DialogBuilder2(F1sAddMemberActivity.this);
                    builder.setMessage(R.string.add_member_succ_hint_dialog);
                    builder.setPositiveButton(R.string.confirm);
                    // The result is only set and the screen closed when the user confirms the
                    // dialog, so the caller reloads after that tap.
                    builder.setPositiveListener(new DialogBuilder2.DialogClickListener() {
                        @Override
                        public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                            return true;
                        }
                    });
                    builder.show();
                } else {
                    dismissProgressDialog();
                    showDialog(apiResponse.getMessage());
                }
            }
        });
    }


    /**
     * The phone is checked first, so when both fields are invalid only the phone error is shown.
     * Returns true only when the phone passes StringUtils.isPhoneNumber and the name is non-empty.
     */
    private boolean validateInput() {
        String phoneNo = phoneEdit.getText().toString();
        String name = nameEdit.getText().toString();
        if (!StringUtils.isPhoneNumber(phoneNo)) {
            showDialog(getString(R.string.false_phone_no_style));
        } else if (TextUtils.isEmpty(name)) {
            showDialog(getString(R.string.name_isempty));
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 1 from the contact picker is handled; results that are not RESULT_OK
        // leave the fields unchanged.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    try {
                        Uri uri = intent.getData();
                        // Both queries run before either field is set, so if either one throws,
                        // both fields keep their old text and the stack trace is printed.
                        String name = ContactPicker.queryContact(uri, 0);
                        String phoneNo = ContactPicker.queryContact(uri, 1);
                        phoneEdit.setText(phoneNo);
                        nameEdit.setText(name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f1s_add_member);
        setTitle(getString(R.string.add_member_title));
        // The key is looked up from the bundle's key id. If none is found, initViews never runs
        // and neither button gets a listener.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
        }
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().findKey(keyId);
        }
        if (key != null) {
            initViews();
        }
    }
}
