/*
 * Lets the user send a lock password to a phone number by SMS. onCreate looks up the Key whose id
 * arrives in the extras, and init then builds the screen: two tabs with a sliding indicator, a
 * ValidPwdFragment for the same key id, and a contact picker that fills the phone and name fields.
 * The tab listener reads the tab positions that the layout listeners record. On submit, the lock
 * id, op_type "0", phone and name are posted to the send-password endpoint. A success response has
 * its password formatted, the SMS app opened with that text, a refresh flagged on
 * NewBlePwdFragment, and the screen finished.
 */
package cn.lorbevio.locker.newble.locker.password;

import android.app.Activity;
import android.content.Intent;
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

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.ContactPicker;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

public class SendPwdActivity extends BaseActivity {
	private EditText mPhone;
	private EditText mComment;
	private View mSubmit;

	private Key mKey;
	private String mKeyId;

	private View mCategoryGatewayList;
	private View mTopPwdLayout;
	private View mTopLayout;
	private View mPhoneNotWork;
	private View mTabIndicator;
	private View mGatewayListArea;
	private TextView mOnepwdBt;
	private TextView mValidpwdBt;

	/**
	 * Id of the selected tab; it stays 0 until the first tab click, so neither tab id matches it
	 * before then.
	 */
	private int mCurrentId;
	/**
	 * Left x of each tab, captured once by the layout listeners in init and used as the
	 * indicator's animation endpoints.
	 */
	private int mLockerX;
	private int mGatewayX;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_pwd);
		setTitle(getString(R.string.send_pwd));

		Bundle bundle = getExtra();
		if (bundle != null) {
			mKeyId = bundle.getString("PARAM_KEY_ID");
		}

		if (mKeyId != null) {
			mKey = KeyManager.getInstance().getKey(mKeyId);
		}

		// Without a matching key, init never runs, so no views are bound and no listeners are
		// attached.
		if (mKey == null) return;

		init();
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override protected void onPause() {
		super.onPause();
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

		// Runs once the first tab has a real width. It records the tab's x and sizes the indicator
		// to that width minus the padding on both sides, e.g. 300 px wide with 20 px padding gives
		// 260 px. It then removes itself so later layouts don't resize it again.
		mTopPwdLayout.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override public void onGlobalLayout() {
						int width = mTopPwdLayout.getWidth();
						if (width > 0) {
							mLockerX = (int) mTopPwdLayout.getX();
							ViewGroup.LayoutParams params = mTabIndicator.getLayoutParams();
							params.width =
									width - getResources().getDimensionPixelOffset(R.dimen.locker_manager_indicator_padding) * 2;
							mTabIndicator.setLayoutParams(params);
							mTabIndicator.setVisibility(View.VISIBLE);
							mTopPwdLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});
		// Waits until the second tab's x is positive, which happens once it has been laid out to
		// the right of the first tab, then stops listening.
		mCategoryGatewayList.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override public void onGlobalLayout() {
						int x = (int) mCategoryGatewayList.getX();
						if (x > 0) {
							mGatewayX = x;
							mCategoryGatewayList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}

				});

		mTopPwdLayout.setOnClickListener(mTabClickListener);
		mCategoryGatewayList.setOnClickListener(mTabClickListener);
		mSubmit.setOnClickListener(new SafeClickListener() {
			@Override public void onNoMoreClick(View v) {
				StatisticUtil.onEvent(AnalyticsEvents.SEND_PWD_SUBMIT, null);
				submit();
			}
		});

		mPhoneNotWork.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				ContactPicker.pickContact(SendPwdActivity.this, 1);
			}
		});

		showValidPage();
	}

	private View.OnClickListener mTabClickListener = new View.OnClickListener() {

		@Override public void onClick(View v) {
			// Tapping the tab that is already selected does nothing.
			if (mCurrentId == v.getId()) return;
			int fromX = (int) mTabIndicator.getX();
			// On the first click mCurrentId is 0, so no case matches and fromX keeps the
			// indicator's current x.
			switch (mCurrentId) {
			case R.id.cat_locker_list:
				fromX = mLockerX;
				break;
			case R.id.cat_gateway_list:
				fromX = mGatewayX;
				break;
			}

			mCurrentId = v.getId();

			int toX = (int) mTabIndicator.getX();
			int y = (int) mTabIndicator.getY();
			// Only the second tab shows the gateway list area. The selected tab's title turns red
			// and the other turns black.
			switch (mCurrentId) {
			case R.id.cat_locker_list:
				mGatewayListArea.setVisibility(View.GONE);
				mOnepwdBt.setTextColor(getResources().getColor(R.color.goplus_red));
				mValidpwdBt.setTextColor(getResources().getColor(R.color.text_black));
				toX = mLockerX;
				break;
			case R.id.cat_gateway_list:
				mGatewayListArea.setVisibility(View.VISIBLE);
				mOnepwdBt.setTextColor(getResources().getColor(R.color.text_black));
				mValidpwdBt.setTextColor(getResources().getColor(R.color.goplus_red));
				toX = mGatewayX;
				break;
			}
			TranslateAnimation animation = new TranslateAnimation(fromX, toX, y, y);
			// Fill-after keeps the indicator at its end point after the 300 ms slide, because the
			// animation does not move the view's laid-out position.
			animation.setFillAfter(true);
			animation.setFillEnabled(true);
			animation.setDuration(300);
			mTabIndicator.startAnimation(animation);
		}
	};

	private Fragment mValidFragment;

	/**
	 * The fragment is created and committed only once. It gets the same key id under the same
	 * argument name the activity received.
	 */
	private void showValidPage() {
		if (mValidFragment == null) {
			mValidFragment = new ValidPwdFragment();
			Bundle args = new Bundle();
			args.putString("PARAM_KEY_ID", mKeyId);
			mValidFragment.setArguments(args);

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment, mValidFragment);
			transaction.commit();
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the one passed to ContactPicker.pickContact in init.
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				// Query index 0 fills the comment field and index 1 fills the phone field.
				String name = ContactPicker.queryContact(uri, 0);
				String phoneNo = ContactPicker.queryContact(uri, 1);
				mComment.setText(name);
				mPhone.setText(phoneNo);
			}
			break;
		}
	}

	/**
	 * Only the phone field is validated. When it fails and showHint is set, the invalid-number
	 * string is shown, so hint is never used while it still holds -1.
	 */
	private boolean checkInput(boolean showHint) {
		int hint = -1;
		boolean success = true;
		if (!StringUtils.isPhoneNumber(mPhone.getText().toString())) {
			success = false;
			hint = R.string.phone_number_invalidation_hint;
		}
		if (!success && showHint) {// 是否显示提示
			showDialog(getString(hint));
		}
		return success;
	}

	public void submit() {
		if (!checkInput(true)) return;

		// The progress dialog stays up until one of the callback methods dismisses it.
		showProgressDialogIntederminate(false);
		String url = ApiUrls.SEND_PWD_URL;
		RequestParams params = new RequestParams(url);
		params.addBodyParameter("lock_id", mKey.getLockerId());
		params.addBodyParameter("op_type", "0");
		params.addBodyParameter("mobile", mPhone.getText().toString());
		params.addBodyParameter("pwd_user_name", mComment.getText().toString());
		HttpClient.send(params, mOneCallback);
	}

	private HttpCallback mOneCallback = new HttpCallback() {

		@Override public void onFinished(String result) {
			dismissProgressDialog();
			showDialog("\u8bf7\u68c0\u67e5\u7f51\u7edc\u662f\u5426\u7545\u901a\uff01");
		}

		@Override public void onSuccess(String result) {
			dismissProgressDialog();
			final ApiResponse response = new ApiResponse(result);
			// Any code other than HH0000, compared without case, shows the server's message
			// instead of sending the SMS.
			if (!"HH0000".equalsIgnoreCase(response.getCode())) {
				dismissProgressDialog();
				showDialog(response.getMessage());
			} else {
				JSONObject data = response.getJson();
				// With no JSON body it returns without any dialog, and the screen stays open.
				if (data == null) return;
				try {
					// Any failure here, from a missing data object to password text too short for
					// addComma, is caught below. The activity then stays open and no SMS is
					// started.
					String str = data.getJSONObject("data").getString("pwd_text");
					str = addComma(str);
					// The smsto URI addresses the typed number, and sms_body pre-fills the message
					// with the formatted password.
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mPhone.getText().toString()));
					sendIntent.putExtra("sms_body", getString(R.string.key_distribute_passwd, str));
					startActivity(sendIntent);

					// Flags the password list to reload once this screen finishes.
					NewBlePwdFragment.isRefreshOneList = true;
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Splits the password into groups of 4, 3 and 3 characters joined by hyphens, e.g.
	 * "1234567890" becomes "1234-567-890". Characters past the tenth are dropped, and text shorter
	 * than ten throws.
	 */
	private static String addComma(String str) {
		StringBuilder sb = new StringBuilder();
		sb.append(str.substring(0, 4)).append("-").append(str.substring(4, 7)).append("-").append(str.substring(7, 10));
		return sb.toString();
	}
}
