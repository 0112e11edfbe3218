/*
 * Runs a password-reset screen: the user loads an image captcha, enters a phone number and the
 * captcha text to request an SMS code, then submits the phone, the SMS code and a new password
 * typed twice. All checks live in validateInput, which runs quietly as the SMS and password fields
 * change and shows an error dialog when confirm is pressed. Requests go through ApiClient, with
 * replies handled in separate callback classes. The handler draws captchaBitmap, and imageSign
 * travels with the SMS request. startCountdown keeps the SMS button locked for a number of
 * seconds, then unlocks it and clears the old code.
 */
package cn.lorbevio.locker.account;

import android.graphics.Bitmap;
import android.graphics.Color;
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
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;

public class ForgetPassword extends BaseActivity {

    EditText imageCodeInput;
    EditText usernameInput;
    Button fetchSmsButton;
    View rowItemView;
    View confirmButton;
    Bitmap captchaBitmap;
    ImageView imageCodeView;
    /**
     * Sent as the "sign" parameter with each SMS request, next to the typed image code.
     */
    String imageSign;
    private EditText smsCodeInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;

    private View.OnClickListener imageCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestImageCode();
        }
    };

    /**
     * Shared by the SMS code, password and confirm fields; it validates with the phone-format
     * check on and isSubmit false, so it never shows a dialog.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateInput(true, false);
        }
    };

    private ResponseCallback requestCallback = new ResetPasswordCallback(this);

    /**
     * Created while the activity is constructed, so it is tied to the UI thread's looper; any
     * message, whatever its content, redraws captchaBitmap if one is set.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (captchaBitmap != null) {
                imageCodeView.setImageBitmap(captchaBitmap);
            }
        }
    };

    /**
     * Each call schedules one tick a second later; the tick shows leftTime, locks the button, then
     * either schedules the next tick or ends. Example: startCountdown(60) shows 60 after 1 s and 2
     * after 59 s; the tick at 60 s writes 1, but nextTime is 0, so in that same tick the button
     * switches to the fetch-again text and unlocks.
     */
    private void startCountdown(final long leftTime) {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                fetchSmsButton.setText(String.format(getString(R.string.fetch_sms_code_countdown_format), leftTime));
                fetchSmsButton.setClickable(false);

                final long nextTime = leftTime - 1;
                if (nextTime < 1) {
                    fetchSmsButton.setText(getString(R.string.fetch_sms_code_again));
                    fetchSmsButton.setClickable(true);

                    fetchSmsButton.setBackgroundResource(R.drawable.select_rect_red);
                    // Clearing the code means a later submit fails the six-character SMS check
                    // until a new code is typed.
                    smsCodeInput.setText(null);

                    // Skips the phone-format check and shows no dialog.
                    validateInput(false, false);
                    return;
                }
                startCountdown(nextTime);

            }
        }, 1000);
    }

    private void submitResetPassword(boolean checkPhone) {
        // Nothing is sent unless validation passes; with isSubmit true, a failure shows the
        // matching message instead.
        if (validateInput(checkPhone, true)) {
            showProgressDialogIntederminate(false);

            String requestUrl = ApiUrls.RESET_PASSWORD;
            com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
            params.addBodyParameter("mobile", usernameInput.getText().toString());
            params.addBodyParameter("verify_code", smsCodeInput.getText().toString());
            params.addBodyParameter("password", passwordInput.getText().toString());
            ApiClient.request(requestUrl, params, requestCallback);
        }
    }

    /**
     * Checks stop at the first failure, in this order: phone, SMS code, password match, password
     * length, and that failure picks msgCode. With checkInputNumberNull false, the phone only has
     * to be non-empty. Example: a valid phone with SMS "12345" fails as sms_code_is_empty even
     * though the field isn't empty, because fewer than six characters count as missing.
     */
    private boolean validateInput(boolean checkInputNumberNull, boolean isSubmit) {
        boolean result = false;
        int msgCode = 0;

        String usernameString = usernameInput.getText().toString();
        if ((!checkInputNumberNull || StringUtils.isValidPhone(usernameString)) && !TextUtils.isEmpty(usernameString)) {
            String smsString = smsCodeInput.getText().toString();
            if (TextUtils.isEmpty(smsString) || smsString.length() < 6) {
                msgCode = R.string.sms_code_is_empty;
            } else {
                String passwordString = passwordInput.getText().toString();
                String passwordConfirmString = confirmPasswordInput.getText().toString();
                if (passwordString == null
                        || passwordConfirmString == null
                        || !passwordString.equals(passwordConfirmString)) {
                    // 两次密码输入不一致.
                    msgCode = R.string.password_confirm_not_same;
                } else {
                    // Length is checked only after the two entries match, so "abc" and "abd"
                    // report a mismatch rather than a short password.
                    if (passwordString.length() < 6) {
                        msgCode = R.string.password_is_too_short;
                    } else {
                        result = true;
                    }
                }
            }
        } else {
            msgCode = R.string.username_invalidation_hint;
        }

        // Every branch that leaves result false sets msgCode, so a submit never asks for string id
        // 0.
        if (isSubmit && !result) {
            showDialog(getString(msgCode));
        }

        return result;
    }

    private void initViews() {
        imageCodeInput = findViewById(R.id.input_image_code);
        imageCodeView = findViewById(R.id.get_image_code);
        imageCodeView.setOnClickListener(imageCodeClickListener);

        usernameInput = findViewById(R.id.username);
        usernameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        smsCodeInput = findViewById(R.id.sms_code);
        smsCodeInput.addTextChangedListener(textWatcher);

        fetchSmsButton = findViewById(R.id.fetch_sms_code);
        // A tap requires a valid phone format; the long press below skips that check and only
        // needs a non-empty number.
        fetchSmsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestSmsCode(true);
            }
        });
        fetchSmsButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                requestSmsCode(false);
                return true;
            }
        });

        passwordInput = findViewById(R.id.login_password_setting);
        passwordInput.addTextChangedListener(textWatcher);

        confirmPasswordInput = findViewById(R.id.confirm_password);
        confirmPasswordInput.addTextChangedListener(textWatcher);

        confirmButton = findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitResetPassword(true);
            }
        });

        rowItemView = findViewById(R.id.row_item);
        // After the first layout, the row's height is copied to the image-code input and the SMS
        // button so they line up with it, and the row gets 24 px side padding. The listener
        // removes itself at the end so this runs once; setLayoutParams requests another layout
        // that would otherwise call it again.
        rowItemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int rowHeight = rowItemView.getHeight();

                LinearLayout.LayoutParams viewlp = (LinearLayout.LayoutParams) imageCodeInput.getLayoutParams();
                viewlp.height = rowHeight;
                imageCodeInput.setLayoutParams(viewlp);

                viewlp = (LinearLayout.LayoutParams) fetchSmsButton.getLayoutParams();
                viewlp.height = rowHeight;
                fetchSmsButton.setLayoutParams(viewlp);

                rowItemView.setPadding(24, 0, 24, 0);
                rowItemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            }
        });

        // The progress dialog covers the first captcha load; handleRequestFailure dismisses it on
        // error.
        showProgressDialogIntederminate(false);

        requestImageCode();
    }

    final void requestSmsCode(boolean validate) {
        LogUtils.debug("doRequestSmsCod:" + System.currentTimeMillis());

        // Locked before the check so repeated taps can't queue several requests; if the check
        // fails it unlocks after 2000 ms.
        fetchSmsButton.setClickable(false);

        String mobileNumber = usernameInput.getText().toString();
        // True when the number is non-empty and either validate is false or the number passes
        // isValidPhone. Example: validate false with "123" sends the request, while validate true
        // with "123" shows the invalid-username hint.
        final boolean mobileValidate = !(validate && !StringUtils.isValidPhone(mobileNumber))
                && !TextUtils.isEmpty(mobileNumber);
        if (mobileValidate) {
            showProgressDialogIntederminate(false);

            String requestUrl = ApiUrls.SMS_CODE;
            com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
            params.addBodyParameter("mobile", mobileNumber);
            params.addBodyParameter("sign", imageSign);
            params.addBodyParameter("image_code", imageCodeInput.getText().toString());
            ApiClient.request(requestUrl, params, new SmsCodeCallback(this));
        } else {
            showDialog(getString(R.string.username_invalidation_hint));
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    fetchSmsButton.setClickable(true);
                }
            }, 2000);
        }
    }

    public void requestImageCode() {
        ApiClient.request(ApiUrls.IMAGE_CODE, new com.lidroid.xutils.http.RequestParams(), new ImageCodeCallback(this));
    }

    public void handleRequestFailure(String msg) {
        new ImageRefreshThread(this, msg).start();
        dismissProgressDialog();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, since every findViewById there reads from it.
        setContentView(R.layout.activity_forget_password);
        setToolbarBackgroundColor(Color.TRANSPARENT);
        setTitle(R.string.forget_password_title);

        initViews();
        setSwipeBackEnable(false);
    }
}
