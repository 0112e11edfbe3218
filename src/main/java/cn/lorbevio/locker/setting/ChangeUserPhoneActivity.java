/*
 * Verifies the current account phone by SMS code before moving on to the new-phone screen. Tapping
 * the fetch button runs requestSmsCode, which posts the account phone to the send-code endpoint
 * and records the attempt time and outcome in preferences. On success it also starts a countdown
 * that keeps the button disabled. Tapping submit runs validateInput and, if that passes, starts
 * ChangeNewPhoneActivity with the typed code under OLD_CODE. A broadcast receiver registered in
 * onCreate and removed in onDestroy lets another screen close this one.
 */
package cn.lorbevio.locker.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;

import org.xutils.http.RequestParams;

public class ChangeUserPhoneActivity extends BaseActivity {

	private TextView phoneView;
	private Button fetchSmsButton = null;
	private EditText smsCodeEdit;
	private Button submitButton;

	/**
	 * Ticks once per second through the activity's postDelayed and decrements before the check.
	 * With 120, the first tick shows 119, and the 120th tick, 120 seconds after start, restores
	 * the label and re-enables the button.
	 */
	class CountDownTask implements Runnable {
		long remainingSeconds = 0L;

		CountDownTask(long remaining) {
			this.remainingSeconds = remaining;
		}

		@Override
		public void run() {

			if (--remainingSeconds > 0) {
				fetchSmsButton.setText(getString(R.string.fetch_sms_count_down,
						remainingSeconds));
				postDelayed(this, 1000L);
			} else {
				fetchSmsButton.setText(R.string.fetch_sms_code);
				fetchSmsButton.setEnabled(true);
			}
		}

	}

	/**
	 * The first tick is itself delayed one second, so the button keeps its current label for that
	 * first second.
	 */
	private void startCountDown(long seconds) {
		fetchSmsButton.setEnabled(false);
		postDelayed(new CountDownTask(seconds), 1000L);
	}


	private void requestSmsCode(boolean validatePhone) {
		LogUtils.debug("doRequestSmsCod:" + System.currentTimeMillis());

		// Clicks stay blocked for the whole request. Each exit path turns them back on: the
		// invalid-phone path after 2 seconds, onSuccess, and onFinished.
		fetchSmsButton.setClickable(false);
		if(validatePhone && !StringUtils.isValidPhone(phoneView.getText().toString())){
			showToast(R.string.username_invalidation_hint);
			postDelayed(new Runnable() {

				@Override
				public void run() {
					fetchSmsButton.setClickable(true);
				}
			}, 2000);
			return ;
		}
		showProgressDialogIntederminate(false);
		String url = ApiUrls.sendSmsCode;
		RequestParams params = new RequestParams(url);
		params.addBodyParameter("mobile", AccountManager.getPhone());
		HttpClient.send(params, new HttpCallback() {

			@Override
			public void onSuccess(String responseInfo) {
				fetchSmsButton.setClickable(true);
				dismissProgressDialog();
				ApiResponse response = new ApiResponse(responseInfo);
				String code = response.getCode();
				boolean success =false;
				// The timestamp is stored before the code is checked, so every answered request is
				// recorded. The status flag written below stays false unless the code is HH0000.
				PreferenceUtils.put("LAST_REQUEST_SMS_TIMESTAMP",
						System.currentTimeMillis());
				if("HH0000".equalsIgnoreCase(code)){
					startCountDown(120L);
					showDialog(getString(R.string.fetch_sms_code_succ));
					success = true;
				}else if("HH2012".equalsIgnoreCase(code)){
					showDialog(getString(R.string.fetch_sms_code_failed_phone));
				}else{
					dismissProgressDialog();
					showDialog(response.getMessage());
				}
				PreferenceUtils.put("LAST_REQUEST_SMS_STATUS",
						success);
			}

			// This handler treats the call as a network failure: it shows the network error,
			// records the attempt as failed and re-enables the button.
			@Override
			public void onFinished(String responseInfo) {
				dismissProgressDialog();
				showDialog(getString(R.string.key_detail_name_error_network_exception));
				PreferenceUtils.put("LAST_REQUEST_SMS_TIMESTAMP",
						System.currentTimeMillis());
				PreferenceUtils.put("LAST_REQUEST_SMS_STATUS", false);
				fetchSmsButton.setClickable(true);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_user_phone);
		setTitle(R.string.personal_center_activity_user_phone_title);
		initViews();
		registerFinishReceiver();
	}

	/**
	 * Example: a code of 12345 fails with the empty-code toast, while 123456 passes. With
	 * showToastTips false, the same checks run silently.
	 */
	private boolean validateInput(boolean showToastTips) {
		if (!StringUtils.isValidPhone(AccountManager.getPhone())) {
			if (showToastTips) {
				showToast(R.string.username_invalidation_hint);
			}
			return false;
		}
		String smsCodeText = smsCodeEdit.getText().toString();
		if (TextUtils.isEmpty(smsCodeText) || smsCodeText.length() < 6) {
			if (showToastTips) {
				showToast(R.string.sms_code_is_empty);
			}
			return false;
		}
		return true;
	}

	private View.OnClickListener submitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (validateInput(true)) {
				Bundle bundle = new Bundle();
				bundle.putString("OLD_CODE", smsCodeEdit.getText().toString());
				ActivityUtils.start(ChangeUserPhoneActivity.this, ChangeNewPhoneActivity.class, bundle);
			} else {
				// After a failed check the button ignores taps for 2 seconds, so repeated taps do
				// not stack toasts.
				submitButton.setClickable(false);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						submitButton.setClickable(true);
					}
				}, 2000);
			}
		}
	};

	private View.OnClickListener fetchSmsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			requestSmsCode(true);
		}
	};


	public void initViews() {
		phoneView = (TextView)findViewById(R.id.phone);
		phoneView.setText(AccountManager.getPhone());
		fetchSmsButton = (Button)findViewById(R.id.fetch_sms_code);;
		smsCodeEdit = (EditText)findViewById(R.id.sms_code);
		submitButton = (Button)findViewById(R.id.submit);

		fetchSmsButton.setOnClickListener(fetchSmsClickListener);

		submitButton.setOnClickListener(submitClickListener);
	}

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			// Only an intent with this action and an int extra delete equal to 1 closes the
			// screen. A missing extra reads as 0 and is ignored.
			if(intentAction.equals("ACTION_NAME")) {
				int intValue = intent.getIntExtra("delete", 0);

				if (intValue == 1) {
					finish();
				}
			}
		}
	};

	public void registerFinishReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_NAME");
		// Registered once per onCreate and released in onDestroy, so the receiver lives as long as
		// this activity instance.
		registerReceiver(finishReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishReceiver);
	}

}
