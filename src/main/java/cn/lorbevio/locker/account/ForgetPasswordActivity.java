/*
 * Screen that resets a forgotten password through a phone number. On start it loads an image
 * captcha in two steps: first it fetches a sign, then it downloads the image on a worker thread
 * and hands the bitmap to the UI through uiHandler. The user types the phone and the image code to
 * ask for an SMS code; that request sends the current sign, and on success the button stays locked
 * for a 120-second countdown. The SMS code and a new password entered twice are then checked by
 * validateInput and posted to the reset endpoint. When the success dialog is dismissed, the screen
 * opens login.
 */
package cn.lorbevio.locker.account;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.xutils.http.RequestParams;

/**
 * 忘记密码
 */
public class ForgetPasswordActivity extends BaseActivity {
    private EditText usernameInput;
    private EditText smsCodeInput;
    private EditText imageCodeInput;
    private ImageView imageCodeView;
    private Button fetchSmsButton;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private View confirmButton;
    private View rowItem;
    /**
     * Set by each successful fetchImageCode and null until the first one. It builds the captcha
     * URL and is sent with the SMS request, so the typed image code must match the latest image.
     */
    private String sign;
    /**
     * Written on the loader thread and read on the main thread by uiHandler once message 1
     * arrives. If decodeStream returns null, the ImageView is cleared.
     */
    Bitmap captchaBitmap;

    /**
     * Tapping the captcha image loads a fresh one behind a progress dialog.
     */
    private View.OnClickListener imageCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showProgressDialogIntederminate(false);
            fetchImageCode();
        }
    };
    /**
     * Shared by the SMS code, password and confirm fields. Any edit only re-enables confirm; the
     * real checks run in validateInput at submit time.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            confirmButton.setEnabled(true);
        }
    };
    /**
     * Handles the reset result. "HH0000" in any case counts as success; any other code shows the
     * server message.
     */
    private HttpCallback requestCallback = new HttpCallback() {
        @Override
        public void onSuccess(String response) {
            dismissProgressDialog();
            ApiResponse apiResponse = new ApiResponse(response);
            String code = apiResponse.getCode();
            if ("HH0000".equalsIgnoreCase(code)) {
                showDialog(getString(R.string.reset_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                        ActivityUtils.startActivity(ForgetPasswordActivity.this, LoginActivity.class);
                    }
                });
            } else {
                dismissProgressDialog();
                showDialog(apiResponse.getMessage());
            }
        }

        @Override
        public void onFinished(String response) {
            dismissProgressDialog();
        }
    };

    /**
     * The first tick comes one second after the call. With 120, the label shows 119 down to 1, and
     * the button is restored at the 120th second.
     */
    private void scheduleCountdown(long countdownSecond) {
        postDelayed(new CountdownRunnable(countdownSecond), 1000);
    }

    /**
     * Sends only the mobile, the SMS code and the password. The confirm field and the image code
     * are checked or used earlier and are not posted.
     */
    private void submitReset(boolean includeCheck) {
        if (validateInput(includeCheck, true)) {
            showProgressDialogIntederminate(false);
            String url = ApiUrls.RESET_PASSWORD_URL;
            RequestParams params = new RequestParams(url);
            params.addBodyParameter("mobile", usernameInput.getText().toString());
            params.addBodyParameter("verify_code", smsCodeInput.getText().toString());
            params.addBodyParameter("password", passwordInput.getText().toString());
            HttpClient.request(params, requestCallback);
        }
    }

    /**
     * Checks run in a fixed order and the first failure sets message: username, SMS code of at
     * least 6 characters, password equal to confirm, then password of at least 6 characters. For
     * example, "abcdef" against "abcdeg" reports a mismatch, while "abc12" twice reports too
     * short. message stays 0 only when result is true, so getString is never called with 0.
     */
    private boolean validateInput(boolean formatCheck, boolean showDialog) {
        boolean result = false;
        int message = 0;
        final String username = usernameInput.getText().toString();
        // The username passes when it is non-empty and either formatCheck is false or it is a
        // valid mobile number.
        if (!(formatCheck && !StringUtils.isMobileNumber(username)) && !TextUtils.isEmpty(username)) {
            String smsCode = smsCodeInput.getText().toString();
            if (TextUtils.isEmpty(smsCode) || smsCode.length() < 6) {
                message = R.string.sms_code_is_empty;
            } else {
                String password = passwordInput.getText().toString();
                String confirmPassword = confirmPasswordInput.getText().toString();
                if (password == null || confirmPassword == null || !password.equals(confirmPassword)) {
                    message = R.string.password_confirm_not_same;
                } else if (password.length() < 6) {
                    message = R.string.password_is_too_short;
                } else {
                    result = true;
                }
            }
        } else {
            message = R.string.username_invalidation_hint;
        }
        if (showDialog && !result) {
            showDialog(getString(message));
        }
        return result;
    }

    /**
     * Must run after setContentView, because every lookup below needs the inflated layout.
     */
    private void initViews() {
        imageCodeInput = (EditText) findViewById(R.id.input_image_code);
        imageCodeView = (ImageView) findViewById(R.id.get_image_code);
        imageCodeView.setOnClickListener(imageCodeClickListener);
        usernameInput = (EditText) findViewById(R.id.username);
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                confirmButton.setEnabled(true);
                // The SMS button is enabled only while the text is a valid mobile number. This
                // uses enabled, while requestSmsCode and the countdown toggle clickable.
                fetchSmsButton.setEnabled(StringUtils.isMobileNumber(usernameInput.getText().toString()));
            }
        });
        smsCodeInput = (EditText) findViewById(R.id.sms_code);
        smsCodeInput.addTextChangedListener(passwordWatcher);

        fetchSmsButton = (Button) findViewById(R.id.fetch_sms_code);
        fetchSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A normal tap needs a non-empty image code and applies the mobile format check. A
                // long press skips both and rejects only an empty username.
                if(!imageCodeInput.getText().toString().isEmpty()) {
                    requestSmsCode(true);
                } else {
                    showToast(getString(R.string.input_ok_code));
                }
            }
        });
        fetchSmsButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                requestSmsCode(false);
                return true;
            }
        });
        passwordInput = (EditText) findViewById(R.id.login_password_setting);
        passwordInput.addTextChangedListener(passwordWatcher);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_password);
        confirmPasswordInput.addTextChangedListener(passwordWatcher);
        confirmButton = findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReset(true);
            }
        });

        rowItem = findViewById(R.id.row_item);
        ViewTreeObserver observer = rowItem.getViewTreeObserver();
        // Layout passes that report height 0 keep the listener. The first measured height is
        // copied onto the SMS row so both rows match, then the listener removes itself so this
        // runs once. The cast needs the SMS row's parent to be a LinearLayout.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int height = rowItem.getHeight();
                if (height > 0) {
                    View smsRow = findViewById(R.id.row_sms_code);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) smsRow.getLayoutParams();
                    layoutParams.height = height;
                    smsRow.setLayoutParams(layoutParams);
                    rowItem.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

            }

        });
        // The first captcha loads as soon as the views are wired.
        showProgressDialogIntederminate(false);
        fetchImageCode();
    }
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so handleMessage may touch views. Message 1 shows captchaBitmap; 0 does nothing.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                case 1:
                    // 更新界面
                    imageCodeView.setImageBitmap(captchaBitmap);
                    break;
            }
        }
    };

    /**
     * The button becomes unclickable at once to block repeat taps. It becomes clickable again on
     * every path: after 2 seconds on bad input, when a failed request ends, or when the countdown
     * after a successful request finishes.
     */
    private void requestSmsCode(boolean formatCheck) {

        //不允许点击获取短信验证码
        LogUtils.debug("doRequestSmsCod:" + System.currentTimeMillis());
        fetchSmsButton.setClickable(false);
        final String username = usernameInput.getText().toString();
        // && binds tighter than ||, so this reads (formatCheck && invalid) || empty. With
        // formatCheck false, "123" passes on to the request.
        if (formatCheck && !StringUtils.isMobileNumber(username) || TextUtils.isEmpty(username)) {
            showDialog(getString(R.string.username_invalidation_hint));
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    //再次允许用户点击发送短信验证码
                    fetchSmsButton.setClickable(true);
                }
            }, 2000);
        } else {
            showProgressDialogIntederminate(false);
            String url = ApiUrls.SMS_CODE_URL;
            RequestParams params = new RequestParams(url);
            params.addBodyParameter("mobile", username);
            params.addBodyParameter("sign", sign);
            params.addBodyParameter("image_code", imageCodeInput.getText().toString());

            HttpClient.request(params, new HttpCallback() {
                @Override
                public void onFinished(String response) {
                    dismissProgressDialog();
                    showDialog(getString(R.string.key_detail_name_error_network_exception));
                    PreferenceUtils.put("LAST_REQUEST_SMS_TIMESTAMP", System.currentTimeMillis());
                    PreferenceUtils.put("LAST_REQUEST_SMS_STATUS", false);
                    fetchImageCode();
                    //可以再次发送短信
                    fetchSmsButton.setClickable(true);
                }

                @Override
                public void onSuccess(String response) {
                    dismissProgressDialog();
                    //再次允许用户点击发送短信验证码
                    fetchSmsButton.setClickable(true);
                    ApiResponse apiResponse = new ApiResponse(response);
                    String responseCode = apiResponse.getCode();
                    boolean requestSuccess = false;
                    // The timestamp is stored for every parsed response, before its code is
                    // checked.
                    PreferenceUtils.put("LAST_REQUEST_SMS_TIMESTAMP", System.currentTimeMillis());
                    if ("HH0000".equalsIgnoreCase(responseCode)) {
                        // This overrides the unlock above, so the button stays unclickable until
                        // CountdownRunnable restores it.
                        fetchSmsButton.setClickable(false);
                        scheduleCountdown(120); // 120秒后再次发送
                        requestSuccess = true;
                        showDialog(getString(R.string.fetch_sms_code_succ));
                    } else if ("HH2012".equalsIgnoreCase(responseCode)) {
                        dismissProgressDialog();
                        // requestSuccess stays false, so false is stored below after a fresh
                        // captcha is requested.
                        showDialog(getString(R.string.fetch_sms_code_failed_phone));
                        fetchImageCode();
                    } else {
                        dismissProgressDialog();
                        showDialog(apiResponse.getMessage());
                        PreferenceUtils.put("LAST_REQUEST_SMS_STATUS", false);
                        fetchImageCode();
                        // Returns early because the false status was already written.
                        return;
                    }
                    PreferenceUtils.put("LAST_REQUEST_SMS_STATUS", requestSuccess);
                }
            });
        }
    }

    /**
     * 获取验证码图片
     */
    public void fetchImageCode() {
        // Step one of the captcha load. The sign from data is appended to CAPTCHA_URL as a query
        // parameter, and loadCaptchaImage does the download.
        String loginImageCodeUrl = ApiUrls.IMAGE_CODE_SIGN_URL;
        RequestParams params = new RequestParams(loginImageCodeUrl);
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                ApiResponse apiResponse = new ApiResponse(response);
                String responseCode = apiResponse.getCode();
                if ("HH0000".equalsIgnoreCase(responseCode)) {
                    JSONObject data = apiResponse.getJson().getJSONObject("data");
                    sign = data.getString("sign");
                    if(sign != null) {
                        String loginCaptchaUrl = ApiUrls.CAPTCHA_URL + "?sign=" + sign;
                        loadCaptchaImage(loginCaptchaUrl);
                    }
                } else {
                    showDialog(apiResponse.getMessage());
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFinished(String response) {
                showDialog(getString(R.string.key_detail_name_error_network_exception));
                dismissProgressDialog();
            }
        });
    }

    /**
     * 获取图片
     * @param loginCaptchaUrl 图片地址
     */
    public void loadCaptchaImage(final String loginCaptchaUrl) {
        // Android forbids network calls on the main thread, so the download runs here. The bitmap
        // reaches the view only through uiHandler. The stream and connection close in finally on
        // every path; on an exception the trace is printed and the old image stays.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream input = null;
                try {
                    conn = HttpClient.openConnection(loginCaptchaUrl);
                    input = conn.getInputStream();
                    captchaBitmap = BitmapFactory.decodeStream(input);
                    uiHandler.sendEmptyMessage(1);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
        // Runs right after the thread starts, not after the download, so the dialog closes before
        // the image shows.
        dismissProgressDialog();
    }

    /**
     * One instance reposts itself every second until the count runs out. It decrements before
     * checking, so starting from 3 the label shows 2, then 1, then the button resets.
     */
    class CountdownRunnable implements Runnable {

        long remainingSeconds = 0;

        CountdownRunnable(long countdownSecond) {
            remainingSeconds = countdownSecond;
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
                fetchSmsButton.setClickable(true);
            }
        }
    }

    @Override
    protected boolean notDisplayToolbar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before initViews so that findViewById can find the views; swipe-back
        // is turned off for this screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_forget_pwd);
        setToolbarBackgroundColor(0);
        setTitle(R.string.forget_password_title);
        initViews();
        setSwipeBackEnable(false);
    }
}
