/*
 * Logs a user in with a mobile number and a six-digit SMS code, and keeps a 120-second resend
 * countdown alive across visits by saving it with LitePal under this activity's local class name.
 * One shared text watcher on both fields decides whether the code button and the submit button are
 * enabled. The countdown runnable reposts itself every second on the code button until the timer
 * runs out, and then clearTimer deletes the row and resets the three timer fields. Asking for a
 * code goes through CodeImageLoader, whose onHide callback saves a new timer row and starts the
 * countdown; submitting calls the mobile-code login and opens MainActivity on success.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.event.SignalEvent;
import cn.lorbevio.locker.bean.TimerCounterBean;
import cn.lorbevio.locker.bean.result.LoginResult;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.api.UserRequest;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.ClearEditText;
import cn.lorbevio.locker.utils.PhoneNumberTextWatcher;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.CodeImageLoader;
import cn.lorbevio.locker.utils.KeyboardScrollHelper;

import com.blankj.utilcode.util.KeyboardUtils;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class LoginByShortMsgActivity extends BaseActivity {
    @BindView(R.id.cet_mobile)
    ClearEditText cetMobile;
    @BindView(R.id.cet_verification_code)
    ClearEditText cetVerificationCode;
    @BindView(R.id.tv_get_verification_code)
    TextView tvGetVerificationCode;
    @BindView(R.id.tv_submit)
    TextView tvSubmit;

    /**
     * Together with countdownSeconds and timerId this describes the running countdown, in epoch
     * seconds; isTimerActive needs all three to differ from their defaults.
     */
    private long saveTimestamp = 0l;
    private int countdownSeconds = 0;
    private long timerId = -1;

    @Override
    public void initViews() {
        // The returned listener is kept in globalLayoutListener, which this class inherits from
        // BaseActivity.
        globalLayoutListener = KeyboardScrollHelper.attachKeyboardListener(this, tvSubmit);

        // Both fields share this watcher, so an edit to either one re-evaluates both buttons from
        // the current contents of both fields.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length is taken after spaces are stripped, so "138 0013 8000" counts as 11
                // digits.
                if (getMobileNumber().length() == 11) {
                    // An expired timer is cleared here as well, so its stored row is not left
                    // behind.
                    if (isCountdownFinished()) {
                        tvGetVerificationCode.setEnabled(true);
                        tvGetVerificationCode.setTextColor(getResources().getColor(R.color.green_54CC63));
                        clearTimer();
                    } else {
                        tvGetVerificationCode.setEnabled(false);
                        // For example, a row saved at t=1000 with 120 s shows "重新发送90s" at t=1030.
                        tvGetVerificationCode.setText(buildCountdownText("重新发送" + getRemainingSeconds() + "s"));
                    }

                    // Submit is enabled only when there is an 11-digit number and exactly six code
                    // characters.
                    if (getVerificationCode().length() == 6) {
                        tvSubmit.setEnabled(true);
                        tvSubmit.setBackgroundResource(R.drawable.selector_blue_bg);
                    } else {
                        tvSubmit.setEnabled(false);
                        tvSubmit.setBackgroundResource(R.drawable.shape_grey_bg);
                    }
                } else {
                    tvGetVerificationCode.setEnabled(false);
                    // The text is greyed only while it still shows the initial label, so the
                    // countdown spans and the re-get label keep their own colours.
                    if (getResources().getString(R.string.get_verification_code).equals(tvGetVerificationCode.getText().toString())) {
                        tvGetVerificationCode.setTextColor(getResources().getColor(R.color.grey_D0D0D0));
                    }
                    tvSubmit.setEnabled(false);
                    tvSubmit.setBackgroundResource(R.drawable.shape_grey_bg);
                }
            }
        };

        cetMobile.addTextChangedListener(textWatcher);
        // getMobileNumber strips every space, so spacing in the field never changes the length
        // checks.
        cetMobile.addTextChangedListener(new PhoneNumberTextWatcher(cetMobile.getEtInput()));
        cetVerificationCode.addTextChangedListener(textWatcher);

        // The button starts disabled; only the watcher or the countdown runnable enables it, and
        // only once 11 digits are present.
        tvGetVerificationCode.setEnabled(false);

        // restore a countdown saved by an earlier visit of this screen
        restoreTimer(LitePal.where("tag = ?", getLocalClassName()).findFirst(TimerCounterBean.class));
        // When no row exists, restoreTimer leaves the defaults in place, isTimerActive is false,
        // and the initial label is shown.
        if (isCountdownFinished()) {
            tvGetVerificationCode.setText(R.string.get_verification_code);
            tvGetVerificationCode.setTextColor(getResources().getColor(R.color.grey_D0D0D0));
            clearTimer();
        } else {
            tvGetVerificationCode.setText(buildCountdownText("重新发送" + getRemainingSeconds() + "s"));
            // Resumes the one-second tick for a countdown that is still running from the saved
            // row.
            tvGetVerificationCode.postDelayed(countdownRunnable, 1000);
        }

    }

    /**
     * The null check stops the ticks once unbind has cleared the view field. When the timer
     * expires, the re-get label is shown and the button is enabled only if the number currently
     * has 11 digits.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (tvGetVerificationCode == null) {
                return;
            }
            if (isCountdownFinished()) {
                tvGetVerificationCode.setText(R.string.reget_verification_code);
                if (getMobileNumber().length() == 11) {
                    tvGetVerificationCode.setEnabled(true);
                    tvGetVerificationCode.setTextColor(getResources().getColor(R.color.green_54CC63));
                } else {
                    tvGetVerificationCode.setEnabled(false);
                    tvGetVerificationCode.setTextColor(getResources().getColor(R.color.grey_D0D0D0));
                }
                clearTimer();
            } else {
                tvGetVerificationCode.setText(buildCountdownText("重新发送" + getRemainingSeconds() + "s"));
                tvGetVerificationCode.setEnabled(false);
                tvGetVerificationCode.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Resets the fields to the defaults that isTimerActive treats as "no timer".
     */
    private void clearTimer() {
        LitePal.delete(TimerCounterBean.class, timerId);
        saveTimestamp = 0;
        countdownSeconds = 0;
        timerId = -1;
    }

    @Override
    public void initParams(Bundle bundle) {
        setContentView(R.layout.activity_login_by_short_msg);
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (KeyboardUtils.isSoftInputVisible(this)) {
            KeyboardUtils.hideSoftInput(this);
        }
    }

    @OnClick(R.id.iv_close)
    public void closeAct() {
        onBackClicked();
    }

    @OnClick(R.id.tv_get_verification_code)
    public void requestVerificationCode() {
        if (KeyboardUtils.isSoftInputVisible(this)) {
            KeyboardUtils.hideSoftInput(this);
        }
        if (!com.blankj.utilcode.util.RegexUtils.isMobileExact(getMobileNumber())) {
            ToastUtils2.showShortResId(R.string.profile_mobile_format_error);
            return;
        }
        tvGetVerificationCode.setEnabled(false);
        new CodeImageLoader(getMobileNumber(), tvGetVerificationCode, new CodeImageLoader.CodeImageListener() {
            @Override
            public void onShow() {
                tvGetVerificationCode.setEnabled(true);
            }

            @Override
            public void onHide() {
                tvGetVerificationCode.setEnabled(true);
                cetVerificationCode.requestFocus();
                // The row is keyed by the local class name so that initViews finds it on a later
                // visit. restoreTimer reads the id from the saved entity so that clearTimer can
                // delete this row.
                TimerCounterBean entity = new TimerCounterBean();
                entity.setTag(getLocalClassName());
                entity.setSaveTimestamp(System.currentTimeMillis() / 1000);
                entity.setDesCount(120);
                entity.save();
                restoreTimer(entity);
                // post rather than postDelayed, so the first countdown text appears at once; the
                // runnable then disables the button.
                tvGetVerificationCode.post(countdownRunnable);
            }

            @Override
            public void onFailure() {
                tvGetVerificationCode.setEnabled(true);
            }
        }).requestCode(this);
    }

    @OnClick(R.id.tv_submit)
    public void tvSubmit() {
        // The code length is not checked again here, because the watcher keeps this button
        // disabled unless the code has six characters.
        if (KeyboardUtils.isSoftInputVisible(this)) {
            KeyboardUtils.hideSoftInput(this);
        }

        if (!com.blankj.utilcode.util.RegexUtils.isMobileExact(getMobileNumber())) {
            ToastUtils2.showShortResId(R.string.profile_mobile_format_error);
            return;
        }
        UserRequest.loginWithMobileCode(getMobileNumber(), getVerificationCode(), new DefaultHttpRequest<LoginResult>(LoginResult.class, this) {
            @Override
            public void onSuccess(LoginResult loginResult) {
                startActivity(new Intent(LoginByShortMsgActivity.this, MainActivity.class));
                // SignalEvent is posted to EventBus subscribers before this screen finishes.
                EventBus.getDefault().post(new SignalEvent());
                finish();
            }

            @Override
            public void onError(String code, String errorMessage) {
                // An empty message or code "CM0031" both show the fixed text "请输入正确的验证码"; any
                // other error shows the server's message.
                if (TextUtils.isEmpty(errorMessage) || "CM0031".equals(code)) {
                    errorMessage = "请输入正确的验证码";
                }
                ToastUtils2.showShortToast(errorMessage);
            }
        });
    }

    /**
     * Returns the field text with all spaces removed, or "" when getText is null.
     */
    private String getMobileNumber() {
        if (cetMobile.getText() == null) return "";
        return cetMobile.getText().toString().replaceAll(" ", "");
    }

    private String getVerificationCode() {
        if (cetVerificationCode.getText() == null) return "";
        return cetVerificationCode.getText().toString().replaceAll(" ", "");
    }

    private boolean isTimerActive() {
        return saveTimestamp != 0 && countdownSeconds != 0 && timerId != -1;
    }

    /**
     * Remaining time is countdownSeconds minus elapsed seconds; for example, saved at 1000 with
     * 120, at 1050 it gives 70.
     */
    private long getRemainingSeconds() {
        return countdownSeconds - (System.currentTimeMillis() / 1000 - saveTimestamp);
    }

    /**
     * Finished when no timer is set, or when elapsed time is strictly greater than
     * countdownSeconds; at exactly 120 s elapsed it still counts as running and shows 0s.
     */
    private boolean isCountdownFinished() {
        return !isTimerActive() || (System.currentTimeMillis() / 1000 - saveTimestamp > countdownSeconds);
    }

    /**
     * A null bean leaves the current fields unchanged.
     */
    private void restoreTimer(TimerCounterBean bean) {
        if (bean == null) {
            return;
        }
        saveTimestamp = bean.getSaveTimestamp();
        countdownSeconds = bean.getDesCount();
        timerId = bean.getId();
    }

    /**
     * Colours the four-character "重新发送" prefix grey_D0D0D0 and the rest grey_C3C3C3. For
     * "重新发送90s", chars 0–4 get the first colour and 4–7 ("90s") the second. Text without the
     * prefix is returned unchanged, and empty text becomes "".
     */
    private CharSequence buildCountdownText(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        if (!text.startsWith("重新发送")) {
            return text;
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        try {
            spannableStringBuilder.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.grey_D0D0D0)),
                    0,
                    4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            spannableStringBuilder.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.grey_C3C3C3)),
                    4,
                    text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            return spannableStringBuilder;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }


}
