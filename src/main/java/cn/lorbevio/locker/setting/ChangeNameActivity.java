/*
 * Changes the account nickname. The submit button sends the typed text to AccountManager, and the
 * shared callback closes the progress dialog, then finishes on result 0 or shows a failure toast.
 */
package cn.lorbevio.locker.setting;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ResponseCallback;

public class ChangeNameActivity extends BaseActivity
{
    EditText nameEdit;
    private Button submitButton;
    private OnClickListener submitListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The text is not checked, so an empty name is sent as it is.
            showProgressDialogIntederminate(false);
            String nameString = nameEdit.getText().toString();
            AccountManager.getInstance().setUserName(nameString, callback);
        }
    };

    ResponseCallback callback = new ResponseCallback()
    {

        @Override
        public void onCallback(int what, int result, Object ret)
        {
            // The dialog is closed before the result is checked, so it closes on both success and
            // failure.
            dismissProgressDialog();
            if(result==0)
            {
                showToast(R.string.personal_user_name_sucess);
                finish();
            }
            else
            {
                showToast(R.string.personal_user_name_fail);
            }
        }

    };

    public void initViews()
    {
        nameEdit = (EditText) findViewById(R.id.changename);
        submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(submitListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);
        setTitle(R.string.personal_center_activity_user_nickname_title);
        initViews();
    }
}
