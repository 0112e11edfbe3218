/*
 * Second registration step: takes the phone number and SMS code handed over by
 * RegisterPhoneActivity, lets the user enter a password, and submits all three to the register
 * endpoint. A successful registration is followed by a login with the same phone and password.
 * Only when that login also succeeds does the app open the locker list and close both registration
 * screens.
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
 * 注册第二步，设置密码
 *
 */
public class RegisterPwdActivity extends BaseActivity {

    private EditText passwordEdit;
    private ImageView toggleDisplayView;
    private Button loginButton;
    private View passwordLine;
    /**
     * Filled once by loadExtras from the launching bundle and sent unchanged with the register
     * request.
     */
    private String phone, smsCode;

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_pwd);
        // Extras are read before the views are set up, so phone and smsCode are in place before
        // any click can call register.
        loadExtras();
        initViews();
    }

    private void loadExtras() {
        Bundle bundle = getExtra();
        // These keys must match the ones RegisterPhoneActivity.submit writes into the bundle.
        phone = bundle.getString("BUNDLE_PHONE");
        smsCode = bundle.getString("BUNDLE_SMS_CODE");
    }

    private void initViews() {
        passwordEdit = findViewById(R.id.et_new_register_password);
        // Password is capped at 16 characters; no lower bound is checked here beyond the field
        // being non-empty.
        EditTextUtil.setMaxLength(passwordEdit, 16);
        passwordEdit.addTextChangedListener(passwordWatcher);
        passwordLine = findViewById(R.id.line_new_register_password);

        toggleDisplayView = findViewById(R.id.iv_new_register_display_password);
        toggleDisplayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountManager.toggleDisplay(passwordEdit, toggleDisplayView);
            }
        });

        loginButton = findViewById(R.id.btn_new_register_login);
        loginButton.setEnabled(false);
        loginButton.setBackgroundResource(R.drawable.button_grey_bg);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditTextUtil.highlightLine(s, passwordLine);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Non-empty text alone enables the button, so register never runs with an empty field
            // but sends any other length as typed.
            if (s.length() > 0) {
                loginButton.setEnabled(true);
                loginButton.setBackgroundResource(R.drawable.button_gradient_red_bg);
            } else {
                loginButton.setEnabled(false);
                loginButton.setBackgroundResource(R.drawable.button_grey_bg);
            }
        }
    };

    private void register() {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phone);
        params.put("verify_code", smsCode);
        params.put("password", passwordEdit.getText().toString());
        HttpClient.post("common/user/register", params, new ApiCallback<ApiResult>() {
            @Override
            public void onFailure(String errorMessage) {
                showToast(errorMessage);
            }

            @Override
            public void onSuccess(Response<ApiResult> response) {
                // The password is read from the field again at callback time, so it matches what
                // was registered unless the user edited it while the request was in flight.
                AccountManager.login(phone, passwordEdit.getText().toString(), new AccountManager.LoginCallback() {
                    @Override
                    public void onSuccess() {
                        //跳转到门锁列表页，finish
                        ActivityUtils.startActivity(RegisterPwdActivity.this, LockerListActivity.class);
                        // RegisterPhoneActivity is still on the back stack below this screen, so
                        // it is finished explicitly along with this one. The user then lands on
                        // the locker list rather than back in the registration flow.
                        ActivityUtils.finishActivity(RegisterPhoneActivity.class);
                        finish();
                        showToast(R.string.register_success);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        // A login failure leaves the user on this screen even though the register
                        // call already succeeded.
                        showToast(errorMessage);
                    }
                });
            }
        });
    }
}
