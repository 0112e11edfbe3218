/*
 * Changes the signed-in user's password. Tapping submit runs validateInput, which checks the three
 * fields in a fixed order and shows a dialog for the first problem it finds. Only when every check
 * passes is the request sent to AccountManager, with the stored phone number and the old and new
 * passwords. The callback closes the progress dialog and finishes when the result is 0.
 */
package cn.lorbevio.locker.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * 修改密码Activity
 * 
 */
public class ChangePassWordActivity extends BaseActivity {

	EditText oldPasswordEdit;
	EditText newPasswordEdit;
	EditText confirmPasswordEdit;
	Button submitButton;
    private OnClickListener submitListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(validateInput())
            {
                showProgressDialogIntederminate(false);
                AccountManager accountManager = AccountManager.getInstance();
                // The phone number comes from AccountManager, not from this form.
                accountManager.setPasswd(AccountManager.getUserPhone(), oldPasswordEdit.getText().toString(), newPasswordEdit.getText().toString(), callback);
            }
        }
    };

    ResponseCallback callback = new ResponseCallback()
    {

        @Override
        public void onCallback(int what, int result, Object ret)
        {
            dismissProgressDialog();
            if(result == 0)
            {
                showToast(R.string.change_pwd_succeed);
                finish();
            }
            else
            {
                showToast(R.string.change_pwd_failed);
            }
        }

    };
	/**
	 * 验证输入
	 */
	final boolean validateInput() {
        boolean ret = true;
        // Holds a string resource id; the -1 start value remains only when ret stays true, so
        // getString never receives it.
        int msgIndex = -1;
        String oldPassword = oldPasswordEdit.getText().toString();
        String newPassword = newPasswordEdit.getText().toString();
        String confirmPassword = confirmPasswordEdit.getText().toString();
        // Checks run in order and stop at the first failure. For example, old "abc" with new and
        // confirm both "12345" passes the emptiness and match checks and then fails the length
        // check because 5 is less than 6.
        if(TextUtils.isEmpty(oldPassword))
        {
            ret = false;
            msgIndex = R.string.change_password_activity_empty_old_password;
        }
        else if(TextUtils.isEmpty(newPassword))
        {
            ret = false;
            msgIndex = R.string.change_password_activity_empty_new_password;
        }
        else if(!newPassword.equals(confirmPassword))
        {
            ret = false;
            msgIndex = R.string.change_password_activity_wrong_new_password;
        }
        else if ((oldPassword == null || newPassword == null) || !newPassword.equals(confirmPassword)) {
            ret = false;
            msgIndex = R.string.password_confirm_not_same;
        } 
        else if (newPassword.length() <6) {
            ret = false;
            msgIndex = R.string.password_is_too_short;
        }
		if(!ret)
		{
            showDialog(getString(msgIndex));
		}
		return ret;
	}

    public void initViews()
    {
        oldPasswordEdit  = (EditText) findViewById(R.id.login_passwd);
        newPasswordEdit = (EditText) findViewById(R.id.login_new_passwd);
        confirmPasswordEdit  = (EditText) findViewById(R.id.login_ok_new_passwd);
        submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(submitListener);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		initViews();
		setTitle(R.string.change_password_activity_title);
	}
}
