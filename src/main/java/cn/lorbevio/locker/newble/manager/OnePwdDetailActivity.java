/*
 * Shows one password entry handed over by a list screen and lets the user reveal its password or
 * edit its remark. onCreate reads the key id and the serialized PwdBean from the "extra" bundle
 * and resolves the lock id. It then calls init, which fills the fields and wires both buttons.
 * Both requests send the lock id with the entry's pwd_no. After a successful edit, dismissing the
 * confirmation dialog raises NewBlePwdFragment.isRefreshOneList so that screen can reload.
 */
package cn.lorbevio.locker.newble.manager;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.CommonItemView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;

public class OnePwdDetailActivity extends BaseActivity implements View.OnClickListener {

	private Key mKey;
	private String mLockId;
	private String mKeyId;
	/**
	 * Entry being shown; its pwd_no identifies it in both the reveal and the edit request.
	 */
	private PwdBean mAuthMem;

	private TextView mPhoneText;
	private EditText mRemarkEdit;
	private TextView mValidText;
	private View mShowPwdBtn;
	TextView pwdText;
	private View mAddButton;

	private void editOnePwd() {
		// An empty remark only shows a dialog, and no request is sent.
		if (mRemarkEdit.getText().toString().isEmpty()) {
			showDialog(getString(R.string.name_isempty));
		} else {
			String url = ApiUrls.EDIT_ONE_PWD;
			showProgressDialogIntederminate(true);
			RequestParams params = new RequestParams();
			params.addBodyParameter("lock_id", mLockId);
			// Fixed "1", the same value the one-time list sends as search_pwd_type.
			params.addBodyParameter("pwd_type", "1");
			params.addBodyParameter("pwd_user_name", mRemarkEdit.getText().toString());
			params.addBodyParameter("pwd_no", mAuthMem.getPwd_no());
			ApiClient.request(url, params, new ResponseCallback() {

				@Override
				public void onSucc(String result) {
					dismissProgressDialog();
					ApiResponse parser = new ApiResponse(result);
					// The code is compared case-insensitively; any other code shows the server's
					// message instead.
					if ("HH0000".equalsIgnoreCase(parser.getCode())) {

						showDialog("修改备注成功").setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								// The flag is raised only once the user closes the success dialog,
								// not when the response arrives.
								NewBlePwdFragment.isRefreshOneList = true;
							}
						});
					} else {
						showDialog(parser.getMessage());
					}

				}

				@Override
				public void onfailed(String fail) {
					// A transport failure just hides the progress dialog, with no message shown.
					dismissProgressDialog();

				}
			});
		}

	}

	private void getShowPwd() {
		String url = ApiUrls.SHOW_PWD;
		showProgressDialogIntederminate(true);
		RequestParams params = new RequestParams();
		params.addBodyParameter("lock_id", mLockId);
		params.addBodyParameter("pwd_no", mAuthMem.getPwd_no());
		ApiClient.request(url, params, new ResponseCallback() {

			@Override
			public void onSucc(String result) {
				dismissProgressDialog();
				// A missing data object or malformed JSON is caught and printed, so the field
				// stays masked.
				try {
					ApiResponse parser = new ApiResponse(result);
					if ("HH0000".equalsIgnoreCase(parser.getCode())) {
						JSONObject data = parser.getJson().getJSONObject("data");
						pwdText.setText(data.getString("pwd_text"));
					} else {
						showDialog(parser.getMessage());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onfailed(String fail) {
				dismissProgressDialog();

			}
		});

	}

	private void init() {
		mPhoneText = ((CommonItemView) findViewById(R.id.nau_phone)).getmCenterTextView();
		mPhoneText.setText(mAuthMem.getPwd_user_mobile());
		mRemarkEdit = ((CommonItemView) findViewById(R.id.nau_remark)).getmCenterEdit();
		mRemarkEdit.setText(mAuthMem.getPwd_user_name());
		mValidText = ((CommonItemView) findViewById(R.id.nau_valid)).getmCenterTextView();
		// valid_time_end is parsed as epoch milliseconds, and a null or non-numeric value throws
		// here. For a remainder of 5,430,000 ms, hour = 1 and minute = 5,430,000 / 60,000 % 60 =
		// 30. An already expired entry gives negative numbers.
		long remain = Long.parseLong(mAuthMem.getValid_time_end()) - System.currentTimeMillis();
		int hour = (int) (remain / 3600000L);
		int minute = (int) (remain / 60000L % 60);
		mValidText.setText(hour + "小时" + minute + "分钟");
		pwdText = ((CommonItemView) findViewById(R.id.nau_pwd)).getmCenterTextView();
		// The password stays masked until the show button returns the real text.
		pwdText.setText("********");
		mShowPwdBtn = findViewById(R.id.nau_show_pwd);
		mAddButton = findViewById(R.id.nau_add_button);
		mShowPwdBtn.setOnClickListener(this);
		mAddButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nau_show_pwd:
			getShowPwd();
			break;
		case R.id.nau_add_button:
			editOnePwd();
			break;

		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getBundleExtra("extra");
		if (bundle != null) {
			mKeyId = bundle.getString("PARAM_KEY_ID");
			if (!TextUtils.isEmpty(mKeyId)) {
				mKey = KeyManager.getInstance().getKey(mKeyId);
			}
			mAuthMem = (PwdBean) bundle.getSerializable("auth_member");

		}

		setContentView(R.layout.activity_pwd_one_detail);
		setTitle(getString(R.string.send_one_pwd_text));
		// If either the key or the entry is missing, init never runs, so no views are bound and
		// neither button gets a listener.
		if (mKey != null && mAuthMem != null) {
			mLockId = mKey.getLockerId();

			init();
		}

	}

}
