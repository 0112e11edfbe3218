/*
 * Runs the second step of a password reset. It reads the phone and SMS code passed under "reset",
 * lets the user type a new password, and submits all three. When the submit succeeds, it logs in
 * with the new password. After login it opens MainActivity and closes both this screen and
 * ResetPwdPhoneActivity. The login button is enabled only while the password field is non-empty,
 * and the eye icon toggles whether the password is visible.
 */
package cn.lorbevio.locker.mvp.ui.activity;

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
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.net.api.UserRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

import com.blankj.utilcode.util.ActivityUtils;

/**
 * 描述：
 * 1、输入密码（包含登录接口）
 * 2、输入密码的视图下，长度大于0，登录按钮可以点击
 */

public class ResetPwdPwdActivity extends BaseActivity {
    /**
     * Filled by readArguments during initViews, and later sent by submitNewPassword.
     */
    private String phone;
    private String smsCode;

    @Override
    public void initParams(Bundle params) {
        setContentView(R.layout.activity_reset_pwd_pwd);
    }

    @BindView(R.id.et_pwd)
    EditText mPwdEdTv;

    @BindView(R.id.iv_eye)
    ImageView mEyeIv;

    @BindView(R.id.btn_login)
    Button mLoginBtn;

    @BindView(R.id.v_pwd_line)
    View mPwdLine;

    @Override
    public void initViews() {
        // Must run before any submit, because submitNewPassword reads phone and smsCode.
        readArguments();
        EditTextUtils.setMaxLengthNoSpace(mPwdEdTv, 16);
        mPwdEdTv.addTextChangedListener(pwdWatcher);
        mLoginBtn.setEnabled(false);
        mLoginBtn.setBackgroundResource(R.drawable.btn_gray_bg);
    }

    @Override
    public String getTitleText() {
        return null;
    }

    private void readArguments() {
        // Assumes the intent carries the "reset" bundle; without it, bundle is null and the next
        // line throws.
        Bundle bundle = getIntent().getBundleExtra("reset");
        phone = bundle.getString("phone");
        smsCode = bundle.getString("smsCode");
    }

    /**
     * 提交新密码并登录
     */
    private void submitNewPassword() {
        // The password is sent exactly as typed, with no trimming.
        final String forgetPwd = mPwdEdTv.getText().toString();
        UserRequest.forgetPassword(phone, smsCode, forgetPwd, new DefaultHttpRequest(null, this) {
            @Override
            public void onSuccess(Object result) {
                // The login runs only inside the reset's success callback, so it always uses the
                // password just set.
                UserRequest.loginWithImage(phone, forgetPwd, "", "", new DefaultHttpRequest<LoginResult>(LoginResult.class, ResetPwdPwdActivity.this) {
                    @Override
                    public void onSuccess(LoginResult result) {
                        //用户登录成功

                        // 直接转向主页
                        ActivityUtils.startActivity(ResetPwdPwdActivity.this, MainActivity.class);
                        //关闭当前页面
                        finish();
                        // Also finishes the first reset step, so back navigation from MainActivity
                        // cannot return to either reset screen.
                        ActivityUtils.finishActivity(ResetPwdPhoneActivity.class);
                        ToastUtils2.showShortResId(R.string.password_setting_success);
                    }
                });
            }
        });
    }

    @OnClick(R.id.iv_eye)
    void turnPwdMode() {
        // Detects the current mode by comparing the shown drawable's constant state with
        // icon_old_eye's. A match means the password is visible, so it is masked again.
        Drawable drawable = mEyeIv.getDrawable().getCurrent();
        Drawable.ConstantState currentState = drawable.getConstantState();
        Drawable showDrawable = ContextCompat.getDrawable(this, R.drawable.icon_old_eye);
        Drawable.ConstantState showState = showDrawable != null ? showDrawable.getConstantState() : null;
        boolean show = currentState != null && currentState.equals(showState);
        if (show) {
            mPwdEdTv.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mEyeIv.setImageResource(R.drawable.icon_hide_eye);
        } else {
            mPwdEdTv.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mEyeIv.setImageResource(R.drawable.icon_old_eye);
        }
        // Moves the caret to the end of the text after the transformation changes.
        mPwdEdTv.setSelection(mPwdEdTv.getText().toString().length());
    }

    @OnClick(R.id.btn_login)
    void login() {
        submitNewPassword();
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
            // For example, deleting the last character leaves length 0, which grays out and
            // disables the login button.
            if (s.length() > 0) {
                mLoginBtn.setEnabled(true);
                mLoginBtn.setBackgroundResource(R.drawable.btn_green_bg);
            } else {
                mLoginBtn.setEnabled(false);
                mLoginBtn.setBackgroundResource(R.drawable.btn_gray_bg);
            }
        }
    };
}
