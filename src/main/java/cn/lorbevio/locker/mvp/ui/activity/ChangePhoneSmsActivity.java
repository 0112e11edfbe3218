/*
 * First step of changing the phone number. The screen shows the current number partly masked, lets
 * the user request an SMS code to it, and passes the typed code to ChangePhonePhoneActivity. If a
 * code was sent recently, the stored send time drives a resumed countdown on the request button.
 * That countdown runs on a one-shot Timer re-armed each second through a main-thread Handler. The
 * send-time key is shared with the second step, so a send on either screen is counted, and the
 * timer and pending messages are cleared in onDestroy.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.CodeCountDownTimer;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.api.ApiClient;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 更改手机号第一步
 */
public class ChangePhoneSmsActivity extends BaseActivity {


    @BindView(R.id.textview_get_smscode)
    TextView mGetSMSCodeTV;
    @BindView(R.id.textview_phone_hint)
    TextView mPhoneTV;
    @BindView(R.id.button_next_step)
    Button mNextStepBtn;
    @BindView(R.id.editext_sms_code_old)
    EditText mSmsCodeET;
    @BindView(R.id.line_sms_code)
    View mSMSCodeLine;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_next_step:
                    goToChangePhone();
                    break;
                case R.id.textview_get_smscode:
                    requestSmsCode();
                    break;
            }
        }
    };

    /**
     * The button is enabled while the text is non-empty and disabled again when it is cleared.
     */
    private TextWatcher smsWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            EditTextUtils.updateBackgroundByText(mSmsCodeET, mSMSCodeLine);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                mNextStepBtn.setEnabled(true);
                mNextStepBtn.setBackgroundResource(R.drawable.shape_rectangle_green);
            } else {
                mNextStepBtn.setEnabled(false);
                mNextStepBtn.setBackgroundResource(R.drawable.gray_confirm_btn_shape);
            }
        }
    };

    private void goToChangePhone() {
        Intent intent = new Intent(this, ChangePhonePhoneActivity.class);
        // The code is not checked here; it travels as an extra and is sent by the next step
        // together with the new number.
        intent.putExtra("BUNDLE_SMS_CODE", mSmsCodeET.getText().toString());
        startActivity(intent);
    }

    private void resumeCountdown() {
        long now = System.currentTimeMillis();
        long last = PreferenceUtils.getLong(Constants.CONSTANT_SEND_SMS_TIME_CHANGE_PHONE, 0L);
        // With no saved time, last is 0 and remaining is far below zero, so nothing happens.
        // Otherwise, with 75000 ms left the label shows "75s" and the countdown starts from 75.
        long remaining = Constants.CONSTANT_SMS_TWO_MINUTES - (now - last);
        if (remaining > 0) {
            ToastUtils2.showShortResId(R.string.caption_validity);
            mGetSMSCodeTV.setEnabled(false);
            mGetSMSCodeTV.setText(remaining / 1000 + "s");
            startCountdown((int) (remaining / 1000));
        }
    }

    private void requestSmsCode() {
        ApiClient.sendChangePhoneSms(new DefaultHttpRequest(null, this) {
            @Override
            public void onSuccess(Object response) {
                // A fresh send uses CodeCountDownTimer rather than the Timer below; the saved time
                // is what lets a reopened screen resume.
                new CodeCountDownTimer(mGetSMSCodeTV).start();
                PreferenceUtils.setLong(Constants.CONSTANT_SEND_SMS_TIME_CHANGE_PHONE, System.currentTimeMillis());
            }
        });


    }

    private String getMaskedPhone() {
        String phone = LockManager.getPhone();
        // Keeps characters 0-2 and 7-10 and masks the four between, so "abcdefghijk" becomes
        // "abc****hijk". The stored phone needs at least 11 characters or substring throws.
        String maskedPhone = phone.substring(0, 3) + "****" + phone.substring(7, 11);
        return maskedPhone;
    }

    /**
     * Used only for a resumed countdown. countdown holds the seconds left; it is decremented on
     * the Timer thread and read back on the main thread.
     */
    private Timer timer;
    private TimerTask timerTask;
    private int countdown;

    /**
     * 启动倒计时
     */
    private void startCountdown(int time) {
        countdown = time;
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, so it only decrements and posts the value, leaving
                // view updates to the handler.
                countdown--;
                Message message = countdownHandler.obtainMessage();
                message.arg1 = countdown;
                countdownHandler.sendMessage(message);
            }
        };
        // Fires once, 1000 ms ahead. The handler re-arms it each second by calling startCountdown
        // again, which cancels the previous Timer first.
        timer.schedule(timerTask, 1000);
    }

    /**
     * 倒计时处理方法
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the thread that created the activity, so the label can be changed here.
            // Starting from 3, the label goes 2s then 1s; at 0 the timer is cancelled and the
            // button is re-enabled with the resend text.
            if (msg.arg1 > 0) {
                mGetSMSCodeTV.setText(msg.arg1 + "s");
                startCountdown(countdown);
            } else {
                timer.cancel();
                mGetSMSCodeTV.setEnabled(true);
                mGetSMSCodeTV.setText(getString(R.string.resend));
            }
        }
    };

    @Override
    public void initViews() {
        mGetSMSCodeTV.setOnClickListener(clickListener);
        mNextStepBtn.setOnClickListener(clickListener);
        mSmsCodeET.addTextChangedListener(smsWatcher);

        mPhoneTV.setText("请输入" + getMaskedPhone() + "收到的短信验证码");

        // The watcher fires only on change, so the empty starting state is applied here by hand.
        mNextStepBtn.setEnabled(false);
        mNextStepBtn.setBackgroundResource(R.drawable.gray_confirm_btn_shape);

        resumeCountdown();
    }

    @Override
    public void initParams(Bundle bundle) {
        setContentView(R.layout.activity_mvp_change_phone_sms);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.change_phone_sms_activity_title);
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        // Cancelling the Timer alone could leave an already posted message that would touch views
        // after destruction; removing all callbacks and messages prevents that.
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
