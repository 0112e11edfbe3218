/*
 * Shows one password entry received as a PwdBean and lets the user edit its remark or reveal its
 * password text. onCreate takes the key and the entry from the "extra" bundle and fills the fields
 * through init only when both are present. onClick routes the save button to editOnePwd and the
 * show button to getShowPwd. A saved remark sets NewBlePwdFragment.isRefreshOneList so that list
 * reloads when the fragment resumes.
 */
package cn.lorbevio.locker.old.locker.password;

import cn.lorbevio.locker.api.ApiUrls;

import cn.lorbevio.locker.newble.locker.password.PwdBean;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.CommonItemView;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

public class OnePwdDetailActivity extends OldBaseActivity implements
		View.OnClickListener {

	private Key mKey;
	private String mKeyId;
	private String mLockId;
	/**
	 * The entry to show. Its pwd_no identifies it in both the edit request and the reveal request.
	 */
	private PwdBean mAuthMem;

	private TextView mPhoneText;
	private TextView mValidText;// 有效期
	private EditText mRemarkEdit;// 备注
	private TextView pwdText;
	private Button mShowPwdBtn;
	/**
	 * True while the real password text is displayed; the show button switches between fetching it
	 * and masking it again.
	 */
	private boolean isShownPwd = false;

	private View mAddButton;

	/**
	 * An empty remark is rejected locally with a dialog and no request. Otherwise the new remark
	 * is posted as pwd_user_name with pwd_type 1 and the entry's pwd_no.
	 */
	private void editOnePwd() {
		if (mRemarkEdit.getText().toString().isEmpty()) {
			showDialog(getString(R.string.ble_pwd_remark_empty));
			return;
		}
		String url = ApiUrls.EDIT_PWD;
		showProgressDialogIntederminate(true);
		RequestParams params = new RequestParams(url);
		params.addQueryStringParameter("lock_id", mLockId);
		params.addQueryStringParameter("pwd_type", "1");
		params.addQueryStringParameter("pwd_user_name", mRemarkEdit.getText().toString());
		params.addQueryStringParameter("pwd_no", mAuthMem.getPwd_no());
		NetworkHttps.postHttpRequest(params, new HttpCallback() {

			@Override
			public void onSuccess(String response) {
				dismissProgressDialog();
				Response mRes = new Response(response);
				if ("HH0000".equalsIgnoreCase(mRes.getReturnCode())) {
					showDialog("修改备注成功").setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(
								DialogInterface dialog) {
							// Set only when the success dialog is dismissed, so the list screen
							// refetches its preview the next time it resumes.
							NewBlePwdFragment.isRefreshOneList = true;
						}
						
					});
				} else {
					showDialog(mRes.getErrorMsg());
				}
			}

			@Override
			public void onFinished(String response) {
				dismissProgressDialog();
			}
		});
	}

	/**
	 * Each reveal sends a new request; the fetched text is not kept after it is masked again.
	 */
	private void getShowPwd() {
		String url = Urls.PWD_NO;
		showProgressDialogIntederminate(true);
		RequestParams params = new RequestParams(url);
		params.addQueryStringParameter("lock_id", mLockId);
		params.addQueryStringParameter("pwd_no", mAuthMem.getPwd_no());
		NetworkHttps.postHttpRequest(params, new HttpCallback() {

			@Override
			public void onSuccess(String response) {
				dismissProgressDialog();
				// A malformed response is caught and printed, leaving the mask and the button text
				// unchanged.
				try {
					Response mRes = new Response(response);
					if ("HH0000".equalsIgnoreCase(mRes
							.getReturnCode())) {
						JSONObject datas = mRes.getDatas();
						JSONObject data = datas.getJSONObject("data");
						String pwd_text = data.getString("pwd_text");
						pwdText.setText(pwd_text);
						isShownPwd = true;
						mShowPwdBtn.setText(R.string.ble_pwd_hide);
					} else {
						showDialog(mRes.getErrorMsg());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinished(String response) {
				dismissProgressDialog();
			}
		});

	}

	private void init() {
		CommonItemView mCommonItemView = (CommonItemView) findViewById(R.id.common_phone);
		mPhoneText = mCommonItemView.getmCenterTextView();
		mPhoneText.setText(mAuthMem.getPwd_user_mobile());
		CommonItemView mRemark = (CommonItemView) findViewById(R.id.common_remark);
		mRemarkEdit = mRemark.getmCenterEdit();
		mRemarkEdit.setText(mAuthMem.getPwd_user_name());

		CommonItemView mValid = (CommonItemView) findViewById(R.id.common_valid);
		mValidText = mValid.getmCenterTextView();
		// valid_time_end is compared with System.currentTimeMillis, so it is used as epoch
		// milliseconds. For example, 5,400,000 ms left gives hour 1 and minute 30, shown as
		// "1小时30分钟". A past end time gives negative values, because division truncates toward
		// zero.
		long left = mAuthMem.getValid_time_end()
				- System.currentTimeMillis();
		int hour = (int) (left / 3600000);
		int minute = (int) (left / 60000 % 60);
		mValidText.setText(hour + "小时" + minute + "分钟");

		CommonItemView mCommonPwd = (CommonItemView) findViewById(R.id.common_pwd);
		pwdText = mCommonPwd.getmCenterTextView();
		// Masked by default until the show button fetches the real text.
		pwdText.setText("********");

		mShowPwdBtn = (Button) findViewById(R.id.show_pwd_btn);
		mAddButton = findViewById(R.id.auth_edit_save);

		mShowPwdBtn.setOnClickListener(this);

		mAddButton.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle mBundle = getIntent().getBundleExtra("extra");
		if (mBundle != null) {
			mKeyId = mBundle.getString("PARAM_KEY_ID");
			if (!TextUtils.isEmpty(mKeyId)) {
				mKey = KeyManager.getInstance().getKeyById(mKeyId);
			}
			mAuthMem = (PwdBean) mBundle.getSerializable("auth_member");
		}
		// The layout is set before the null check, so a missing key or entry leaves an unfilled
		// screen with no click listeners attached.
		setContentView(R.layout.activity_one_pwd_detail);
		setTitle(getString(R.string.ble_pwd_one_detail_title));
		if (mKey == null || mAuthMem == null) {
			return;
		}
		mLockId = mKey.getLockerId();
		init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.auth_edit_save:
			editOnePwd();
			break;
		case R.id.show_pwd_btn:
			// Hiding restores the mask and button text locally with no request; showing always
			// fetches from the server.
			if (!isShownPwd) {
				getShowPwd();
			} else {
				mShowPwdBtn.setText(R.string.show_pwd);
				isShownPwd = false;
				pwdText.setText("********");
			}
			break;
		}
	}

}
