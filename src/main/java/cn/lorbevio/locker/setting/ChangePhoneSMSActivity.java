/*
 * First step of changing the bound phone number: sends an SMS code to the account's current
 * number, lets the user type it and passes it to ChangePhonePhoneActivity. The resend wait is kept
 * in the KEY_SMS_TIME preference. requestSmsCode stores the send time, and restoreCountdown, run
 * at the end of initViews, resumes the wait if the interval has not passed. That resumed wait runs
 * as a chain of one-shot Timer tasks, each reporting a tick to countdownHandler, which updates the
 * label and schedules the next tick.
 */
package cn.lorbevio.locker.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.http.ApiCallback;
import cn.lorbevio.locker.api.http.ApiResult;
import cn.lorbevio.locker.api.http.HttpClient;
import cn.lorbevio.locker.inputs.AppConstants;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.widget.SmsCountdown;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Response;

/**
 * 修改绑定手机（短信）
 */
public class ChangePhoneSMSActivity extends BaseActivity {
	//界面控件
    private TextView phoneHint;

    private EditText smsCodeInput;

    private TextView fetchButton;

    private Button nextButton;

    private View smsLine;
    //倒计时
	private int countdownSeconds;

	private Timer countdownTimer;

	private TimerTask countdownTask;

    //点击监听器
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onNoMoreClick(View v) {
            switch (v.getId()) {
                case  R.id.tv_change_phone_fetch_sms_code:
                    requestSmsCode();
                    break;

                case  R.id.btn_change_phone_next:
                    goToNextStep();
                    break;
            }
        }
    };

    private TextWatcher smsWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditTextUtil.updateLine(s, smsLine);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // No length or format check happens on this screen; any non-empty text enables the
            // next button.
            if (s.length() > 0) {
                nextButton.setEnabled(true);
                nextButton.setBackgroundResource(R.drawable.button_gradient_red_bg);
            } else {
                nextButton.setEnabled(false);
                nextButton.setBackgroundResource(R.drawable.button_grey_bg);
            }
        }
    };

    private void initViews(){
    	    phoneHint = (TextView)findViewById(R.id.tv_change_phone_phone);
    	    smsCodeInput = (EditText)findViewById(R.id.et_change_phone_sms_code);
    	    fetchButton = (TextView)findViewById(R.id.tv_change_phone_fetch_sms_code);
    	    nextButton = (Button)findViewById(R.id.btn_change_phone_next);
    	    smsLine = findViewById(R.id.line_change_phone_sms);

    	    fetchButton.setOnClickListener(clickListener);
    	    nextButton.setOnClickListener(clickListener);
    	    smsCodeInput.addTextChangedListener(smsWatcher);

    	    // The hint embeds maskedPhone, so AccountManager.getPhone must return at least 11
    	    // characters here.
    	    phoneHint.setText("请输入" + maskedPhone() + "收到的短信验证码");
    	    nextButton.setEnabled(false);
    	    nextButton.setBackgroundResource(R.drawable.button_grey_bg);
    	
    	    restoreCountdown();
    }
    //开始倒计时，每秒通知一次
	private void startCountdown(int seconds){
    	// Schedules a single tick one second ahead instead of a repeating timer. The tick
    	// decrements countdownSeconds on the timer thread and posts the new value, and the handler
    	// calls back in here for the next one. Any earlier Timer is cancelled first so that only
    	// one stays alive.
    	this.countdownSeconds = seconds;
    	if (countdownTimer != null) {
    		countdownTimer.cancel();
    	}
    	countdownTimer = new Timer();
    	countdownTask = new TimerTask() {
    		@Override
    		public void run() {
    			countdownSeconds--;
    			Message message = countdownHandler.obtainMessage();
    			message.arg1 = countdownSeconds;
    			countdownHandler.sendMessage(message);
			}
		};
    	countdownTimer.schedule(countdownTask,1000);
	}
    
    private String maskedPhone(){
    	    String phone = AccountManager.getPhone();
    	    // Keeps the first three characters and those at indices 7 to 10, and replaces indices
    	    // 3 to 6 with four asterisks. A shorter string makes substring throw.
    	    return phone.substring(0,3) + "****" + phone.substring(7, 11);
    }
    
    private void requestSmsCode(){
    	Map<String, String> params = new HashMap<>();
		// The code is sent to the number stored on the account; nothing typed on this screen is
		// used.
		params.put("mobile",AccountManager.getPhone());
		HttpClient.post(ApiUrls.SEND_SMS_CODE, params, new ApiCallback<ApiResult>() {
			@Override
			public void onError(String message) {
				dismissProgressDialog();
				showToast(message);
			}

			@Override
			public void onResponse(Response<ApiResult> response) {
				dismissProgressDialog();
				// On success, an SmsCountdown starts on the fetch label and the send time is saved
				// for restoreCountdown.
				new SmsCountdown(fetchButton).start();
				PreferenceUtils.put(AppConstants.KEY_SMS_TIME, System.currentTimeMillis());
			}
		});
	}
	
	private void goToNextStep(){
    	Bundle bundle = new Bundle();
    	// The typed code travels under BUNDLE_SMS_CODE, the key that
    	// ChangePhonePhoneActivity.loadExtras reads.
    	bundle.putString("BUNDLE_SMS_CODE",smsCodeInput.getText().toString());
    	ActivityUtils.startActivity(this, ChangePhonePhoneActivity.class, bundle);
	}

	private Handler countdownHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A positive value shows the remaining seconds and schedules the next tick. Zero
			// cancels the timer, re-enables the label and shows the obtain-again text. For
			// example, startCountdown(3) shows 2s, then 1s, then resets after about three seconds.
			if (msg.arg1 > 0) {
				fetchButton.setText(msg.arg1 + "s");
				startCountdown(countdownSeconds);
			}else {
				countdownTimer.cancel();
				fetchButton.setEnabled(true);
				fetchButton.setText(getString(R.string.obtain_captcha_again));
			}
		}
	};
	//恢复获取验证码的倒计时（上次发送后关闭了页面，重新打开时继续计时）
	private void restoreCountdown(){
    	long now = System.currentTimeMillis();
    	long lastSmsTime = PreferenceUtils.get(AppConstants.KEY_SMS_TIME, 0l);
    	// The remaining wait is the interval minus the time since the last recorded send. Integer
    	// division truncates it, so 40999 ms left shows 40s and runs startCountdown(40). With no
    	// saved time, the default 0 makes the elapsed time the whole clock value, so duration goes
    	// negative and nothing changes.
    	long duration = AppConstants.SMS_INTERVAL - (now - lastSmsTime);
    	if (duration > 0){
    		showToast(R.string.sms_code_is_valid);
    		fetchButton.setEnabled(false);
    		fetchButton.setText(duration / 1000 + "s");
    		startCountdown((int)(duration / 1000));
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone_sms);

        initViews();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer and clearing queued messages keeps a pending tick from touching
        // views after the activity is destroyed.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }
}
