/*
 * Lets a signed-in user change their password. The new password is checked as it is typed, and the
 * submit button runs a chain of local checks before sending the old and new passwords to the
 * server. When a check fails, checkInput shows a non-cancelable error dialog naming the first
 * failed check and returns false, so submit stops there. When the server accepts the change, a
 * cancelable dialog is shown, and dismissing it by any means logs the account out and closes this
 * screen.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.net.api.ApiClient;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.AccountUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePasswordActivity extends BaseActivity {

    @BindView(R.id.imageview_input_pw_checked)
    View mInputPwChecked;
    @BindView(R.id.et_change_passwd)
    EditText mPasswd;
    @BindView(R.id.et_change_new_passwd)
    EditText mNewPasswd;
    @BindView(R.id.et_change_new_confirm_passwd)
    EditText mNewConfirmPasswd;


    public static boolean containsChinese(String name) {
        // The possessive `*+` group can match zero characters, so find() also returns empty
        // matches at positions with no CJK ideograph. Only a non-empty group means a character in
        // U+4E00 to U+9FA5 was found. For "ab中" the loop sees "" at 0, "" at 1 and "中" at 2,
        // giving true.
        Pattern badchar = Pattern.compile("([\\u4E00-\\u9FA5]*+)"); //匹配汉字
        Matcher m = badchar.matcher(name);
        boolean isMatch = false;
        while (m.find()) {
            if (!"".equals(m.group(1))) {
                isMatch = true;
            }
        }
        return isMatch;
    }

    public static boolean isValidPassword(String password) {
        if (containsChinese(password)) {
            return false;
        }
        // matches() must cover the whole string, so only 6 to 16 ASCII letters or digits pass.
        // "abc123" passes, while "abc12" (5 chars), any 17-char string, and anything with a space
        // or symbol fail.
        String passwordPattern = "^[A-Za-z0-9]{6,16}+";
        if (password.matches(passwordPattern)) {
            return true;
        }
        return false;
    }

    public TextWatcher newPasswordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Reads the new-password field directly rather than the Editable argument, and shows
            // the check mark only while that value passes isValidPassword.
            boolean signal = isValidPassword(mNewPasswd.getText().toString());
            mInputPwChecked.setVisibility(signal ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    public void initViews() {
        String passwd = mNewPasswd.getText().toString();
        // The check mark reacts only to edits made after this call; any text present before it is
        // not evaluated.
        mNewPasswd.addTextChangedListener(newPasswordWatcher);
    }

    @Override
    public void initParams(Bundle bundle) {
        setContentView(R.layout.activity_change_passwd);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.title_change_passwd);
    }

    @OnClick(R.id.next_step)
    public void submit() {
        // A failed check has already shown its own dialog, so nothing is sent.
        if (!checkInput()) {
            return;
        }
        // Sends the old password from the first field and the new password. Only onSuccess is
        // overridden, so every other outcome falls to DefaultHttpRequest's own handling.
        ApiClient.changePassword(mPasswd.getText().toString(), mNewPasswd.getText().toString(), new DefaultHttpRequest(null, this) {
            @Override
            public void onSuccess(Object object) {
                DialogPlusBuilder builder = DialogPlus.newDialog(ChangePasswordActivity.this);
                builder.setContentHolder(new ViewHolder(R.layout.error_dialogview));
                builder.setGravity(Gravity.CENTER);
                // Cancelable, so the dialog can also close without its buttons, and that still
                // triggers the logout below.
                builder.setCancelable(true);
                builder.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final DialogPlus dialog, View view) {
                        switch (view.getId()) {
                            case R.id.update_know:
                            case R.id.close_btn:
                                dialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
                builder.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialog) {
                        // The session is ended and this activity finished however the success
                        // dialog was closed.
                        AccountUtils.logout("0", "");
                        ChangePasswordActivity.this.finish();
                    }
                });
                final DialogPlus mDialog = builder.create();
                View myView = mDialog.getHolderView();
                TextView sure = (TextView) myView.findViewById(R.id.sure_btn);
                TextView text = (TextView) myView.findViewById(R.id.error_text);
                // Reuses the error_dialogview layout as a message box with its confirm button
                // hidden, leaving views with the update_know or close_btn ids to dismiss it
                // through the listener above.
                sure.setVisibility(View.GONE);
                text.setText(R.string.change_passwd_success);
                mDialog.show();
            }
        });
    }

    private boolean checkInput() {
        String oldPasswd = mPasswd.getText().toString();
        String newPasswd = mNewPasswd.getText().toString();
        String newConfirmPasswd = mNewConfirmPasswd.getText().toString();

        // Checks run in this order and only the first failure sets resId: empty old password,
        // empty new password, mismatch with the confirmation, then isValidPassword's format rule.
        // For "abc12" typed twice, the first three pass and the format check selects
        // setting_passwd_confirm_hint.
        int resId = 0;
        boolean result = false;
        if (TextUtils.isEmpty(oldPasswd)) {
            resId = R.string.change_passwd_old_error;
        } else if (TextUtils.isEmpty(newPasswd)) {
            resId = R.string.change_passwd_new_null;
        } else if (!newPasswd.equals(newConfirmPasswd)) {
            resId = R.string.setting_passwd_confirm_not_same;
        } else if (!isValidPassword(newPasswd)) {
            resId = R.string.setting_passwd_confirm_hint;
        } else if (newPasswd.equals(newConfirmPasswd)) {
            if (newPasswd.length() < 6) {
                resId = R.string.change_passwd_hint;
            } else {
                result = true;
            }
        } else {
            resId = R.string.change_passwd_30sec;
        }
        if (!result) {
            DialogPlusBuilder builder = DialogPlus.newDialog(this);
            builder.setContentHolder(new ViewHolder(R.layout.error_dialogview));
            builder.setGravity(Gravity.CENTER);
            // Not cancelable, so the dialog closes only through the click handler below.
            builder.setCancelable(false);
            builder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final DialogPlus dialog, View view) {
                    switch (view.getId()) {
                        case R.id.update_know:
                        case R.id.close_btn:
                            dialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            });
            final DialogPlus mDialog = builder.create();
            View myView = mDialog.getHolderView();
            TextView sure = (TextView) myView.findViewById(R.id.sure_btn);
            TextView text = (TextView) myView.findViewById(R.id.error_text);
            sure.setVisibility(View.GONE);
            text.setText(resId);
            mDialog.show();
        }

        return result;
    }

}
