/*
 * Final registration step: takes the phone and SMS code passed in by RegisterPhoneActivity and
 * lets the user type a password with a show/hide toggle. On submit it registers the account and
 * then logs in with the same phone and password. The submit button stays disabled while the
 * password field is empty. A successful login opens MainActivity and closes both this screen and
 * RegisterPhoneActivity.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.result.LoginResult;
import cn.lorbevio.locker.net.api.UserRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

import com.blankj.utilcode.util.ActivityUtils;

public class RegisterPwdActivity extends BaseActivity {
    @BindView(R.id.pwd_ed_tv)
    EditText mPwdEdTv;
    @BindView(R.id.eye_iv)
    ImageView mEyeIv;
    @BindView(R.id.login_btn)
    Button mLoginBtn;
    @BindView(R.id.pwd_line)
    View mPwdLine;
    /**
     * Both come from the "register" bundle read in initViews and are sent unchanged to register.
     */
    private String phone;
    private String smsCode;

    @Override
    public void initParams(Bundle bundle) {
        setContentView(R.layout.activity_mvp_register_pwd);
    }

    @Override
    public void initViews() {
        // Reads the arguments before any request can be made; the intent must carry the "register"
        // bundle, or the getString calls run on null.
        readRegisterArgs();
        EditTextUtils.setMaxLengthNoSpace(mPwdEdTv, 16);
        mPwdEdTv.addTextChangedListener(pwdWatcher);
        mLoginBtn.setEnabled(false);
        mLoginBtn.setBackgroundResource(R.drawable.button_no_click_circle_shape);
    }

    private void readRegisterArgs() {
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("register");
        phone = bundle.getString("phone");
        smsCode = bundle.getString("smsCode");
    }

    private TextWatcher pwdWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditTextUtils.updateBackgroundByText(mPwdEdTv, mPwdLine);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any non-empty text enables the button; length limits are left to
            // setMaxLengthNoSpace.
            if (s.length() > 0) {
                mLoginBtn.setEnabled(true);
                mLoginBtn.setBackgroundResource(R.drawable.button_bg_circle_shape);
            } else {
                mLoginBtn.setEnabled(false);
                mLoginBtn.setBackgroundResource(R.drawable.button_no_click_circle_shape);
            }
        }
    };


    @OnClick(R.id.eye_iv)
    void turnPwdMode() {
        // Decides the current mode by comparing the shown drawable's constant state with
        // login_uneye's. A match means the password is visible, so it is masked and the icon
        // becomes login_eye; otherwise the text is revealed and the icon becomes login_uneye.
        Drawable.ConstantState visibleConstantState = mEyeIv.getDrawable().getCurrent().getConstantState();
        Drawable defaultDrawable = ContextCompat.getDrawable(this, R.drawable.login_uneye);
        Drawable.ConstantState defaultConstantState = defaultDrawable != null ? defaultDrawable.getConstantState() : null;
        if (visibleConstantState != null && visibleConstantState.equals(defaultConstantState)) {
            mPwdEdTv.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mEyeIv.setImageResource(R.drawable.login_eye);
        } else {
            mPwdEdTv.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mEyeIv.setImageResource(R.drawable.login_uneye);
        }
        // Puts the cursor back at the end of the text after the mode change.
        mPwdEdTv.setSelection(mPwdEdTv.getText().toString().length());
    }

    @OnClick(R.id.login_btn)
    void completeAndLogin() {
        registerAndLogin();
    }

    private void registerAndLogin() {
        final String pwd = mPwdEdTv.getText().toString();
        // Login runs only after register succeeds, reusing the same phone and password; the two
        // remaining loginWithImage arguments are passed as empty strings.
        UserRequest.register(phone, smsCode, pwd, new DefaultHttpRequest(null, this) {
            @Override
            public void onSuccess(Object data) {
                UserRequest.loginWithImage(phone, pwd, "", "", new DefaultHttpRequest<LoginResult>(LoginResult.class, RegisterPwdActivity.this) {
                    @Override
                    public void onSuccess(LoginResult result) {
                        // Opens the main screen, then closes this screen and the earlier phone
                        // screen so back navigation does not return to registration.
                        ActivityUtils.startActivity(RegisterPwdActivity.this, MainActivity.class);
                        RegisterPwdActivity.this.finish();
                        ActivityUtils.finishActivity(RegisterPhoneActivity.class);
                        ToastUtils2.showShortResId(R.string.toast_register_success);
                    }
                });
            }
        });
    }

    @Override
    public String getTitleText() {
        return "";
    }
}
