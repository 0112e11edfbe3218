/*
 * Adds a home member to the lock of the key whose id arrives in the "extra" bundle. The user types
 * a phone number or picks a contact; on submit, the phone and name are checked, then the lock id,
 * mobile, name and an auth window are posted to the server. The window runs from activity creation
 * to the key's end time. addCallback either shows a success dialog, whose dismissal closes the
 * screen, or shows the server's message.
 */
package cn.lorbevio.locker.first.locker.member;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.ContactPicker;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import org.xutils.http.RequestParams;

public class AddHomeMemeberActivity extends BaseActivity {

    private String keyId;
    private Key key;
    private View selectPhoneButton;
    private EditText phoneInput;
    private View submitButton;
    private TextView nameText;
    private EditText commentInput;
    /**
     * Taken when the activity instance is created and sent as auth_time_start.
     */
    long startTime = System.currentTimeMillis();

    private View.OnClickListener submitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // validatePhone(true) shows its own dialog on failure, so this line just returns.
            if (!validatePhone(true)) return;
            if (nameText.getText().toString().isEmpty()) {
                showDialog(getString(R.string.name_isempty));
                return;
            }
            showProgressDialogIntederminate(false);
            String url = ApiUrls.ADD_MEMBER;
            RequestParams params = new RequestParams(url);
            params.addBodyParameter("lock_id", key.getLockerId());
            params.addBodyParameter("op_type", "0");
            params.addBodyParameter("mobile", phoneInput.getText().toString());
            // Members added here are sent with allow_auth "N" and op_type "0".
            params.addBodyParameter("allow_auth", "N");
            params.addBodyParameter("remark_user_name", nameText.getText().toString());
            params.addBodyParameter("auth_time_start", "" + startTime);
            params.addBodyParameter("auth_time_end", "" + key.getEndTime());
            HttpClient.send(params, addCallback);
        }
    };
    private HttpCallback addCallback = new HttpCallback() {
        @Override
        public void onSuccess(String responseInfo) {
            dismissProgressDialog();
            ApiResponse response = new ApiResponse(responseInfo);
            String serviceCode = response.getCode();
            if ("HH0000".equalsIgnoreCase(serviceCode)) {
                // The activity closes only when the success dialog is dismissed, not when the
                // reply arrives.
                showDialog("添加成功").setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else {
                dismissProgressDialog();
                String msg = response.getMessage();
                showDialog(msg);
            }
        }

        @Override
        public void onFinished(String responseInfo) {
            dismissProgressDialog();
            showDialog("添加失败，请检查网络是否畅通");
        }

    };

    private boolean enabled = true;


    /**
     * Checks the field with StringUtils.isMobileNumber. With showMessage false, an invalid number
     * only returns false and shows nothing.
     */
    private boolean validatePhone(boolean showMessage) {
        int errorMessage = -1;
        boolean valid;

        if (!StringUtils.isMobileNumber(phoneInput.getText().toString())) {
            errorMessage = R.string.phone_number_invalidation_hint;
            valid = false;
        } else {
            valid = true;
        }
        if (!valid && showMessage) {
            showDialog(getString(errorMessage));
        }
        return valid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
        }
        setContentView(R.layout.activity_add_home_memeber);
        // Without the bundle or a known key, initViews is skipped and the buttons get no
        // listeners.
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKey(keyId);
        }
        if (key != null) {
            initViews();
        }
    }

    public void initViews() {
        setTitle(getString(R.string.add_home_member_title));
        submitButton = findViewById(R.id.submit);
        // nameText and commentInput are both bound to R.id.locker_comment, so the contact name
        // written into commentInput is the text that submit checks and sends as remark_user_name.
        nameText = (TextView) findViewById(R.id.locker_comment);
        submitButton.setOnClickListener(submitClickListener);
        commentInput = (EditText) findViewById(R.id.locker_comment);
        selectPhoneButton = findViewById(R.id.select_phone);
        phoneInput = (EditText) findViewById(R.id.phone);
        selectPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 matches the case handled in onActivityResult.
                ContactPicker.pickContact(AddHomeMemeberActivity.this, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Any exception here, including a null data intent, shows the invalid-phone
                    // dialog and leaves both fields as they were.
                    try {
                        Uri uri = data.getData();
                        // column 0 is the contact name, column 1 the phone number
                        String name = ContactPicker.queryContact(uri, 0);
                        String phoneNo = ContactPicker.queryContact(uri, 1);
                        phoneInput.setText(phoneNo);
                        commentInput.setText(name);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDialog(getString(R.string.phone_number_invalidation_hint));
                    }
                }
                break;
        }
    }
}
