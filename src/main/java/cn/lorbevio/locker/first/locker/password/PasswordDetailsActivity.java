/*
 * Asks the server for a one-time password for a locker and passes it to an SMS composer addressed
 * to a chosen phone number. onCreate resolves the Key from the "KEY_ID" extra. bindViews wires the
 * submit button to requestPassword and the contact button to ContactPicker, whose result fills the
 * name and phone fields in onActivityResult. requestPassword validates the phone, shows a progress
 * dialog and posts the lock id, phone and comment. sendCallback formats the returned password into
 * 4-3-3 groups, opens the SMS composer with it and finishes the activity.
 */
package cn.lorbevio.locker.first.locker.password;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.ContactPicker;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

public class PasswordDetailsActivity extends cn.lorbevio.base.BaseActivity {
	private Key key;
	private String lockerName;
	private EditText phoneEditText, commentEditText;
	private View selectPhoneView;
	private View submitView;
	private String keyId;

	/**
	 * Returns false for a number StringUtils rejects. The hint argument only controls whether a
	 * dialog explains why.
	 */
	private boolean validatePhone(boolean hint) {
		// resId stays -1 only while the number is valid, and the dialog is shown only when it is
		// invalid, so getString never receives -1.
		int resId = -1;
		boolean valid = true;

		if (!StringUtils.isPhoneNumber(phoneEditText.getText().toString())) {
			resId = R.string.phone_number_invalidation_hint;
			valid = false;
		}

		// 提交时才弹窗
		if (!valid && hint)
			showDialog(getString(resId));

		return valid;
	}

	/** 格式化密码为 4-3-3 结构 */
	private static String formatPasswordGroups(String rawPassword) {
		StringBuilder sb = new StringBuilder();
		sb.append(rawPassword.substring(0, 4)).append("-").append(rawPassword.substring(4, 7)).append("-")
				.append(rawPassword.substring(7, 10));
		return sb.toString();
	}

	public void bindViews() {
		selectPhoneView = findViewById(R.id.select_phone);
		phoneEditText = (EditText) findViewById(R.id.phone);
		commentEditText = (EditText) findViewById(R.id.locker_comment);
		submitView = findViewById(R.id.submit);
		submitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestPassword();
			}
		});

		selectPhoneView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 0x01 is the value that case 1 in onActivityResult handles.
				ContactPicker.pickContact(PasswordDetailsActivity.this, 0x01);
			}
		});

	}

	public void requestPassword() {
		// An invalid number shows the hint dialog and stops before any progress dialog or network
		// call.
		if (!validatePhone(true))
			return;
		showProgressDialogIntederminate(false);

		String url = ApiUrls.FETCH_ONE_PASSWORD;
		RequestParams params = new RequestParams(url);
		params.addBodyParameter("lock_id", key.getLockerId());
		// op_type is fixed at "0". pwd_user_name carries the comment field, which contact picking
		// fills with the contact's name.
		params.addBodyParameter("op_type", "0");
		params.addBodyParameter("mobile", phoneEditText.getText().toString());
		params.addBodyParameter("pwd_user_name", commentEditText.getText().toString());
		HttpClient.send(params, sendCallback);

	}

	/**
	 * A single instance serves every submit. It reads the phone field when the response arrives,
	 * not when the request was sent.
	 */
	private HttpCallback sendCallback = new HttpCallback() {
		@Override
		public void onFinished(String body) {
			dismissProgressDialog();
			showDialog("请检查网络是否畅通！");
		}

		@Override
		public void onSuccess(String body) {
			dismissProgressDialog();
			ApiResponse response = new ApiResponse(body);
			if ("HH0000".equalsIgnoreCase(response.getCode())) {
				JSONObject data = response.getData();
				if (data != null) {
					try {
						// The password is nested at data.data.pwd_text. A missing level or a short
						// password lands in the catch, leaving the activity open with no message.
						String password = data.getJSONObject("data").getString("pwd_text");
						String rawPasswrod = formatPasswordGroups(password);
						// ACTION_SENDTO with an "smsto:" URI opens a composer prefilled with the
						// number and body. Sending is left to the user in that app.
						Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneEditText.getText().toString())); 
						intent.putExtra("sms_body", getString(R.string.key_distribute_passwd, rawPasswrod));
						startActivity(intent);
						// Closes this screen after handing off, so backing out of the SMS app
						// returns to the previous screen.
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				dismissProgressDialog();
				// Any non-"HH0000" code shows the server's message in a dialog.
				showDialog(response.getMessage());
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// With RESULT_OK, the picked contact's name and number overwrite both fields. The number
		// is only validated later, on submit.
		case 1:
			if (resultCode == RESULT_OK) {
				Uri contactData = data.getData();
				String name = ContactPicker.queryContact(contactData, 0);
				String phone = ContactPicker.queryContact(contactData, 1);
				commentEditText.setText(name);
				phoneEditText.setText(phone);
			}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_details);

		setTitle(getString(R.string.fetch_sms_one_passwd)); 
		Bundle extras = getIntent().getBundleExtra("extra");
		if (extras != null) {
			keyId = extras.getString("KEY_ID");
			lockerName = extras.getString("LOCKER_NAME");
		}

		if (!TextUtils.isEmpty(keyId)) {
			key = KeyManager.getInstance().findKey(keyId);
		}

		// Without a key, neither button gets a listener.
		if (key != null) {
			bindViews();
		}
	}

}
