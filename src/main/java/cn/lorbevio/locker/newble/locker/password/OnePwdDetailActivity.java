/*
 * Shows one one-time password: its mobile number, an editable remark, the time left, and the
 * password, which is masked until the server returns it. onCreate loads the key from KeyManager
 * and the password entry from the launch bundle, and fills the views only when both are found.
 * Saving the remark posts an edit; once the success dialog is dismissed, NewBlePwdFragment is
 * flagged to reload its one-time list on resume. The show button flips between a server request
 * that reveals the password and local re-masking.
 */
package cn.lorbevio.locker.newble.locker.password;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.CommonItemView;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

public class OnePwdDetailActivity extends BaseActivity implements View.OnClickListener
{
    private PwdBean mAuthMem;
    private Key mKey;
    private TextView mValidText;
    private TextView pwdText;
    private TextView mPhoneText;
    private EditText mRemarkEdit;
    private Button mShowPwdBtn;
    private View mAddButton;
    private boolean isShownPwd = false;
    private String mKeyId;
    private String mLockId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The caller's values come in a Bundle stored under the "extra" key of the intent.
        Bundle bundle = intent.getBundleExtra("extra");
        if (bundle != null)
        {
            mKeyId = bundle.getString("PARAM_KEY_ID");
            if (!TextUtils.isEmpty(mKeyId))
            {
                mKey = KeyManager.getInstance().getKeyById(mKeyId);
            }
            mAuthMem = (PwdBean) bundle.getSerializable("auth_member");
        }
        setContentView(R.layout.activity_pwd_one_detail);
        setTitle(getString(R.string.send_one_pwd_text));
        // If either the key or the entry is missing, the layout is shown but init never runs, so
        // the views stay unbound and have no click listeners.
        if (mKey != null && mAuthMem != null)
        {
            mLockId = mKey.getLockerId();
            init();
        }
    }

    /**
     * Rejects an empty remark before sending anything; otherwise it posts the lock id, pwd_type 1,
     * the new name and the password number.
     */
    private void editOnePwd()
    {
        if (mRemarkEdit.getText().toString().isEmpty())
        {
            showDialog(getString(R.string.name_isempty));
            return;
        }

        String url = ApiUrls.EDIT_PWD;
        showProgressDialogIntederminate(true);
        RequestParams editRequest = new RequestParams(url);
        editRequest.addBodyParameter("lock_id", mLockId);
        editRequest.addBodyParameter("pwd_type", "1");
        editRequest.addBodyParameter("pwd_user_name", mRemarkEdit.getText().toString());
        editRequest.addBodyParameter("pwd_no", mAuthMem.getPwd_no());
        HttpClient.request(editRequest, new HttpCallback()
        {

            @Override
            public void onSuccess(String result)
            {
                dismissProgressDialog();
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(response.getReturnCode()))
                {
                    showDialog("修改备注成功").setOnDismissListener(new DialogInterface.OnDismissListener()
                    {

                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            // The flag is set on dismissal, not on success, so the list reloads
                            // when the user comes back to NewBlePwdFragment, whose onResume reads
                            // it.
                            NewBlePwdFragment.isRefreshOneList = true;
                        }
                    });
                }
                else
                {
                    showDialog(response.getReturnMsg());
                }
            }

            @Override
            public void onFinished(String error)
            {
                // The progress dialog is dismissed in both callbacks, whichever one the client
                // calls.
                dismissProgressDialog();
            }
        });
    }

    /**
     * Asks the server for the plain text of this password; only an HH0000 reply replaces the mask
     * and sets isShownPwd.
     */
    private void getShowPwd()
    {
        String url = ApiUrls.SHOW_PWD;
        showProgressDialogIntederminate(true);
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", mLockId);
        params.addBodyParameter("pwd_no", mAuthMem.getPwd_no());

        HttpClient.request(params, new HttpCallback()
        {
            @Override
            public void onSuccess(String result)
            {
                dismissProgressDialog();
                try
                {
                    ApiResponse response = new ApiResponse(result);
                    if ("HH0000".equalsIgnoreCase(response.getReturnCode()))
                    {
                        JSONObject object = response.getJsonObject().getJSONObject("data");
                        pwdText.setText(object.getString("pwd_text"));
                        isShownPwd = true;
                        mShowPwdBtn.setText(R.string.hide_pwd);
                    }
                    else
                    {
                        showDialog(response.getReturnMsg());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinished(String error)
            {
                dismissProgressDialog();
            }
        });
    }

    private void init()
    {
        mPhoneText = ((CommonItemView) findViewById(R.id.nau_phone)).getmCenterTextView();
        mPhoneText.setText(mAuthMem.getPwd_user_mobile());

        mRemarkEdit = ((CommonItemView) findViewById(R.id.nau_remark)).getmCenterEdit();
        mRemarkEdit.setText(mAuthMem.getPwd_user_name());

        mValidText = ((CommonItemView) findViewById(R.id.nau_valid)).getmCenterTextView();

        // valid_time_end is taken as epoch milliseconds; for example, 5,400,000 ms left gives 1
        // hour and 90 % 60 = 30 minutes. If the time has passed, both parts come out negative.
        long left = mAuthMem.getValid_time_end() - System.currentTimeMillis();
        int hour = (int) (left / 3600000);
        int miniute = (int) (left / 60000 % 60);
        mValidText.setText(hour + "小时" + miniute + "分钟");

        pwdText = ((CommonItemView) findViewById(R.id.nau_pwd)).getmCenterTextView();
        pwdText.setText("********");

        mShowPwdBtn = (Button) findViewById(R.id.nau_show_pwd);
        mAddButton = (View) findViewById(R.id.nau_add_button);

        mShowPwdBtn.setOnClickListener(this);
        mAddButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.nau_show_pwd:
                // Hiding needs no request: the mask text is put back and the flag is reset, so the
                // next tap fetches the password again.
                if (!isShownPwd)
                {
                    getShowPwd();
                }
                else
                {
                    mShowPwdBtn.setText(R.string.show_pwd);
                    isShownPwd = false;
                    pwdText.setText("********");
                }
                break;
            case R.id.nau_add_button:
                editOnePwd();
                break;
        }
    }
}
