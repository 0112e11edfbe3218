/*
 * Runs the first step of a password reset: the user enters a phone number, a picture captcha and a
 * six-character SMS code, and once the server verifies the code, the phone and code go to
 * RetrievePwdPwdActivity. Per-field filled flags from three text watchers gate the next button,
 * and leaving the phone field warns if the number has no account. The SMS button's countdown is
 * rebuilt on every resume from a send time stored under RETRIEVE_SMS_SENT_TIME. It uses a one-shot
 * Timer that posts each remaining second to a Handler, which re-arms the Timer until zero.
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
 * 重置密码第一步：输入手机信息
 *
 */
public class RetrievePwdPhoneActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneEdit, pictureCodeEdit, smsCodeEdit;
    private ImageView pictureImage;
    private Button nextButton;
    private TextView smsButton;
    private View phoneLine, pictureLine, smsLine;
    /**
     * Track only whether each field is non-empty; they gate the next button, while checkInput
     * decides validity when it is pressed.
     */
    private boolean phoneFilled = false, pictureFilled = false, smsFilled = false;
    private Timer countdownTimer;
    private TimerTask countdownTask;
    /**
     * Shared between the Timer thread, which decrements it, and the Handler, which reuses it to
     * arm the next tick.
     */
    private int countdownSeconds;

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_pwd_phone);
        initViews();
        refreshPicture();
    }

    private void initViews() {
        phoneEdit = findViewById(R.id.et_new_retrieve_phone);
        // The caps are 11, 4 and 6 characters; with 6 as the SMS cap, checkInput's length test
        // accepts exactly six.
        EditTextUtil.setMaxLength(phoneEdit, 11);
        phoneEdit.addTextChangedListener(phoneWatcher);
        phoneLine = findViewById(R.id.line_new_retrieve_phone);

        pictureCodeEdit = findViewById(R.id.et_new_retrieve_picture);
        pictureCodeEdit.addTextChangedListener(pictureWatcher);
        EditTextUtil.setMaxLength(pictureCodeEdit, 4);
        pictureImage = findViewById(R.id.iv_new_retrieve_picture);
        pictureImage.setOnClickListener(this);
        pictureLine = findViewById(R.id.line_new_retrieve_picture);

        smsLine = findViewById(R.id.line_new_retrieve_sms);
        smsCodeEdit = findViewById(R.id.et_new_retrieve_sms);
        smsCodeEdit.addTextChangedListener(smsWatcher);
        EditTextUtil.setMaxLength(smsCodeEdit, 6);
        smsButton = findViewById(R.id.tv_new_retrieve_sms);
        smsButton.setOnClickListener(this);

        nextButton = findViewById(R.id.btn_new_retrieve_phone_next);
        nextButton.setOnClickListener(this);
        nextButton.setBackgroundResource(R.drawable.button_grey_bg);
        // Starts disabled because every filled flag starts false. Unlike the registration screen,
        // the countdown is restored in onResume rather than here.
        nextButton.setEnabled(false);


        // Checking on focus loss sends one lookup each time the user leaves the field; a missing
        // account only shows a toast and does not block the form.
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkPhoneExists();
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
            // Clearing the field in submit's success path resets this flag, which disables the
            // next button again.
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
     * Each call cancels any running Timer and schedules a single run one second later; repetition
     * comes from the Handler calling back here, not from a fixed-rate schedule.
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
                // This runs off the main thread, so the new value travels in arg1 and views are
                // touched only in handleMessage.
                countdownSeconds--;
                Message message = countdownHandler.obtainMessage();
                message.arg1 = countdownSeconds;
                countdownHandler.sendMessage(message);
            }
        };
        countdownTimer.schedule(countdownTask, 1000);
    }

    /**
     * Bound at field initialisation to the main thread that builds the activity. Example: from 2,
     * the first tick delivers 1, shown as 1s and re-armed; the next delivers 0, which cancels the
     * Timer, enables the button and restores its label.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 > 0) {
                smsButton.setText(msg.arg1 + "s");
                startCountdown(countdownSeconds);
            } else {
                countdownTimer.cancel();
                smsButton.setEnabled(true);
                smsButton.setText(getString(R.string.obtain_captcha_again));
            }
        }
    };

    /**
     * Checks run in order, and the first failure chooses the toast. The phone check relies on
     * isPhoneNumber alone, with no separate empty message. With checkSms false the method stops
     * after the captcha check, which is all that sending an SMS needs.
     */
    private boolean checkInput(boolean checkSms) {
        int errorMsgResId = -1;
        if (!StringUtils.isPhoneNumber(phoneEdit.getText().toString())) {
            errorMsgResId = R.string.username_invalidation_hint;
        } else if (StringUtils.isEmpty(pictureCodeEdit.getText().toString())) {
            errorMsgResId = R.string.input_ok_code;
        } else if (!checkSms) {
            return true;
        } else {
            String smsCode = smsCodeEdit.getText().toString();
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
     * The local format check runs first, so no request is made for a malformed number.
     */
    private void checkPhoneExists() {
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
                // The data payload is re-serialised to JSON and parsed into CheckMobileBean; only
                // N raises the no-account warning, since a reset needs an existing account.
                String result = JsonUtils.getGson().toJson(response.body().getData());
                CheckMobileBean checkMobileBean = JsonUtils.getGson().fromJson(result, CheckMobileBean.class);
                if ("N".equals(checkMobileBean.getExists())) {
                    showToast(R.string.user_not_exist);
                }
            }
        });
    }

    /**
     * The progress dialog shown below is dismissed in both callbacks. The bundle is built before
     * the inputs are cleared, so RetrievePwdPwdActivity receives the typed values under the two
     * keys.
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
                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_PHONE", phoneEdit.getText().toString());
                bundle.putString("BUNDLE_SMS_CODE", smsCodeEdit.getText().toString());
                ActivityUtils.startActivity(RetrievePwdPhoneActivity.this, RetrievePwdPwdActivity.class, bundle);

                //清空输入
                phoneEdit.setText("");
                pictureCodeEdit.setText("");
                smsCodeEdit.setText("");
            }
        });
    }

    /**
     * All three filled flags are required; any empty field leaves the button grey and disabled.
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
     * Remaining time is the valid window minus the time since the stored send, and dividing by
     * 1000 truncates: 9,800 ms left shows 9s and counts from 9. A missing stored time reads as 0,
     * which makes the elapsed time the full epoch milliseconds and takes the else branch for any
     * shorter window.
     */
    private void restoreCountdown() {
        long currentTime = System.currentTimeMillis();
        long sentTime = PreferenceUtils.getLong(AppConstants.RETRIEVE_SMS_SENT_TIME, 0L);
        long restTime = AppConstants.SMS_VALID_DURATION - (currentTime - sentTime);
        if (restTime > 0) {
            showToast(R.string.sms_code_is_valid);
            smsButton.setText((restTime / 1000) + "s");
            smsButton.setEnabled(false);
            // Queued tick messages are dropped before re-arming, so a message left from a
            // countdown that ran before this resume cannot update the button or start a second
            // chain.
            countdownHandler.removeCallbacksAndMessages(null);
            startCountdown((int) (restTime / 1000));
        } else {
            // Outside the window the button is enabled and the captcha reloaded, so each resume
            // with no active countdown shows a new image.
            refreshPicture();
            smsButton.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_new_retrieve_picture:
                AccountManager.loadCaptcha(RetrievePwdPhoneActivity.this, pictureImage);
                break;

            case R.id.tv_new_retrieve_sms:
                if (checkInput(false)) {
                    // The preference key passed here is the one restoreCountdown reads, which
                    // links this screen's countdown to sends made from it.
                    AccountManager.sendSmsCode(this, phoneEdit.getText().toString(), AccountManager.SMS_TYPE, pictureCodeEdit.getText().toString(), smsButton, pictureImage, AppConstants.RETRIEVE_SMS_SENT_TIME);
                }
                break;

            case R.id.btn_new_retrieve_phone_next:
                submit();
                break;
        }
    }

    @Override
    protected void onResume() {
        // Restoring on every resume, not just on creation, re-syncs the countdown with the wall
        // clock after the screen has been in the background.
        super.onResume();
        //如果倒计时未完成，继续倒计时，更新按钮
        restoreCountdown();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending tick and clears queued messages, so nothing updates smsButton or
        // re-arms a Timer after destruction.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
