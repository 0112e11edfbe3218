/*
 * Binds a new mobile number to the account in three server steps. On start, requestSign fetches a
 * sign, and loadImage downloads the matching image code on a background thread; the bitmap reaches
 * the main thread through handler. Fetching an SMS code needs the typed image code and sends
 * mobile, sign and image_code. A HH0000 reply starts a 120-second countdown, while any other
 * outcome fetches a fresh sign and image. Submitting sends the OLD_CODE extra with the new mobile
 * and SMS code to ApiUrls.CHANGE_MOBILE, and on HH0000 a broadcast goes out and the user is logged
 * out.
 */
package cn.lorbevio.locker.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xutils.http.RequestParams;

public class ChangeNewPhoneActivity extends BaseActivity {

    private Button fetchSmsButton = null;
    private View submitButton;
    private EditText smsCodeInput;
    private EditText imageCodeInput;
    private ImageView imageCodeView;
    private TextView phoneInput;
    /**
     * Read from the OLD_CODE extra and sent as old_verify_code; stays null if the extra is
     * missing.
     */
    private String oldVerifyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_new_phone);
        setTitle(R.string.personal_center_activity_user_phone_title);
        initViews();
        Bundle bundle = getExtra();
        if (bundle != null) {
            oldVerifyCode = bundle.getString("OLD_CODE");
        }
    }

    private View.OnClickListener fetchSmsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty image code never reaches the server; requestSmsCode then also checks the
            // phone format.
            if (!imageCodeInput.getText().toString().isEmpty()) {
                requestSmsCode(true);
            } else {
                showToast(getString(R.string.input_ok_code));
            }
        }
    };

    private View.OnClickListener imageCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the image asks for a new sign, which leads to a new image code being loaded.
            showProgressDialogIntederminate(false);
            requestSign();
        }
    };

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (checkInput(true)) {
                showProgressDialogIntederminate(false);
                String url = ApiUrls.CHANGE_MOBILE;
                RequestParams params = new RequestParams(url);
                params.addBodyParameter("old_verify_code", oldVerifyCode);
                params.addBodyParameter("mobile", phoneInput.getText().toString());
                params.addBodyParameter("verify_code", smsCodeInput.getText().toString());
                HttpClient.request(params, submitCallback);
            }
        }
    };

    private HttpCallback submitCallback = new HttpCallback() {
        @Override
        public void onFinished(String response) {
            // Shows the register_failed text on this path and leaves the inputs as entered.
            dismissProgressDialog();
            showDialog(getString(R.string.register_failed));
        }

        @Override
        public void onSuccess(String response) {
            dismissProgressDialog();
            ApiResponse apiResponse = new ApiResponse(response);
            // On this code, closing the dialog sends ACTION_NAME with delete set to 1, then logs
            // out after SettingConfig.DISMISS_DELAY.
            if ("HH0000".equalsIgnoreCase(apiResponse.getReturnCode())) {
                showDialog(getString(R.string.change_phone)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        final Intent intent = new Intent("ACTION_NAME");
                        intent.putExtra("delete", 1);
                        sendBroadcast(intent);
                        postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        AccountManager.logout();
                                    }
                                }, SettingConfig.DISMISS_DELAY
                        );
                    }
                });
            } else {
                dismissProgressDialog();
                showDialog(apiResponse.getErrorMsg());
            }
        }
    };

    /**
     * Checks that the current account user name is a phone number, not the phone field, and then
     * requires an SMS code of at least six characters. sayItOrNot decides whether a toast explains
     * the failure. For example, a five-character code returns false.
     */
    private boolean checkInput(boolean sayItOrNot) {
        if (!StringUtils.isPhoneNumber(AccountManager.getUserName())) {
            if (sayItOrNot) {
                showToast(R.string.username_invalidation_hint);
            }
            return false;
        }

        String code = smsCodeInput.getText().toString();
        if (TextUtils.isEmpty(code) || code.length() < 6) {
            if (sayItOrNot) {
                showToast(R.string.sms_code_is_empty);
            }
            return false;
        }
        return true;
    }

    /**
     * Ticks once per second and decrements before checking. Starting from 120, the button shows
     * 119 after one second. On the 120th run the count reaches 0, and the button gets its normal
     * text back and is re-enabled.
     */
    class CountDownTask implements Runnable {
        long remainingSeconds = 0;

        CountDownTask(long seconds) {
            remainingSeconds = seconds;
        }

        @Override
        public void run() {
            remainingSeconds--;
            if (remainingSeconds > 0) {
                fetchSmsButton.setText(getString(R.string.fetch_sms_count_down, remainingSeconds));
                postDelayed(this, 1000);
            } else {
                fetchSmsButton.setText(R.string.fetch_sms_code);
                fetchSmsButton.setEnabled(true);
            }
        }
    }

    private void startCountDown(long seconds) {
        // This setEnabled is separate from the setClickable guard in requestSmsCode; only the
        // countdown enables the button again.
        fetchSmsButton.setEnabled(false);
        postDelayed(new CountDownTask(seconds), 1000);
    }

    /**
     * 获取短信验证码
     *
     * @param isUser 是否判断用户输入的手机号是否合法
     */
    private void requestSmsCode(boolean isUser) {
        LogUtils.debug("doRequestSmsCod:" + System.currentTimeMillis());
        // Blocks repeat taps while a request is pending; each exit path makes the button clickable
        // again, after 2 s for an invalid number.
        fetchSmsButton.setClickable(false);
        if (isUser && !StringUtils.isPhoneNumber(phoneInput.getText().toString())) {
            showToast(R.string.username_invalidation_hint);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchSmsButton.setClickable(true);
                }
            }, 2000);
            return;
        }
        showProgressDialogIntederminate(false);
        String url = ApiUrls.FETCH_SMS_CODE;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("mobile", phoneInput.getText().toString());
        // Holds whatever the latest successful requestSign stored, and is null if none has
        // succeeded yet.
        params.addBodyParameter("sign", sign);
        params.addBodyParameter("image_code", imageCodeInput.getText().toString());
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onFinished(String response) {
                dismissProgressDialog();
                showDialog(getString(R.string.key_detail_name_error_network_exception));
                // Records the attempt as failed and fetches a new sign, so the image code is
                // refreshed before the next try.
                PreferenceUtils.put("LAST_REQUEST_SMS_TIMESTAMP", System.currentTimeMillis());
                PreferenceUtils.put("LAST_REQUEST_SMS_STATUS", false);
                requestSign();
                fetchSmsButton.setClickable(true);
            }

            @Override
            public void onSuccess(String response) {
                fetchSmsButton.setClickable(true);
                dismissProgressDialog();
                ApiResponse apiResponse = new ApiResponse(response);
                final String code = apiResponse.getReturnCode();
                PreferenceUtils.put("LAST_REQUEST_SMS_TIMESTAMP", System.currentTimeMillis());
                if ("HH0000".equalsIgnoreCase(code)) {
                    // The server accepted the request, so the countdown starts and the current
                    // sign is kept.
                    startCountDown(120);
                    showDialog(getString(R.string.fetch_sms_code_succ));
                    PreferenceUtils.put("LAST_REQUEST_SMS_STATUS", true);
                    return;
                } else if ("HH2012".equalsIgnoreCase(code)) {
                    dismissProgressDialog();
                } else {
                    dismissProgressDialog();
                    showDialog(apiResponse.getErrorMsg());
                }
                // Any code other than HH0000 marks the attempt failed and requests a new sign and
                // image.
                PreferenceUtils.put("LAST_REQUEST_SMS_STATUS", false);
                requestSign();
            }
        });
    }

    public void initViews() {
        imageCodeInput = (EditText) findViewById(R.id.input_image_code);
        imageCodeView = (ImageView) findViewById(R.id.get_image_code);
        phoneInput = (TextView) findViewById(R.id.phone);
        fetchSmsButton = (Button) findViewById(R.id.fetch_sms_code);
        smsCodeInput = (EditText) findViewById(R.id.sms_code);
        submitButton = findViewById(R.id.submit);

        imageCodeView.setOnClickListener(imageCodeClickListener);
        submitButton.setOnClickListener(submitClickListener);
        fetchSmsButton.setOnClickListener(fetchSmsClickListener);
        // The progress dialog stays open until requestSign fails or loadImage runs.
        showProgressDialogIntederminate(false);
        requestSign();
    }

    private String sign;
    /**
     * Written by the loader thread before it sends message 1, then read by the handler on the main
     * thread.
     */
    Bitmap bitmap;
    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * touch imageCodeView; only what equal to 1 has an effect.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                case 1:
                    imageCodeView.setImageBitmap(bitmap);
                    break;
                default:
                    break;
            }
        }
    };

    public void loadImage(final String url) {
        new Thread() {
            @Override
            public void run() {
                try {
                    URL imageUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    conn.setConnectTimeout(30000);
                    conn.setUseCaches(false);
                    // The image code is requested by POST with a 30-second connect timeout and
                    // caching off.
                    conn.setRequestMethod("POST");
                    InputStream inputStream = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    handler.sendEmptyMessage(1);
                    inputStream.close();
                } catch (Exception e) {

                    // Any failure only prints the stack trace, and the previous image stays shown.
                    e.printStackTrace();
                }
            }
        }.start();
        // Runs right after the thread starts, without waiting for the download.
        dismissProgressDialog();
    }

    public void requestSign() {
        String url = ApiUrls.IMAGE_CODE_SIGN;
        RequestParams params = new RequestParams(url);
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onFinished(String response) {
                // Shows the network-error dialog and closes progress; sign keeps its previous
                // value.
                showDialog(getString(R.string.key_detail_name_error_network_exception));
                dismissProgressDialog();
            }

            @Override
            public void onSuccess(String response) {
                ApiResponse apiResponse = new ApiResponse(response);
                if (("HH0000").equalsIgnoreCase(apiResponse.getReturnCode())) {
                    JSONObject extData = apiResponse.getJsonObject();
                    // The sign is read from the data object of the JSON body; the image URL is
                    // IMAGE_CODE with the sign as its query parameter.
                    JSONObject retCode = extData.getJSONObject("data");
                    sign = retCode.getString("sign");
                    if (sign != null) {
                        String url = ApiUrls.IMAGE_CODE + "?sign=" + sign;
                        loadImage(url);
                    }
                } else {
                    showDialog(apiResponse.getErrorMsg());
                    dismissProgressDialog();
                }
            }
        });
    }
}
