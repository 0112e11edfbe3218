/*
 * Confirms ownership of the current phone before it is changed. An SMS code is sent to the number
 * held by AccountManager, and the typed code is forwarded as OLD_CODE to NewPhoneActivity. A
 * receiver for ACTION_NAME broadcasts lives from onCreate to onDestroy; it fills the code field
 * from a non-empty CODE extra and focuses next. The fetch button's clickable and enabled flags
 * guard against repeat requests. They are cleared while a request runs and set again after a
 * failure, two seconds after an invalid number, or at the end of the 60 second countdown.
 */
package cn.lorbevio.locker.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;

import com.lidroid.xutils.http.RequestParams;

/**
 * 修改用户手机
 * 
 */
public class UserPhoneActivity extends BaseActivity
{

    /**
     * Uses smsCodeEdit and nextButton, which initViews sets before onCreate registers this
     * receiver.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String code = intent.getStringExtra("CODE");
            if(!TextUtils.isEmpty(code))
            {
                smsCodeEdit.setText(code);
                nextButton.requestFocus();
            }
        }

    };

    private TextView userPhoneView;
    EditText smsCodeEdit;
    Button fetchSmsButton = null;
    Button nextButton;

    private OnClickListener nextListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(validateInput(true))
            {
                // Reuses the incoming extras so their values travel on; a fresh bundle is made
                // only when there are none.
                Bundle args = getExtra();
                if(args == null)
                {
                    args = new Bundle();
                }
                // Here OLD_CODE holds the typed SMS code. NewPhoneActivity passes it on, and
                // NewUserPhoneActivity hands it to unBindMobile.
                args.putString("OLD_CODE", smsCodeEdit.getText().toString());
                showActivityForResult(NewPhoneActivity.class, args);
            }
        }
    };
    private OnClickListener fetchSmsListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            requestSmsCode(true);
        }
    };
    /**
     * The runnable counts down in one-second steps and reposts itself. With 3000 it would show
     * "2s", then "1s", and restore the button on its third tick.
     */
    private void startCountdown(final long countdown)
    {
        // Disabled for the whole countdown, in addition to the clickable flag already cleared in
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
        // The stored phone is read once for the format check and again below as the mobile
        // parameter.
        if(!isCheckPhone ||  StringUtils.isPhoneNumber(AccountManager.getUserPhone()))
        {
            showProgressDialogIntederminate(false);
            String url = ApiUrls.SEND_SMS_CODE;
            RequestParams params = new RequestParams();
            String phone = AccountManager.getUserPhone();
            params.addBodyParameter("mobile", phone);
            ApiClient.request(url, params, new ResponseCallback()
            {

                @Override
                public void onRequestSuccess(String response)
                {
                    // Closed before parsing, so the dialog goes away whatever the reply holds.
                    dismissProgressDialog();
                    JSONObject result;
                    try
                    {
                        result = new JSONObject(response);
                        // An errno of 0 starts the 60 second countdown; any other value shows the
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
                        // without a toast.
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
     * Checks the stored phone first; only when it is valid must the typed code have at least six
     * characters. For example, "12345" fails.
     */
    final boolean validateInput(boolean isShowHint)
    {
        boolean ret = true;
        String userphone = AccountManager.getUserPhone();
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
        nextButton = (Button) findViewById(R.id.next);
        fetchSmsButton.setOnClickListener(fetchSmsListener);
        nextButton.setOnClickListener(nextListener);
        String phone = AccountManager.getUserPhone();
        // The title shows the phone held by AccountManager at the time the views are built.
        userPhoneView.setText(getString(R.string.personal_center_activity_user_phone_code_title, phone));
    }
    /**
     * 注册广播接收器
     */
    public void registerActionReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_NAME");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_phone);
        setTitle(R.string.personal_center_activity_user_phone_title);
        initViews();
        // Registered after initViews so the views the receiver uses already exist.
        registerActionReceiver();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Matches the single registration in onCreate.
        unregisterReceiver(receiver);
    }

}
