/*
 * Final step of password recovery. It takes the phone number and SMS code passed in by the
 * previous screen and lets the user enter a new password. It posts all three to the forget_pwd
 * endpoint and, if that succeeds, logs in right away with the new password. The text watcher
 * enables the submit button only while the field is non-empty, and the click handler adds a
 * 6-character minimum before any request goes out. On a successful login it opens the locker list
 * and finishes both this screen and RetrievePwdPhoneActivity.
 */
package cn.lorbevio.locker.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.http.ApiCallback;
import cn.lorbevio.locker.api.http.ApiResult;
import cn.lorbevio.locker.api.http.HttpClient;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.locker.manager.LockerListActivity;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

/**
 * desc: 重置密码界面
 */
public class RetrievePwdPwdActivity extends BaseActivity {

    /**
     * Both are set once from the launching extras in loadExtras and sent unchanged with the reset
     * request; phone is used again for the follow-up login.
     */
    private String phone;
    private String smsCode;

    private EditText passwordInput;
    private View passwordLine;
    private ImageView showPwdIcon;
    private Button submitButton;

    private TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditTextUtil.updateUnderline(s, passwordLine);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The button only checks for non-empty text, so 1 to 5 characters still enables it and
            // a click then shows the pwd_error toast instead of sending.
            if (s.length() > 0) {
                submitButton.setEnabled(true);
                submitButton.setBackgroundResource(R.drawable.button_gradient_red_bg);
            } else {
                submitButton.setEnabled(false);
                submitButton.setBackgroundResource(R.drawable.button_grey_bg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_pwd_pwd);
        // loadExtras runs before initViews, so phone and smsCode are in place before any click
        // listener that leads to resetPassword exists.
        loadExtras();
        initViews();
    }

    private void loadExtras() {
        Bundle bundle = getExtra();
        phone = bundle.getString("BUNDLE_PHONE");
        smsCode = bundle.getString("BUNDLE_SMS_CODE");
    }

    private void initViews() {
        passwordInput = findViewById(R.id.et_new_retrieve_password);
        // Together with the 6-character check on submit, only passwords of 6 to 16 characters
        // reach the server.
        EditTextUtil.setMaxLength(passwordInput, 16);
        passwordInput.addTextChangedListener(passwordWatcher);
        passwordLine = findViewById(cn.lorbevio.locker.R.id.line_new_retrieve_password);

        // show password
        showPwdIcon = findViewById(R.id.iv_new_retrieve_display_password);
        showPwdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountManager.togglePasswordVisibility(passwordInput, showPwdIcon);
            }
        });

        // submit
        submitButton = findViewById(R.id.btn_new_retrieve_login);
        // Starts disabled and grey to match the empty field, because the watcher changes the state
        // only on later edits.
        submitButton.setEnabled(false);
        submitButton.setBackgroundResource(R.drawable.button_grey_bg);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length is taken from the raw text with no trimming, so spaces count toward the
                // minimum of 6.
                if (passwordInput.getText().toString().length() < 6) {
                    showToast(cn.lorbevio.locker.R.string.pwd_error);
                } else {
                    resetPassword();
                }
            }
        });
    }

    /**
     * Sends mobile, verify_code and password. A failure shows the server's message; a success logs
     * in with the same phone and the new password rather than returning to a login screen.
     */
    private void resetPassword() {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phone);
        params.put("verify_code", smsCode);
        params.put("password", passwordInput.getText().toString());
        HttpClient.request("common/user/forget_pwd", params, new ApiCallback<ApiResult>() {
            @Override
            public void onFailure(String errMsg) {
                showToast(errMsg);
            }

            @Override
            public void onSuccess(Response<ApiResult> response) {
                // The password is read from the field again when the response arrives, so login
                // uses whatever the field holds at that moment.
                AccountManager.login(phone, passwordInput.getText().toString(), new AccountManager.LoginCallback() {
                    @Override
                    public void onSuccess() {
                        // The next screen is started before this one and the phone screen are
                        // finished.
                        ActivityUtils.startActivity(RetrievePwdPwdActivity.this, LockerListActivity.class);
                        showToast(cn.lorbevio.locker.R.string.reset_success);
                        // finish phone activity
                        ActivityUtils.finishActivity(RetrievePwdPhoneActivity.class);
                        finish();
                    }

                    @Override
                    public void onFailure(String errMsg) {
                        showToast(errMsg);
                    }
                });
            }
        });
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

}
