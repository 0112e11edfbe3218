/*
 * Runs the first registration step: the user enters a phone number, a picture captcha and a
 * six-character SMS code, and the server verifies the code before the phone and code are handed to
 * RegisterPwdActivity. Three text watchers keep per-field filled flags that gate the next button.
 * Leaving the phone field asks the server whether the number is already registered. The SMS
 * button's countdown uses a one-shot Timer that posts each remaining second to a Handler, which
 * updates the button and re-arms the Timer until zero. When the screen is created, the countdown
 * resumes from a stored send time.
 */
package cn.lorbevio.locker.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.http.ApiCallback;
import cn.lorbevio.locker.api.http.ApiResult;
import cn.lorbevio.locker.api.http.HttpClient;
import cn.lorbevio.locker.bean.CheckMobileBean;
import cn.lorbevio.locker.inputs.AppConstants;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.inputs.JsonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Response;

/**
 * 注册第一步，输入手机信息
 *
 */
public class RegisterPhoneActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneEdit, pictureCodeEdit, smsCodeEdit;
    private ImageView pictureImage;
    private Button nextButton;
    private TextView smsButton;
    private View phoneLine, pictureLine, smsLine;
    /**
     * Set by the watchers' afterTextChanged and read only by updateNextButton; they track
     * non-empty text, not validity, which checkInput decides when the button is pressed.
     */
    private boolean phoneFilled = false, pictureFilled = false, smsFilled = false;
    private Timer countdownTimer;
    private TimerTask countdownTask;
    /**
     * Remaining seconds, written by startCountdown and decremented on the Timer thread; the
     * Handler reads it back to arm the next tick.
     */
    private int countdownSeconds;

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_phone);
        initViews();
        refreshPicture();
    }

    private void initViews() {
        phoneEdit = findViewById(R.id.et_new_register_phone);
        // The caps are 11 for phone, 4 for captcha and 6 for SMS code; checkInput requires the SMS
        // code to reach that full 6.
        EditTextUtil.setMaxLength(phoneEdit, 11);
        phoneEdit.addTextChangedListener(phoneWatcher);
        phoneLine = findViewById(R.id.line_new_register_phone);

        pictureCodeEdit = findViewById(R.id.et_new_register_picture);
        pictureCodeEdit.addTextChangedListener(pictureWatcher);
        EditTextUtil.setMaxLength(pictureCodeEdit, 4);
        pictureImage = findViewById(R.id.iv_new_register_picture);
        pictureImage.setOnClickListener(this);
        pictureLine = findViewById(R.id.line_new_register_picture);

        smsLine = findViewById(R.id.line_new_register_sms);
        smsCodeEdit = findViewById(R.id.et_new_register_sms);
        smsCodeEdit.addTextChangedListener(smsWatcher);
        EditTextUtil.setMaxLength(smsCodeEdit, 6);
        smsButton = findViewById(R.id.tv_new_register_sms);
        smsButton.setOnClickListener(this);

        nextButton = findViewById(R.id.btn_new_register_phone_next);
        nextButton.setOnClickListener(this);
        nextButton.setBackgroundResource(R.drawable.button_grey_bg);
        // Starts disabled because all three filled flags start false; only the watchers re-enable
        // it.
        nextButton.setEnabled(false);

        //如果倒计时未完成，继续倒计时，更新按钮
        restoreCountdown();

        // Checking on focus loss sends one lookup each time the user leaves the field rather than
        // one per keystroke; a registered number only shows a toast and does not block the rest of
        // the form.
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkPhoneRegistered();
                }
            }
        });
    }

    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditTextUtil.highlightLine(s, phoneLine);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Emptiness alone drives the flag, so clearing the field, as submit's success path
            // does, sets it back to false and disables the next button.
            phoneFilled = s.length() > 0;
            updateNextButton();
        }
    };

    private TextWatcher pictureWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditTextUtil.highlightLine(s, pictureLine);
        }

        @Override
        public void afterTextChanged(Editable s) {
            pictureFilled = s.length() > 0;
            updateNextButton();
        }
    };

    private TextWatcher smsWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditTextUtil.highlightLine(s, smsLine);
        }

        @Override
        public void afterTextChanged(Editable s) {
            smsFilled = s.length() > 0;
            updateNextButton();
        }
    };

    /**
     * Arms a single tick: any previous Timer is cancelled and a fresh one runs the task once after
     * 1000 ms. Repetition comes from the Handler calling back here, not from a fixed-rate
     * schedule.
     */
    private void startCountdown(int seconds) {
        countdownSeconds = seconds;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, so the new value travels in arg1 to
                // countdownHandler instead of touching smsButton here.
                countdownSeconds--;
                Message message = countdownHandler.obtainMessage();
                message.arg1 = countdownSeconds;
                countdownHandler.sendMessage(message);
            }
        };
        countdownTimer.schedule(countdownTask, 1000);
    }

    /**
     * Created during field initialisation on the main thread that builds the activity, so
     * handleMessage runs there and may update views. Example: starting from 3, ticks deliver 2 and
     * 1, each setting the text and re-arming; then 0 cancels the Timer, re-enables the button and
     * restores its label.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 > 0) {
                smsButton.setText(msg.arg1 + "s");
                // countdownSeconds equals msg.arg1 here, because only the tick that produced this
                // message has decremented it.
                startCountdown(countdownSeconds);
            } else {
                countdownTimer.cancel();
                smsButton.setEnabled(true);
                smsButton.setText(getString(R.string.obtain_captcha_again));
            }
        }
    };

    /**
     * Checks run in a fixed order, and the first failure picks the single toast shown. With
     * checkSms false the method succeeds once phone and captcha pass, which is all that sending an
     * SMS needs. The -1 default is never shown, since each failing branch assigns a resource id.
     */
    private boolean checkInput(boolean checkSms) {
        int errorMsgResId = -1;
        if (StringUtils.isEmpty(phoneEdit.getText().toString())) {
            errorMsgResId = R.string.phone_empty;
        } else if (!StringUtils.isPhoneNumber(phoneEdit.getText().toString())) {
            errorMsgResId = R.string.phone_error;
        } else if (StringUtils.isEmpty(pictureCodeEdit.getText().toString())) {
            errorMsgResId = R.string.sms_empty;
        } else if (!checkSms) {
            return true;
        } else {
            String smsCode = smsCodeEdit.getText().toString();
            // The field is capped at 6, so this accepts only a code of exactly six characters.
            if (StringUtils.isEmpty(smsCode) || smsCode.length() < 6) {
                errorMsgResId = R.string.sms_code_is_empty;
            } else {
                return true;
            }
        }
        showToast(errorMsgResId);
        return false;
    }

    private void refreshPicture() {
        AccountManager.loadCaptcha(this, pictureImage);
    }

    /**
     * The local format check runs first, so no request is sent for a malformed number.
     */
    private void checkPhoneRegistered() {
        if (!StringUtils.isPhoneNumber(phoneEdit.getText().toString())) {
            showToast(R.string.phone_error);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneEdit.getText().toString());
        HttpClient.post(ApiUrls.CHECK_MOBILE, params, new ApiCallback<ApiResult>() {
            @Override
            public void onFailure(String errorMessage) {
                showToast(errorMessage);
            }

            @Override
            public void onSuccess(Response<ApiResult> response) {
                // Re-serialises the response data to JSON and parses it into CheckMobileBean, so
                // its fields bind by name; only an exists value of Y produces the warning, and any
                // other value is silent.
                String result = JsonUtils.getGson().toJson(response.body().getData());
                CheckMobileBean checkMobileBean = JsonUtils.getGson().fromJson(result, CheckMobileBean.class);
                if ("Y".equals(checkMobileBean.getExists())) {
                    showToast(R.string.user_exist);
                }
            }
        });
    }

    /**
     * Needs the full check, including the SMS code. The progress dialog is dismissed in both
     * callbacks, so it cannot stay up after a failure.
     */
    private void submit() {
        if (!checkInput(true)) {
            return;
        }

        showProgressDialogIntederminate(true);
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneEdit.getText().toString());
        params.put("verify_code", smsCodeEdit.getText().toString());
        HttpClient.post(ApiUrls.VERIFY_SMS_CODE, params, new ApiCallback<ApiResult>() {
            @Override
            public void onFailure(String errorMessage) {
                dismissProgressDialog();
                showToast(errorMessage);
            }

            @Override
            public void onSuccess(Response<ApiResult> response) {
                dismissProgressDialog();
                // The bundle is filled before the inputs are cleared below; reversing that order
                // would pass empty strings to RegisterPwdActivity, which reads them under these
                // two keys.
                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_PHONE", phoneEdit.getText().toString());
                bundle.putString("BUNDLE_SMS_CODE", smsCodeEdit.getText().toString());
                ActivityUtils.startActivity(RegisterPhoneActivity.this, RegisterPwdActivity.class, bundle);

                //清空输入
                phoneEdit.setText("");
                pictureCodeEdit.setText("");
                smsCodeEdit.setText("");
            }
        });
    }

    /**
     * Enables the next button only when all three fields hold text; validity is left to
     * checkInput.
     */
    private void updateNextButton() {
        if (phoneFilled && pictureFilled && smsFilled) {
            nextButton.setEnabled(true);
            nextButton.setBackgroundResource(R.drawable.button_gradient_red_bg);
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackgroundResource(R.drawable.button_grey_bg);
        }
    }

    /**
     * Remaining time is the valid window minus the time elapsed since the send time stored under
     * REGISTER_SMS_SENT_TIME. Example: 25,400 ms left shows 25s and counts down from 25, because
     * the division truncates. With no stored time the default 0 makes the elapsed time the whole
     * epoch millisecond count, which takes the else branch for any window shorter than that.
     */
    private void restoreCountdown() {
        long currentTime = System.currentTimeMillis();
        long sentTime = PreferenceUtils.getLong(AppConstants.REGISTER_SMS_SENT_TIME, 0L);
        long restTime = AppConstants.SMS_VALID_DURATION - (currentTime - sentTime);
        if (restTime > 0) {
            showToast(R.string.sms_code_is_valid);
            smsButton.setText((restTime / 1000) + "s");
            smsButton.setEnabled(false);
            startCountdown((int) (restTime / 1000));
        } else {
            // With no active window the SMS button is usable, and a captcha is loaded afresh.
            refreshPicture();
            smsButton.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the next tick and drops any queued message, so the Handler does not update
        // smsButton or re-arm a Timer after the activity is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_new_register_picture:
                AccountManager.loadCaptcha(RegisterPhoneActivity.this, pictureImage);
                break;

            case R.id.tv_new_register_sms:
                // Sending needs only phone and captcha. The preference key passed is the same one
                // restoreCountdown reads, which links the restored countdown to sends made from
                // this screen.
                if (checkInput(false)) {
                    LogUtils.debug(phoneEdit.getText().toString());
                    AccountManager.sendSmsCode(this, phoneEdit.getText().toString(), AccountManager.SMS_TYPE, pictureCodeEdit.getText().toString(), smsButton, pictureImage, AppConstants.REGISTER_SMS_SENT_TIME);
                }
                break;

            case R.id.btn_new_register_phone_next:
                submit();
                break;
        }
    }
}
