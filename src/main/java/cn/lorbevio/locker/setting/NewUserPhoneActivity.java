/*
 * Confirms a new phone number with an SMS code and then rebinds the account. NEW_PHONE and
 * OLD_CODE arrive as extras in onCreate. The fetch button is made unclickable while a code request
 * runs. It becomes clickable again on a server or parse failure, two seconds after an invalid
 * number, or when the 60 second countdown ends. On next, OLD_CODE goes to unBindMobile and the new
 * phone with the typed code goes to doBindMobile. Both calls report to one handler, which opens
 * PersonalSettingActivity with the new number on result 0.
 */
package cn.lorbevio.locker.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.base.utils.ResourceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;

import com.lidroid.xutils.http.RequestParams;

public class NewUserPhoneActivity extends BaseActivity
{
    String newPhone;
    String oldCode;
    private TextView userPhoneView;
    EditText smsCodeEdit;
    Button fetchSmsButton = null;
    private View nextView;
    private OnClickListener fetchSmsListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            requestSmsCode(true);
        }
    };

    /**
     * The runnable keeps its own remaining count and reposts itself every second. With 60000 the
     * first tick runs after one second and shows "59s". The text goes down to "1s", and the next
     * tick reaches 0 and restores the button.
     */
    private void startCountdown(final long countdown)
    {
        // Disabling blocks taps for the whole countdown, on top of the clickable flag cleared by
        // requestSmsCode.
        fetchSmsButton.setEnabled(false);
        postDelayed(new Runnable()
        {
            long remaining = countdown;
            public void run()
            {
                remaining -= 1000;
                if(remaining > 0)
                {
                    fetchSmsButton.setText(remaining / 1000 + "s");
                    fetchSmsButton.setTextColor(ResourceUtils.getColor(R.color.Fetching_Sms_Text));
                    postDelayed(this, 1000);
                }
                else
                {
                    fetchSmsButton.setText(R.string.fetch_sms_code);
                    fetchSmsButton.setTextColor(ResourceUtils.getColor(R.color.Fetch_Sms_Text));
                    fetchSmsButton.setEnabled(true);
                    fetchSmsButton.setClickable(true);
                }
            }
        }, 1000);
    }
    private void requestSmsCode(boolean isCheckPhone)
    {
        LogUtils.debug("doRequestSmsCod:" + System.currentTimeMillis());
        fetchSmsButton.setClickable(false);
        // With isCheckPhone false the format check is skipped; the only caller here passes true.
        if(!isCheckPhone ||  StringUtils.isPhoneNumber(newPhone))
        {
            showProgressDialogIntederminate(false);
            String url = ApiUrls.SEND_SMS_CODE;
            RequestParams params = new RequestParams();
            params.addBodyParameter("mobile", newPhone);
            ApiClient.request(url, params, new ResponseCallback()
            {

                @Override
                public void onRequestSuccess(String response)
                {
                    // The dialog closes before parsing, so it closes whatever the reply holds.
                    dismissProgressDialog();
                    JSONObject result;
                    try
                    {
                        result = new JSONObject(response);
                        // An errno of 0 means the code was sent; any other value shows the
                        // server's msg and lets the user tap again.
                        int errno = result.getInt("errno");
                        if (errno == 0)
                        {
                            startCountdown(60000);
                            showToast(R.string.send_sms_code_success);
                        }else {
                            fetchSmsButton.setClickable(true);
                            showToast(result.getString("msg"));
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        // A reply that cannot be parsed only makes the button clickable again,
                        // with no toast.
                        fetchSmsButton.setClickable(true);
                    }
                }

                @Override
                public void onStart()
                {
                }

            });
        }
        else
        {
            showToast(R.string.username_invalidation_hint);
            // Keeps the button unclickable for two seconds after the invalid-number toast.
            postDelayed(new Runnable(){

                @Override
                public void run()
                {
                    fetchSmsButton.setClickable(true);
                }
                
            }, 2000);
        }
    }

    /**
     * Shared by both account calls in nextListener, so each reply runs this code on its own.
     */
    ResponseCallback handler = new ResponseCallback()
    {

        @Override
        public void onCallback(int what, int result, Object ret)
        {
            dismissProgressDialog();
            if(result == 0)
            {
                Bundle bundle = new Bundle();
                // The literal key matches the one PersonalSettingActivity.initViews reads for the
                // account text.
                bundle.putString("PersonalSettingActivity.PARAM_ACCOUNT", newPhone);
                showActivity(PersonalSettingActivity.class, bundle);
                finish();
            }
            else 
            {
                showToast(R.string.change_user_phone_error);
            }
        }

    };


    private OnClickListener nextListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(validateInput(true))
            {
                showProgressDialogIntederminate(false);
                AccountManager accountManager = AccountManager.getInstance();
                // Both calls are issued one after the other, without waiting for the unbind reply.
                accountManager.unBindMobile(oldCode, handler);
                accountManager.doBindMobile(newPhone, smsCodeEdit.getText().toString(), handler);
            }
        }
    };
    
    final boolean validateInput(boolean isShowHint)
    {
        boolean ret = true;
        String userphone = newPhone;
        if (!StringUtils.isPhoneNumber(userphone))
        {
            if(isShowHint)
            {
                showToast(R.string.username_invalidation_hint);
            }
            ret = false;
        }
        else 
        {
            String code = smsCodeEdit.getText().toString();
            // The code must be at least six characters, so "12345" fails.
            if (TextUtils.isEmpty(code) || code.length() < 6)
            {
                if(isShowHint)
                {
                    showToast(R.string.sms_code_is_empty);
                }
                ret = false;
            }
        }
        return ret;
    }

    public void initViews()
    {
        userPhoneView = (TextView) findViewById(R.id.user_phone);
        fetchSmsButton = (Button) findViewById(R.id.fetch_sms_code);
        smsCodeEdit = (EditText) findViewById(R.id.sms_code);
        nextView = findViewById(R.id.next);
        nextView.setOnClickListener(nextListener);
        fetchSmsButton.setOnClickListener(fetchSmsListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user_phone);
        setTitle(R.string.personal_center_activity_user_phone_title);
        initViews();
        Bundle bundle = getExtra();
        if(bundle != null)
        {
            newPhone = bundle.getString("NEW_PHONE");
            oldCode = bundle.getString("OLD_CODE");
            // Without extras, newPhone and oldCode stay null and the title text is not filled.
            userPhoneView.setText(getString(R.string.personal_center_activity_user_phone_code_title, newPhone));
        }
    }

}
