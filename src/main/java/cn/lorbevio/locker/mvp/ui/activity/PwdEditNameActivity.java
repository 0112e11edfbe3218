/*
 * Renames one password of the current lock. readIntentData takes the password, its number and
 * name, an authorised-user ID and a caller tag from the "pwdData" bundle. initViews fills the text
 * box and raises the keyboard. Save validates the trimmed text and sends one of two rename
 * requests, chosen by the caller tag; on success it closes itself and the details screen it came
 * from. A text watcher and a focus listener share the focused flag to decide when the clear icon
 * shows.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.PwdResult;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.api.PwdRequest;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.locker.utils.RegexUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

public class PwdEditNameActivity extends BaseActivity {

    @BindView(R.id.et_pwd_title)
    EditText mPwdNameEdTv;
    @BindView(R.id.iv_clear_text)
    ImageView mClearTextIv;
    @BindView(R.id.tv_save)
    TextView mSaveTv;
    private PwdResult.Pwd pwd;
    private Lock lock;
    private String pwdNo;
    private String pwdName;
    private String authUserId;
    private String opSource;

    /**
     * Only the focus listener sets this flag, and it starts false, so the clear icon stays hidden
     * until the field first gains focus.
     */
    private boolean focused;

    /**
     * beforeTextChanged can only reveal the icon; onTextChanged decides both ways and hides the
     * icon when the text becomes empty or the field is unfocused.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if(!TextUtils.isEmpty(s) && focused) {
                mClearTextIv.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(!TextUtils.isEmpty(s) && focused) {
                mClearTextIv.setVisibility(View.VISIBLE);
            } else {
                mClearTextIv.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    @OnClick(R.id.iv_clear_text)
    void cleatText() {
        // Emptying the field fires onTextChanged, which hides the clear icon.
        mPwdNameEdTv.setText("");
    }

    private boolean validateInput() {
        // As a side effect, this stores the trimmed text in pwdName; both update methods send that
        // value, so validation must run before either one.
        pwdName = mPwdNameEdTv.getText().toString().trim();

        if(TextUtils.isEmpty(pwdName)) {
            ToastUtils2.showShortResId(R.string.please_input_pwd_title);
            return false;
        }

        // Text that is non-empty but fails the RegexUtils check shows a toast, and no request is
        // sent.
        if(!RegexUtils.isPrintableOrChinese(pwdName)) {
            ToastUtils2.showShortToast(getString(R.string.validate_pwd_name));
            return false;
        }

        return true;
    }

    @OnClick(R.id.tv_save)
    void saveName() {
        if(validateInput()) {
            // When the caller tag names the validity details screen, renamePwd runs with the whole
            // lock; any other tag, or no tag, runs editPwdOwner, which also sends authUserId.
            if("PwdDetailsValidityActivity".equals(opSource)) {
                updateValidityPwdName();
            } else {
                updateCommonPwdName();
            }
        }
    }

    private void updateCommonPwdName() {
        PwdRequest.editPwdOwner(lock.getLockId(), pwdName, authUserId, pwdNo, new DefaultHttpRequest(null, this) {
            @Override
            public void onSuccess(Object data) {
                // Closes this editor and also the common details screen, so the details view with
                // the old name is not left on the stack.
                PwdEditNameActivity.this.finish();
               com.blankj.utilcode.util.ActivityUtils.finishActivity(PwdDetailsCommonActivity.class);
            }
        });
    }

    private void updateValidityPwdName() {
        PwdRequest.renamePwd(lock, pwdName, pwdNo, new DefaultHttpRequest(null, this) {
            @Override
            public void onSuccess(Object data) {
                PwdEditNameActivity.this.finish();
              com.blankj.utilcode.util.ActivityUtils.finishActivity(PwdDetailsValidityActivity.class);
            }
        });
    }

    private void readIntentData() {
        Bundle bundle = getIntent().getBundleExtra("pwdData");
        if (bundle != null) {
            pwd = (PwdResult.Pwd) bundle.getSerializable("pwd");
            // A serialized Pwd wins; the separate "pwd_name" and "pwd_no" extras are read only
            // when it is absent. The number is made a String by concatenation, so 7 becomes "7".
            pwdName = pwd == null ? bundle.getString("pwd_name") : pwd.getName();
            authUserId = bundle.getString("auth_user_id");
            pwdNo = pwd == null? bundle.getString("pwd_no") : (pwd.getPwd_no() + "");
            opSource = bundle.getString("op_source");
        }
        // The lock is read even without a bundle, in which case the other fields stay null.
        lock = LockManager.getCurrentLock();
    }

    @Override
    public void initViews() {
        EditTextUtils.setMaxLengthNoSpace(mPwdNameEdTv, 20);
        mPwdNameEdTv.addTextChangedListener(textWatcher);
        mPwdNameEdTv.setText(pwdName);
        // Places the cursor after the text; a null name, as when no bundle arrived, puts it at 0.
        mPwdNameEdTv.setSelection(pwdName != null ? pwdName.length() : 0);
        // The no-argument Handler posts to the current thread's looper, so the keyboard request
        // runs once, 100 ms after initViews.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) mPwdNameEdTv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mPwdNameEdTv, 0);
            }
        }, 100);
        mPwdNameEdTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focused = hasFocus;
                if(!TextUtils.isEmpty(mPwdNameEdTv.getText().toString()) && focused) {
                    mClearTextIv.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void initParams(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pwd_edit_name);
        // Intent data is read right after the layout is set; initViews relies on the pwdName
        // loaded here.
        readIntentData();
    }

    @Override
    public String getTitleText() {
        return getString(R.string.edit_pwd_title);
    }
}
