/*
 * Replaces the account's phone number with a new one, as the second screen after
 * ChangeUserPhoneActivity. On creation it fetches a sign, then the image captcha for that sign,
 * and shows the decoded picture. The user then types the new number, the captcha text and an SMS
 * code. requestSmsCode sends the number, sign and captcha text to get an SMS code, and the submit
 * listener posts the old and new numbers with both codes. The sign is shared state: each tap on
 * the picture fetches a new sign and picture, and the SMS request sends whichever sign was stored
 * last.
 */
package cn.lorbevio.locker.first.setting;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

//换新手机号界面
public class ChangeNewPhoneActivity extends BaseActivity {
    TextView phoneView;
    EditText imageCodeInput;
    EditText smsCodeInput;
    private View submitButton;
    ImageView imageCodeView;
    Button fetchSmsButton = null;

    /**
     * Set by loadSign from the sign response. It is sent both with the image captcha request and
     * with the SMS code request.
     */
    String sign;
    Bitmap imageCodeBitmap;
    /**
     * SMS code for the old number, passed in the OLD_CODE extra by ChangeUserPhoneActivity; null
     * if the extra is missing.
     */
    String oldCode;

    private View.OnClickListener fetchSmsListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Passes true so the number in phoneView must pass StringUtils before any request
            // is sent.
            requestSmsCode(true);
        }
    };

  private View.OnClickListener imageCodeListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        // Fetches a fresh sign and then a new picture, replacing the captcha the user sees.
        loadSign();
    }
  };

    private View.OnClickListener submitListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Checks the stored number and the SMS code length; on failure a toast is shown and
            // nothing is sent.
            if (isValidInput(true)) {
                // Clickable doubles as an in-flight flag. It is turned off here and turned back on
                // by requestCallback only on a failure or a nonzero resCode.
                if (submitButton.isClickable()) {
                    submitButton.setClickable(false);
                    showProgressDialogIntederminate(false);
                    //请求更换手机号
                    String url = ApiUrls.CHANGE_MOBILE;
                    RequestParams params = new RequestParams();
                    // The old number comes from the stored account, the new one from phoneView;
                    // old_code is the code confirmed on the previous screen, new_code the one
                    // typed here.
                    params.addBodyParameter("old_mobile", AccountManager.getPhone());
                    params.addBodyParameter("old_code", oldCode);
                    params.addBodyParameter("new_mobile", phoneView.getText().toString());
                    params.addBodyParameter("new_code", smsCodeInput.getText().toString());
                    ApiClient.request(url, params, requestCallback);
                }
            }
        }
    };

    /**
     * Handles the change request; a resCode of 0 means the number was changed.
     */
    ResponseCallback requestCallback = new ResponseCallback() {
        @Override
        public void onFailure(ApiException apiException) {
            dismissProgressDialog();
            submitButton.setClickable(true);
            showDialog(apiException.getMessage());
        }

        @Override
        public void onJsonSuccess(JSONObject body) {
            dismissProgressDialog();
            try {
                int success = body.getInt("resCode");
                String msg = body.getString("resMsg");
                if (success == 0) {
                    Toast.makeText(ChangeNewPhoneActivity.this, getResources().getString(R.string.change_phone_success), Toast.LENGTH_SHORT).show();
                    // A successful change clears the stored account, and the screen then closes.
                    AccountManager.clearAccount();
                    finish();
                } else {
                    Toast.makeText(ChangeNewPhoneActivity.this, msg, Toast.LENGTH_SHORT).show();
                    // Re-enables submit so the user can correct the code and retry.
                    submitButton.setClickable(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    Handler timerHandler = new Handler();

    /**
     * Counts down once per second by re-posting itself with delayTime minus one. For
     * startCountdown(60) the button shows 60 after one second, then 59 and on down to 1. It is
     * enabled again with the fetch text about 61 seconds after the call.
     */
    private void startCountdown(final long delayTime) {
        // The button stays disabled for the whole countdown, so taps do nothing even though the
        // request path leaves it clickable.
        fetchSmsButton.setEnabled(false);
        postDelayed(new Runnable() {

            @Override
            public void run() {
                if (delayTime > 0) {
                    fetchSmsButton.setText(ChangeNewPhoneActivity.this.getResources().getString(R.string.sms_code_resend, delayTime));
                    startCountdown(delayTime - 1);
                } else {
                    fetchSmsButton.setEnabled(true);
                    fetchSmsButton.setClickable(true);
                    fetchSmsButton.setText(ChangeNewPhoneActivity.this.getResources().getString(R.string.fetch_sms_code));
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
        // Blocks repeat taps until a response arrives, or for two seconds after an invalid number.
        fetchSmsButton.setClickable(false);
        // With isCountDown false the number check is skipped and the request is sent regardless.
        if (!isCountDown || StringUtils.isMobileNumber(phoneView.getText().toString())) {
            showProgressDialogIntederminate(false);
            String url = ApiUrls.NEW_MOBILE_SMS_CODE;
            RequestParams params = new RequestParams();
            params.addBodyParameter("mobile", phoneView.getText().toString());
            // Sends the sign stored by the latest loadSign, together with the captcha text typed
            // for its picture.
            params.addBodyParameter("sign", sign);
            params.addBodyParameter("image_code", imageCodeInput.getText().toString());
            ApiClient.request(url, params, new ResponseCallback() {
                @Override
                public void onFailure(ApiException apiException) {
                    ChangeNewPhoneActivity.this.dismissProgressDialog();
                    fetchSmsButton.setClickable(true);
                    showDialog(apiException.getMessage());
                }

                @Override
                public void onJsonSuccess(JSONObject body) {
                    ChangeNewPhoneActivity.this.dismissProgressDialog();
                    try {
                        int success = body.getInt("resCode");
                        LogUtils.debug("reqJsonRes:" + success);

                        String msg = body.getString("resMsg");
                        // A resCode of 0 means the code was sent. The server's message is shown
                        // and the 60-second countdown starts, which keeps the button disabled.
                        if (success == 0) {
                            Toast.makeText(ChangeNewPhoneActivity.this, msg, Toast.LENGTH_SHORT).show();
                            startCountdown(60);
                            LogUtils.debug("getVerifyCode:" + System.currentTimeMillis());
                        } else {
                            showToast(R.string.toast_send_sms_code_fail);
                            fetchSmsButton.setClickable(true);
                        }
                    } catch (Exception e) {
                        // A body without an integer resCode or without a resMsg lands here and is
                        // treated as a send failure.
                        fetchSmsButton.setClickable(true);
                        e.printStackTrace();
                        showToast(R.string.toast_send_sms_code_fail);
                    }
                }
            });
        } else {
            showToast(R.string.username_invalidation_hint);
            // After an invalid number the button stays blocked for two seconds, which throttles
            // repeated taps.
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    fetchSmsButton.setClickable(true);
                }
            }, 2000L);
        }
    }

    /**
     * Returns true only when the stored account number passes StringUtils.isMobileNumber and the
     * typed SMS code has at least six characters: "12345" fails and "123456" passes. The number
     * typed in phoneView is not checked here. With checkInput false it reports the result without
     * a toast.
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
        setContentView(R.layout.activity_change_new_phone);
        setTitle(R.string.personal_center_activity_user_phone_title);
        initViews();
        // Read after initViews; the submit listener that uses it can only fire after onCreate
        // returns.
        oldCode = getIntent().getStringExtra("OLD_CODE");
    }

    public void initViews() {
        imageCodeInput = (EditText)findViewById(R.id.input_image_code);
        imageCodeView = (ImageView)findViewById(R.id.get_image_code);
        phoneView = (TextView) findViewById(R.id.phone);
        fetchSmsButton = (Button) findViewById(R.id.fetch_sms_code);
        smsCodeInput = (EditText) findViewById(R.id.sms_code);
        submitButton = findViewById(R.id.submit);
        //绑定监听器
        imageCodeView.setOnClickListener(imageCodeListener);
        submitButton.setOnClickListener(submitListener);
        fetchSmsButton.setOnClickListener(fetchSmsListener);

        // The dialog opened here is closed by handleSign, or by loadSign when it fails.
        showProgressDialogIntederminate(false);
        loadSign();
    }

//    获得图形验证码
    public void handleSign(final String responseString) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    byte[] imageData = Base64.decode(responseString, Base64.DEFAULT);
                    imageCodeBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageCodeView.setImageBitmap(imageCodeBitmap);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
        // Runs right after the thread starts, so the progress dialog closes before decoding
        // finishes.
        dismissProgressDialog();
    }

    /**
     * First step of the captcha chain: it requests a sign, stores it and then calls loadImageCode.
     * A body without a data object ends the chain, closes the dialog and shows resMsg. A request
     * failure does the same with the error message.
     */
    public void loadSign() {
        ApiClient.request(ApiUrls.IMAGE_CODE_SIGN, new RequestParams(), new ResponseCallback() {
            @Override
            public void onJsonSuccess(JSONObject body) {
                JSONObject data = body.optJSONObject("data");
                if (data == null) {
                    dismissProgressDialog();
                    showDialog(body.optString("resMsg"));
                    return;
                }
                sign = data.optString("sign");
                loadImageCode();
            }

            @Override
            public void onFailure(ApiException apiException) {
                dismissProgressDialog();
                showDialog(apiException.getMessage());
            }
        });
    }

    /**
     * Requests the captcha picture for the stored sign. The body arrives as raw text in the
     * two-argument onSuccess and goes to handleSign; the JSON callback and the one-argument text
     * callback do nothing.
     */
    final void loadImageCode() {
        String url = ApiUrls.IMAGE_CODE;
        RequestParams params = new RequestParams();
        params.addBodyParameter("sign", sign);
        ApiClient.request(url, params, new ResponseCallback() {
            @Override
            public void onStart() {
                // Reopens the progress dialog for this request; handleSign or onFailure closes it.
                showProgressDialogIntederminate(false);
            }

            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onSuccess(String response, String header) {
                handleSign(response);
            }

            @Override
            public void onJsonSuccess(JSONObject body) {

            }

            @Override
            public void onFailure(ApiException apiException) {
                dismissProgressDialog();
                showDialog(apiException.getMessage());
            }
        });
    }
}
