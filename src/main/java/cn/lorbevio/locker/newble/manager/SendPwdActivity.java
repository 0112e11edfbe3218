/*
 * Issues a password for one lock key to a phone number. The key id comes from the launch extras
 * and is resolved through KeyManager; only when a Key is found are the views wired up and a
 * ValidPwdFragment shown for the same key id. The number and name can be typed or taken from a
 * contact picker under request code 1. Submit validates the number and posts the lock id, op_type,
 * mobile and name. On the success code it opens an SMS composer to that number with the returned
 * password split 4-3-3. Two tabs move an animated indicator and toggle the gateway list area.
 */
package cn.lorbevio.locker.newble.manager;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.utils.ContactUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;

public class SendPwdActivity extends BaseActivity {
	TextView mOnepwdBt;
	TextView mValidpwdBt;
	View mTabIndicator;
	private View mTopLayout;
	View mGatewayListArea;
	View mTopPwdLayout;
	View mCategoryGatewayList;
	int mGatewayX;
	int mLockerX;
	/**
	 * Starts at 0, which matches neither tab id, so the first tab click slides from the
	 * indicator's current X.
	 */
	int mCurrentId;
	private View mSubmit;
	EditText mPhone;
	private View mPhoneNotWork;
	private EditText mComment;
	private Key mKey;
	private String mKeyId;
	private Fragment mValidFragment;

	private View.OnClickListener mTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicking the tab that is already selected does nothing.
			if (mCurrentId != v.getId()) {
				// startX is the stored X of the tab being left. If the previous id is neither tab,
				// as on the first click, it falls back to the indicator's current X.
				int startX = (int) mTabIndicator.getX();
				switch (mCurrentId) {
				case R.id.cat_locker_list:
					startX = mLockerX;
					break;
				case R.id.cat_gateway_list:
					startX = mGatewayX;
					break;
				default:
					break;
				}
				mCurrentId = v.getId();
				// endX keeps the current X unless the new id is one of the two tabs.
				int endX = (int) mTabIndicator.getX();
				int y = (int) mTabIndicator.getY();

				switch (mCurrentId) {
				case R.id.cat_locker_list:
					mGatewayListArea.setVisibility(View.GONE);
					mOnepwdBt.setTextColor(getResources().getColor(
							R.color.goplus_red));
					mValidpwdBt.setTextColor(getResources().getColor(
							R.color.text_black));
					endX = mLockerX;
					break;
				case R.id.cat_gateway_list:
					mGatewayListArea.setVisibility(View.VISIBLE);
					mOnepwdBt.setTextColor(getResources().getColor(
							R.color.text_black));
					mValidpwdBt.setTextColor(getResources().getColor(
							R.color.goplus_red));
					endX = mGatewayX;
					break;
				default:
					break;
				}
				// Only X changes while Y stays fixed. Fill-after keeps the indicator drawn at the
				// end of the 300 ms slide, since the animation does not move the view's layout
				// position.
				TranslateAnimation ta = new TranslateAnimation(startX, endX, y,
						y);
				ta.setFillAfter(true);
				ta.setFillEnabled(true);
				ta.setDuration(300);
				mTabIndicator.startAnimation(ta);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_pwd);
		setTitle(getString(R.string.send_pwd));
		final Bundle argument = getExtra();
		if(argument != null){
			mKeyId = argument.getString("PARAM_KEY_ID");
		}
		// Without a key id or a matching Key, init never runs, so no listeners or fragment are set
		// up.
		if(mKeyId  != null){
			mKey = KeyManager.getInstance().getKeyById(mKeyId);
		}
		if(mKey != null){
			init();
		}
	}

	/**
	 * Only a failed check shows the dialog, so dialogMsg is read only after it has been set to a
	 * real string id and never as -1.
	 */
	private boolean checkInput(boolean isAlert) {
		int dialogMsg = -1;
		boolean validated = true;
		if (!StringUtils
				.isPhoneNumber(mPhone.getText().toString())) {
			validated = false;
			dialogMsg = R.string.phone_number_invalidation_hint;
		}

		if (!validated && isAlert) {
			showDialog(getString(dialogMsg));
		}
		return validated;
	}

	private void init() {
		mTopLayout = findViewById(R.id.category_layout);
		mTopPwdLayout = findViewById(R.id.cat_locker_list);
		mCategoryGatewayList = findViewById(R.id.cat_gateway_list);
		mGatewayListArea = findViewById(R.id.gateway_list_area);
		mTabIndicator = findViewById(R.id.tab_indicator);
		mOnepwdBt = (TextView) findViewById(R.id.onr_pwd_title_text);
		mValidpwdBt = (TextView) findViewById(R.id.valid_pwd_title_text);
		mPhoneNotWork = findViewById(R.id.select_phone);
		mPhone = (EditText) findViewById(R.id.phone);
		mComment = (EditText) findViewById(R.id.locker_comment);
		mSubmit = findViewById(R.id.submit);

		// Waits until the first tab has a real width, then sizes the indicator to it minus the
		// padding on both sides. For example, width 300 and padding 20 give 260. The listener then
		// removes itself so this runs once.
		mTopPwdLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						int width = mTopPwdLayout.getWidth();
						if (width > 0) {
							mLockerX = (int) mTopPwdLayout.getX();
							ViewGroup.LayoutParams layoutParams = mTabIndicator
									.getLayoutParams();
							layoutParams
									.width = (width - 2 * getResources()
									.getDimensionPixelOffset(
											R.dimen.locker_manager_indicator_padding));
							mTabIndicator.setLayoutParams(layoutParams);
							mTabIndicator.setVisibility(View.VISIBLE);
							mTopPwdLayout.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						}
					}
				});

		// Before layout getX reads 0, so the gateway tab's X is stored only once it is positive,
		// after which the listener removes itself.
		mCategoryGatewayList.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						int x = (int) mCategoryGatewayList.getX();
						if (x > 0) {
							mGatewayX = x;
							mCategoryGatewayList.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						}
					}
				});
		mTopPwdLayout.setOnClickListener(mTabClickListener);
		mCategoryGatewayList.setOnClickListener(mTabClickListener);
		mSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StatisticUtil.onEvent(AnalyticsEvents.SEND_PWD_SUBMIT, null);
				submit();
			}
		});
		mPhoneNotWork.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 1 is the case handled in onActivityResult.
				ContactUtils.startPicker(SendPwdActivity.this, 1);
			}
		});
		showValidPage();
	}

	@SuppressWarnings("deprecation")
	private void showValidPage() {
		// The fragment is created and committed into R.id.fragment only once per activity
		// instance.
		if (mValidFragment == null) {
			mValidFragment = new ValidPwdFragment();
			Bundle args = new Bundle();
			args.putString("PARAM_KEY_ID", mKeyId);
			mValidFragment.setArguments(args);
			FragmentTransaction transaction = this.getSupportFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.fragment, mValidFragment);
			transaction.commit();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				// Phone and name are read from the first row of the picked contact. The name fills
				// the comment field, which is sent as pwd_user_name.
				Cursor c = this.managedQuery(data.getData(), null, null, null, null);
				c.moveToFirst();
				String phone = ContactUtils.getPhoneNumber(this, c);
				String name = ContactUtils.getContactName(this, c);
				mComment.setText(name);
				mPhone.setText(NewBleAddUserActivity.removeAllInvalidChar(phone));
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void submit() {
		// The progress dialog is dismissed by whichever callback runs, success or failure.
		if (checkInput(true)) {
			showProgressDialogIntederminate(false);
			String url = ApiUrls.SEND_PWD;
			RequestParams json = new RequestParams();
			json.addBodyParameter("lock_id", mKey.getLockerId());
			json.addBodyParameter("op_type", "0");
			json.addBodyParameter("mobile", mPhone.getText().toString());
			json.addBodyParameter("pwd_user_name", mComment.getText().toString());
			ApiClient.request(url, json, mOneCallback);
		}
	}

	private ResponseCallback mOneCallback = new ResponseCallback() {

		@Override
		public void onSucc(String info) {
			dismissProgressDialog();
			ApiResponse parser = new ApiResponse(
					info);
			// Only code HH0000, compared ignoring case, leads on to the SMS; any other code shows
			// the server's message.
			if ("HH0000".equalsIgnoreCase(parser.getCode())) {
				JSONObject result = parser.getJson();
				if (result != null) {
					// Exceptions while reading data.pwd_text or splitting it are only printed, so
					// the screen stays open with the progress dialog already dismissed.
					try {
						JSONObject data = result
								.getJSONObject("data");
						String pwd = data.getString("pwd_text");
						pwd = addComma(pwd);
						Intent it = new Intent(
								Intent.ACTION_SENDTO, Uri
										.parse("smsto:"
												+ mPhone
														.getText().toString()));
						it.putExtra("sms_body",
								getString(R.string.key_distribute_passwd, pwd));
						startActivity(it);
						NewBlePwdFragment.isRefreshOneList = true;
						// The SMS composer is started first, then this screen closes.
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				dismissProgressDialog();
				showDialog(parser.getMessage());
			}
		}

		@Override
		public void onfailed(String error) {
			dismissProgressDialog();
			showDialog("请检查网络是否畅通！");
		}

	};

	/**
	 * Splits the first ten characters into groups of 4, 3 and 3, e.g. "1234567890" becomes
	 * "1234-567-890". Characters past the tenth are dropped, and a string shorter than ten makes
	 * substring throw.
	 */
	static String addComma(String origin) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(origin.substring(0, 4));
		buffer.append("-");
		buffer.append(origin.substring(4, 7));
		buffer.append("-");
		buffer.append(origin.substring(7, 10));
		return buffer.toString();
	}
}
