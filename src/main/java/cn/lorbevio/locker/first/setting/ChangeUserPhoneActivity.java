/*
 * First step of a phone number change: it proves ownership of the stored number before
 * ChangeNewPhoneActivity takes the new one. requestSmsCode asks the server to text a code to the
 * stored number, and a broadcast receiver can fill the code field from an incoming SMS. Submit
 * passes the typed code on as the OLD_CODE extra. The receiver is registered in onCreate and
 * unregistered in onDestroy, so its registration spans the activity's life.
 */
package cn.lorbevio.locker.first.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiException;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;

import com.lidroid.xutils.http.RequestParams;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//换旧手机号界面
public class ChangeUserPhoneActivity extends BaseActivity {
    Button submitButton;
    EditText smsCodeInput;
    private TextView phoneView;
    Button fetchSmsButton = null;

    /**
     * 短信发送与接收功能 注册短信接收广播
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            Object[] objs = (Object[]) b.get("pdus");
            for (Object obj : objs) {
                byte[] buffer = (byte[]) obj;
                String content = SmsMessage.createFromPdu(buffer).getMessageBody();
                String regEx = "[0-9]{6}";
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(content);
                if (m.find()) {
                    String temp = m.group();
                    String identify = smsCodeInput.getText().toString();
                    if (temp.equals(identify)) {
                        return;
                    }
                    smsCodeInput.setText(temp);
                }

            }
        }
    };

    private View.OnClickListener submitListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (isValidInput(true)) {
                if (submitButton.isClickable()) {
                    // Turned off before launching the next screen, so a double tap starts it once;
                    // onResume turns it back on when the user returns.
                    submitButton.setClickable(false);

                    Intent intent = new Intent(ChangeUserPhoneActivity.this, ChangeNewPhoneActivity.class);
                    // The typed code, checked here only for length; ChangeNewPhoneActivity sends
                    // it as old_code.
                    intent.putExtra("OLD_CODE", smsCodeInput.getText().toString());
                    startActivity(intent);
                }
            }
        }
    };

    private View.OnClickListener fetchSmsListener = new View.OnClickListener() {

        public void onClick(View v) {
            requestSmsCode(true);
        }
    };

    /**
     * Same one-second countdown as in ChangeNewPhoneActivity: for 60 the button counts from 60
     * down to 1 and is enabled again about 61 seconds after the call.
     */
    private void startCountdown(final long delayTime) {
        fetchSmsButton.setEnabled(false);
        postDelayed(new Runnable() {

            @Override
            public void run() {
                if (delayTime > 0) {
                    fetchSmsButton.setText(ChangeUserPhoneActivity.this.getResources().getString(R.string.sms_code_resend,
                            delayTime));
                    startCountdown(delayTime - 1);
                } else {
                    fetchSmsButton.setEnabled(true);
                    fetchSmsButton.setClickable(true);
                    fetchSmsButton.setText(ChangeUserPhoneActivity.this.getResources().getString(R.string.fetch_sms_code));
                }
            }
        }, 1000L);

    }

    /**
     * 获取验证码
     *
     * @param isCountDown 是否要等待倒计时
     */
    private void requestSmsCode(boolean isCountDown) {
        LogUtils.debug("doRequestSmsCod:" + System.currentTimeMillis());
        fetchSmsButton.setClickable(false);
        // phoneView holds the stored number set in initViews, so the check runs on the same value
        // that is sent below.
        if (!isCountDown || StringUtils.isMobileNumber(phoneView.getText().toString())) {
            showProgressDialogIntederminate(false);
            String url = ApiUrls.OLD_MOBILE_SMS_CODE;
            RequestParams params = new RequestParams();
            // Unlike the new-number request, no sign or image code is sent.
            params.addBodyParameter("mobile", AccountManager.getPhone());
            ApiClient.request(url, params, new ResponseCallback() {
                @Override
                public void onFailure(ApiException apiException) {
                    dismissProgressDialog();
                    fetchSmsButton.setClickable(true);
                    showDialog(apiException.getMessage());
                }

                @Override
                public void onJsonSuccess(JSONObject body) {
                    dismissProgressDialog();
                    try {
                        int success = body.getInt("resCode");
                        LogUtils.debug("reqJsonRes:" + success);

                        String msg = body.getString("resMsg");
                        if (success == 0) {
                            Toast.makeText(ChangeUserPhoneActivity.this, msg, Toast.LENGTH_SHORT).show();
                            // Success leaves the fetch button disabled for the countdown; the
                            // failure paths below make it clickable again at once.
                            startCountdown(60);
                            LogUtils.debug("getVerifyCode:" + System.currentTimeMillis());
                        } else {
                            showToast(R.string.toast_send_sms_code_fail);
                            fetchSmsButton.setClickable(true);
                        }
                    } catch (Exception e) {
                        fetchSmsButton.setClickable(true);
                        e.printStackTrace();
                        showToast(R.string.toast_send_sms_code_fail);
                    }
                }
            });
        } else {
            showToast(R.string.username_invalidation_hint);
            // Blocks a retry for two seconds after an invalid number.
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    fetchSmsButton.setClickable(true);
                }
            }, 2000L);
        }
    }

    /**
     * True only when the stored number passes StringUtils.isMobileNumber and the code has six or
     * more characters. Toasts explain a failure only when checkInput is true.
     */
    final boolean isValidInput(boolean checkInput) {
        if (!StringUtils.isMobileNumber(AccountManager.getPhone())) {
            if (checkInput)
                showToast(R.string.username_invalidation_hint);
        } else {
            String code = smsCodeInput.getText().toString();
            if (!TextUtils.isEmpty(code) && code.length() >= 6) {
                return true;
            } else {
                if (checkInput)
                    showToast(R.string.sms_code_is_empty);
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_phone);
        setTitle(R.string.personal_center_activity_user_phone_title);
        initViews();
        registerSmsReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores submit after returning from ChangeNewPhoneActivity, since the submit listener
        // disabled it.
        submitButton.setClickable(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(smsReceiver);
    }

    public void initViews() {
        phoneView = (TextView) findViewById(R.id.phone);
        phoneView.setText(AccountManager.getPhone());
        fetchSmsButton = (Button) findViewById(R.id.fetch_sms_code);
        smsCodeInput = (EditText) findViewById(R.id.sms_code);
        submitButton = (Button) findViewById(R.id.submit);
        fetchSmsButton.setOnClickListener(fetchSmsListener);
        submitButton.setOnClickListener(submitListener);
    }

    public void registerSmsReceiver() {
        IntentFilter it = new IntentFilter();
        // The receiver only hears broadcasts sent with this action string.
        it.addAction("ACTION_NAME");
        registerReceiver(smsReceiver, it);
    }
}
