/*
 * Drives the SMS-code step of a mobile login: the phone number comes in as the "phone" extra, is
 * shown masked, and the screen finishes if it is not a valid mobile number. A resend countdown is
 * kept in three fields (start second, length, LitePal record id) and also stored as a
 * TimerCounterBean tagged with this activity's class name, so reopening the screen resumes an
 * unexpired countdown. countdownTask re-posts itself each second until the countdown expires.
 * Submit unlocks at exactly six typed characters and sends the number and code to
 * loginWithMobileCode; success opens MainActivity and posts a SignalEvent.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.TimerCounterBean;
import cn.lorbevio.locker.bean.result.LoginResult;
import cn.lorbevio.locker.event.SignalEvent;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.ClearEditText;
import cn.lorbevio.locker.net.api.UserRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.AccountUtils;
import cn.lorbevio.locker.utils.CodeImageLoader;
import cn.lorbevio.locker.utils.KeyboardScrollHelper;
import cn.lorbevio.locker.utils.ToastUtils2;

import com.blankj.utilcode.util.KeyboardUtils;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class SafetyVerificationActivity extends BaseActivity {

    @BindView(R.id.cet_verification_code)
    ClearEditText cetVerificationCode;
    @BindView(R.id.tv_get_verification_code)
    TextView tvGetVerificationCode;
    @BindView(R.id.tv_phone_number)
    TextView tvPhoneNumber;
    @BindView(R.id.tv_submit)
    TextView tvSubmit;
    /**
     * Set once in initViews from the launching intent and sent unchanged with both the code
     * request and the login call.
     */
    private String phoneNumber;
    /**
     * Mirrors the input box on every edit, so tvSubmit sends whatever the box held last; it
     * becomes an empty string when the Editable is null.
     */
    private String verificationCode;

    /**
     * Countdown start in epoch seconds, not milliseconds, since every comparison divides
     * currentTimeMillis by 1000. Zero, zero and -1 across these three fields are the "no
     * countdown" sentinels that hasCountdownRecord tests.
     */
    private long savedTimestamp = 0;
    private int countdownSeconds = 0;
    private long timerRecordId = -1;

    /**
     * One tick of the resend countdown: while time remains it shows the styled remaining seconds,
     * keeps the button disabled and schedules itself again in 1000 ms; once expired it re-enables
     * the button, restores the main colour and deletes the stored record, which ends the loop.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The binding's unbind sets this view to null, so a tick that fires after that stops
            // here instead of dereferencing it.
            if (tvGetVerificationCode == null) {
                return;
            }
            if (isCountdownExpired()) {
                tvGetVerificationCode.setText("重新获取");
                tvGetVerificationCode.setEnabled(true);
                tvGetVerificationCode.setTextColor(getResources().getColor(R.color.mainColor));
                clearCountdownRecord();
            } else {
                tvGetVerificationCode.setText(styleCountdownText("重新发送" + remainingSeconds() + "s"));
                tvGetVerificationCode.setEnabled(false);
                tvGetVerificationCode.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Deletes the stored record by id and puts all three fields back to the sentinels, which makes
     * isCountdownExpired report true from then on.
     */
    private void clearCountdownRecord() {
        LitePal.delete(TimerCounterBean.class, timerRecordId);
        savedTimestamp = 0;
        countdownSeconds = 0;
        timerRecordId = -1;
    }

    /**
     * Styles only texts that start with the four-character resend prefix: characters 0 to 4 get
     * the white colour and the rest (the seconds and "s") get mainRedColor. Any other text comes
     * back unstyled, and a span error also returns the plain text.
     */
    private CharSequence styleCountdownText(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        if (!text.startsWith("重新发送")) {
            return text;
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        try {
            spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mainRedColor)), 4, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
            return text;
        }
        return spannableStringBuilder;
    }

    /**
     * Length minus elapsed seconds; with countdownSeconds 120, savedTimestamp 1000 and a current
     * second of 1030 it returns 120 - 30 = 90.
     */
    private long remainingSeconds() {
        return countdownSeconds - (System.currentTimeMillis() / 1000 - savedTimestamp);
    }

    private boolean hasCountdownRecord() {
        return savedTimestamp != 0 && countdownSeconds != 0 && timerRecordId != -1;
    }

    /**
     * Expired means no complete record, or more than countdownSeconds elapsed: with a 120 s
     * length, 120 elapsed still counts as running (showing 0s) and 121 is the first expired
     * second.
     */
    private boolean isCountdownExpired() {
        return hasCountdownRecord() ? ((System.currentTimeMillis() / 1000 - savedTimestamp) > countdownSeconds) : true;
    }

    /**
     * A null bean leaves the fields untouched, which in initViews keeps the sentinels and so takes
     * the expired branch.
     */
    private void restoreCountdown(TimerCounterBean timerCounterBean) {
        if (timerCounterBean == null) {
            return;
        }
        savedTimestamp = timerCounterBean.getSaveTimestamp();
        countdownSeconds = timerCounterBean.getDesCount();
        timerRecordId = timerCounterBean.getId();
    }

    @OnClick(R.id.rl_back)
    public void closeAct() {
        onBackClicked();
    }

    @Override
    public void initViews() {
        globalLayoutListener = KeyboardScrollHelper.attachKeyboardListener(this, tvSubmit);
        phoneNumber = getIntent().getStringExtra("phone");
        if (com.blankj.utilcode.util.RegexUtils.isMobileExact(phoneNumber)) {
            String phoneText = AccountUtils.maskPhoneNumber(phoneNumber);
            tvPhoneNumber.setText(phoneText);
        } else {
            finish();
        }

        // findFirst gives the first record tagged with this activity's local class name, or null
        // when there is none.
        TimerCounterBean timerCounterBean = LitePal.where("tag = ?", getLocalClassName()).findFirst(TimerCounterBean.class);
        restoreCountdown(timerCounterBean);
        // A missing or expired countdown shows the initial label and deletes any leftover record;
        // otherwise the first tick is delayed a full second because the remaining time was just
        // displayed here.
        if (isCountdownExpired()) {
            tvGetVerificationCode.setText("获取验证码");
            tvGetVerificationCode.setTextColor(getResources().getColor(R.color.mainColor));
            clearCountdownRecord();
        } else {
            tvGetVerificationCode.setText(styleCountdownText("重新发送" + remainingSeconds() + "s"));
            tvGetVerificationCode.postDelayed(countdownTask, 1000);
        }

        cetVerificationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (null != s) {
                    verificationCode = s.toString();
                    // Only length is checked: exactly six characters enables submit with the main
                    // background, and any other length, longer included, disables it with the grey
                    // one.
                    if (s.toString().length() == 6) {
                        tvSubmit.setEnabled(true);
                        tvSubmit.setBackgroundResource(R.drawable.shape_main_bg);
                    } else {
                        tvSubmit.setEnabled(false);
                        tvSubmit.setBackgroundResource(R.drawable.shape_fillet_grey);
                    }
                } else {
                    verificationCode = "";
                    tvSubmit.setEnabled(false);
                    tvSubmit.setBackgroundResource(R.drawable.shape_fillet_grey);
                }
            }
        });
    }

    @Override
    public void initParams(Bundle params) {
        setContentView(R.layout.activity_safety_verification);
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (KeyboardUtils.isSoftInputVisible(SafetyVerificationActivity.this)) {
            KeyboardUtils.hideSoftInput(SafetyVerificationActivity.this);
        }
    }

    @OnClick(R.id.tv_get_verification_code)
    public void requestVerificationCode() {
        // Disabled for as long as CodeImageLoader is working so repeat taps cannot start a second
        // request; each of the three callbacks re-enables it.
        tvGetVerificationCode.setEnabled(false);
        new CodeImageLoader(phoneNumber, tvGetVerificationCode, new CodeImageLoader.CodeImageListener() {
            @Override
            public void onShow() {
                tvGetVerificationCode.setEnabled(true);
            }

            // When the loader hides, the input gets focus, a fresh 120-second countdown tagged
            // with this activity is saved, copied into the fields (including the id assigned on
            // save) and ticked at once, which disables the button again.
            @Override
            public void onHide() {
                tvGetVerificationCode.setEnabled(true);
                cetVerificationCode.requestFocus();

                TimerCounterBean timerCounterBean = new TimerCounterBean();
                timerCounterBean.setTag(getLocalClassName());
                timerCounterBean.setSaveTimestamp(System.currentTimeMillis() / 1000);
                timerCounterBean.setDesCount(120);
                timerCounterBean.save();
                restoreCountdown(timerCounterBean);
                tvGetVerificationCode.post(countdownTask);
            }

            @Override
            public void onFailure() {
                tvGetVerificationCode.setEnabled(true);
            }
        }).requestCode(this);
    }

    @OnClick(R.id.tv_submit)
    public void tvSubmit() {
        if (KeyboardUtils.isSoftInputVisible(SafetyVerificationActivity.this)) {
            KeyboardUtils.hideSoftInput(SafetyVerificationActivity.this);
        }
        // verificationCode has six characters here because tvSubmit is enabled only at that
        // length.
        UserRequest.loginWithMobileCode(phoneNumber, verificationCode, new DefaultHttpRequest<LoginResult>(LoginResult.class, SafetyVerificationActivity.this) {
            @Override
            public void onSuccess(LoginResult data) {
                startActivity(new Intent(SafetyVerificationActivity.this, MainActivity.class));
                EventBus.getDefault().post(new SignalEvent());
                finish();
            }

            @Override
            public void onError(String code, String errorMsg) {
                String errorMessage = errorMsg;
                // An empty server message or the code CM0031 falls back to the fixed wrong-code
                // hint; any other error shows the server's own message.
                if (TextUtils.isEmpty(errorMsg) || "CM0031".equals(code)) {
                    errorMessage = "请输入正确的验证码";
                }
                ToastUtils2.showShortToast(errorMessage);
            }
        });
    }
}
