/*
 * Collects a permanent password and a name for the current lock, and sends them to the lock
 * through PasswordSetter after the user passes a gesture check. Two TextWatchers keep the clear
 * icons and the confirm button in step with the fields. The button is enabled only while both
 * trimmed fields are non-empty, and the name watcher also warns when the name has characters
 * outside the allowed set. On confirm, validateInput checks the length and the name format,
 * GestureManager verifies the gesture, and only then does addPwd run with the pwd, name and
 * authUserId fields. The lock is read once in initViews, and its Bluetooth connection is released
 * in onDestroy.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.addlock.PasswordSetter;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.interfaces.GestureVerifyCallback;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.old.gesture.GestureManager;
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.locker.utils.RegexUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

/**
 * 添加永久密码
 */

public class PwdAddCommonActivity extends BaseActivity {
    @BindView(R.id.common_pwd_ed_tv)
    EditText mCommonPwdEdTv;
    @BindView(R.id.clear_pwd_iv)
    ImageView mClearPwdIv;
    @BindView(R.id.see_pwd_iv)
    ImageView mSeePwdIv;
    @BindView(R.id.common_name_ed_tv)
    EditText mCommonNameEdTv;
    @BindView(R.id.clear_name_iv)
    ImageView mClearNameIv;
    @BindView(R.id.confirm_tv)
    TextView mConfirmTv;
    /**
     * Current lock, taken from LockManager in initViews; addPwd sends the password to it and
     * onDestroy releases its connection by MAC.
     */
    private Lock lock;

    /**
     * pwd and name are overwritten by isInputValid on every edit and by validateInput on confirm,
     * so addPwd sends the trimmed text as it stood at the last check.
     */
    private String pwd;
    private String name;
    /**
     * Read from the "pwdData" bundle; it stays null when the activity is started without that
     * bundle, and is then passed to PasswordSetter as null.
     */
    private String authUserId;

    /**
     * 监听密码的textChange事件
     */

    private TextWatcher pwdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear icon is shown only while the password field has text.
            if (TextUtils.isEmpty(s)) {
                mClearPwdIv.setVisibility(View.GONE);
            } else {
                mClearPwdIv.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Re-evaluated after each edit; isInputValid also refreshes pwd and name as a side
            // effect.
            mConfirmTv.setEnabled(isInputValid());
        }
    };

    /**
     * 监听名字的textChange事件
     */

    //检查格式 输入的名字必须满足开发规范
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s)) {
                mClearNameIv.setVisibility(View.GONE);
            } else {
                mClearNameIv.setVisibility(View.VISIBLE);
            }
            // The warning fires on each keystroke while the name is invalid but does not block
            // input; the check that stops submission is in validateInput.
            if (!TextUtils.isEmpty(s) && !RegexUtils.isPrintableOrChinese(s)) {
                ToastUtils2.showShortToast(getString(R.string.notice_name));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            mConfirmTv.setEnabled(isInputValid());
        }
    };

    private void addPwd() {
        // Every one of the three callbacks calls hideLoading, so the dialog closes on success,
        // failure and permission denial alike.
        showLoading(false, "");
        // On success the screen closes; on failure the message from PasswordSetter is shown; a
        // permission denial only hides the loading dialog.
        new PasswordSetter(lock, "2", pwd, name, authUserId, new PasswordSetter.PasswordCallback() {
            @Override
            public void onSuccess() {
                hideLoading();
                finish();
            }

            @Override
            public void onFailure(String message) {
                hideLoading();
                ToastUtils2.showShortToast(message);
            }

            @Override
            public void onPermissionDenied() {
                hideLoading();
            }
        }).requestSetPassword();
    }

    //输入不可为空
    private boolean isInputValid() {
        // Both values are trimmed, so text made only of spaces counts as empty; for example "  "
        // becomes "" and the button stays disabled.
        pwd = mCommonPwdEdTv.getText().toString().trim();
        name = mCommonNameEdTv.getText().toString().trim();
        return !TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(name);
    }

    //输入检查，在下一步中需要提示错误信息
    private boolean validateInput() {
        pwd = mCommonPwdEdTv.getText().toString().trim();
        name = mCommonNameEdTv.getText().toString().trim();
        // The 6-character minimum is enforced only here, not by the button state, so a 3-character
        // password enables the button but is rejected with notice_pwd on tap; together with the
        // limit of 16 set in initViews, the accepted length is 6 to 16.
        if (TextUtils.isEmpty(pwd) || pwd.length() < 6) {
            ToastUtils2.showShortResId(R.string.notice_pwd);
            return false;
        }
        // Name emptiness is not checked here; isInputValid disables confirm after any edit that
        // leaves the name empty.
        if (!RegexUtils.isPrintableOrChinese(name)) {
            ToastUtils2.showShortToast(getString(R.string.pwd_set_pwd_name_error));
            return false;
        }
        return true;
    }

    @OnClick(R.id.clear_name_iv)
    void clearNameText() {
        mCommonNameEdTv.setText("");
    }

    @OnClick(R.id.clear_pwd_iv)
    void clearPwdText() {
        mCommonPwdEdTv.setText("");
    }

    //点击确定按钮  手势验证成功后添加密码
    @OnClick(R.id.confirm_tv)
    void confirm() {
        // addPwd runs only from onVerified, so nothing is sent to the lock until the gesture check
        // reports success.
        if (validateInput()) {
            //手势验证通过后在onSuccess()回调中添加密码
            GestureManager.getInstance().verifyGesture(PwdAddCommonActivity.this, "GestureActivity.MODE_VERIFY", new GestureVerifyCallback() {
                @Override
                public void onVerified() {
                    addPwd();
                }
            });

        }
    }

    @Override
    public void initViews() {

        // The bundle may be absent, in which case authUserId keeps its null value.
        Bundle bundle = getIntent().getBundleExtra("pwdData");
        if (bundle != null) {
            authUserId = (String) bundle.getSerializable("auth_user_id");
        }
        lock = LockManager.getCurrentLock();
        EditTextUtils.setMaxLengthNoSpace(mCommonPwdEdTv, 16);
        EditTextUtils.setMaxLengthNoSpace(mCommonNameEdTv, 20);
        mCommonPwdEdTv.addTextChangedListener(pwdWatcher);
        mCommonNameEdTv.addTextChangedListener(nameWatcher);
        // The password starts masked; turnPwdMode switches between this and plain text.
        mCommonPwdEdTv.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // On focus the clear icon follows the current text; on blur it is hidden whatever the
        // content, so only the focused field shows its icon.
        mCommonNameEdTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mCommonNameEdTv.setCursorVisible(true);
                    mClearNameIv.setVisibility(TextUtils.isEmpty(mCommonNameEdTv.getText().toString()) ? View.GONE : View.VISIBLE);
                } else {
                    mCommonNameEdTv.setCursorVisible(false);
                    mClearNameIv.setVisibility(View.GONE);
                }
            }
        });

        mCommonPwdEdTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mCommonPwdEdTv.setCursorVisible(true);
                    mClearPwdIv.setVisibility(TextUtils.isEmpty(mCommonPwdEdTv.getText().toString()) ? View.GONE : View.VISIBLE);
                } else {
                    mCommonPwdEdTv.setCursorVisible(false);
                    mClearPwdIv.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void initParams(Bundle parms) {
        setContentView(R.layout.activity_pwd_add_common);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.add_pwd);
    }

    @Override
    protected void onDestroy() {
        // Releases the Bluetooth connection for this lock's MAC before the base teardown.
        BleManager.release(lock.getMac());
        super.onDestroy();
    }

    //是否显示输入的密码
    @OnClick(R.id.see_pwd_iv)
    void turnPwdMode() {
        // The current mode is read from the icon: if the shown drawable's ConstantState equals
        // that of hide_pwd, the password is currently visible, so it is masked again and see_pwd
        // is shown; otherwise it is revealed and hide_pwd is shown.
        Drawable.ConstantState settingConstantState = mSeePwdIv.getDrawable().getCurrent().getConstantState();
        Drawable hideDrawable = ContextCompat.getDrawable(PwdAddCommonActivity.this, R.drawable.hide_pwd);
        Drawable.ConstantState hideConstantState = hideDrawable != null ? hideDrawable.getConstantState() : null;

        if (settingConstantState != null && settingConstantState.equals(hideConstantState)) {
            mCommonPwdEdTv.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mSeePwdIv.setImageResource(R.drawable.see_pwd);
        } else {
            mCommonPwdEdTv.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mSeePwdIv.setImageResource(R.drawable.hide_pwd);
        }
        // Puts the cursor back at the end of the text after the transformation switch.
        mCommonPwdEdTv.setSelection(mCommonPwdEdTv.getText().toString().length());
    }
}
