/*
 * Screen for issuing a one-time password for the key whose id arrives in the launch extras, with a
 * two-tab header whose indicator slides between tabs. onCreate looks the key up and wires the
 * views only when it exists, and submit later reads its locker id. The phone and name fields can
 * be filled from the contact picker, whose result comes back with request code 1. submit checks
 * the phone number and posts a password command with op_type 0. On a success code the returned
 * password is split into groups and handed to the SMS app for the entered number, after which the
 * screen closes.
 */
package cn.lorbevio.locker.old.locker.password;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.locker.old.utils.ContactUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

public class SendPwdActivity extends OldBaseActivity {
	private Key mKey;
	private String mKeyId;
	/**
	 * Id of the tab last selected; starts at 0, so the first click animates from the indicator's
	 * current x.
	 */
	private int mCurrentId;
	/**
	 * Tab x positions captured by the layout listeners in init; 0 until layout has measured them.
	 */
	private int mGatewayX;
	private int mLockerX;
	private View mGatewayListArea;
	private View mTabIndicator;
	private TextView mOnepwdBt;
	private TextView mValidpwdBt;
	private EditText mPhone;
	private EditText mComment;
	private View mTopPwdLayout;
	private View mCategoryGatewayList;
	private View mSubmit;
	private View mPhoneNotWork;
	private Fragment mValidFragment;

	private View.OnClickListener mTabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clicking the tab already selected does nothing.
			if (mCurrentId == v.getId()) {
				return;
			}
			int x = (int) mTabIndicator.getX();
			// The start of the slide is the stored position of the tab being left, chosen before
			// mCurrentId is updated.
			switch (mCurrentId) {
			case R.id.category_gateway_list:
				x = mGatewayX;
				break;
			case R.id.top_pwd_layout:
				x = mLockerX;
				break;
			default:
				break;
			}

			mCurrentId = v.getId();
			int toX = (int) mTabIndicator.getX();
			int y = (int) mTabIndicator.getY();

            switch (mCurrentId) {
                case R.id.category_gateway_list:
                    mGatewayListArea.setVisibility(View.VISIBLE);
                    mOnepwdBt.setTextColor(getResources().getColor(R.color.headcolor));
                    mValidpwdBt.setTextColor(getResources().getColor(R.color.headtext_noclick_Color));
                    toX = mGatewayX;
				break;
			case R.id.top_pwd_layout:
                    mGatewayListArea.setVisibility(View.GONE);
                    mOnepwdBt.setTextColor(getResources().getColor(R.color.headtext_noclick_Color));
                    mValidpwdBt.setTextColor(getResources().getColor(R.color.headcolor));
                    toX = mLockerX;
				break;
			default:
				break;
			}
			// Slides from the old tab's x to the new one's over 300 ms; fillAfter keeps the
			// indicator at the end point instead of snapping back.
			TranslateAnimation animation = new TranslateAnimation(x, toX, y, y);
			animation.setFillAfter(true);
			animation.setFillEnabled(true);
			animation.setDuration(300);
			mTabIndicator.startAnimation(animation);
		}
	};

	private void init() {
		mTopPwdLayout = findViewById(R.id.top_pwd_layout);
		mCategoryGatewayList = findViewById(R.id.category_gateway_list);
		mGatewayListArea = findViewById(R.id.gateway_list_area);
		mTabIndicator = findViewById(R.id.tab_indicator);
		mOnepwdBt = (TextView) findViewById(R.id.onepwd_bt);
		mValidpwdBt = (TextView) findViewById(R.id.validpwd_bt);
		mPhoneNotWork = findViewById(R.id.phone_contact_book);

		mPhone = (EditText) findViewById(R.id.pwd_phone);
		mComment = (EditText) findViewById(R.id.pwd_user_name_text);
		mSubmit = findViewById(R.id.pwd_submit);

		mTopPwdLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Layout can run before the tab has a width; the listener keeps waiting until the
				// width is positive, then removes itself so it runs once.
				int x = mTopPwdLayout.getWidth();
				if (x > 0) {
					mLockerX = (int) mTopPwdLayout.getX();
					ViewGroup.LayoutParams layoutParams = mTabIndicator.getLayoutParams();
					// Indicator width is the tab width minus the left inset on both sides, e.g.
					// 360 px with a 20 px inset gives 320 px.
					layoutParams.width = x - getResources().getDimensionPixelOffset(R.dimen.tab_indicator_left) * 2;
					mTabIndicator.setLayoutParams(layoutParams);
					mTabIndicator.setVisibility(View.VISIBLE);
					mTopPwdLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
		mCategoryGatewayList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				int x = (int) mCategoryGatewayList.getX();
				// Waits for a positive x; if this tab lay at x 0 the listener would stay
				// registered and mGatewayX would stay 0.
				if (x > 0) {
					mGatewayX = x;
					mCategoryGatewayList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
		mTopPwdLayout.setOnClickListener(mTabClickListener);
		mCategoryGatewayList.setOnClickListener(mTabClickListener);

		mSubmit.setOnClickListener(new SafeClickListener() {
			@Override
			public void onNoMoreClick(View v) {
				StatisticUtil.onEvent(StatisticsUtils.click_ble_send_one_pwd, null);
				submit();
			}
		});
		mPhoneNotWork.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1 is the one onActivityResult matches to read the chosen contact.
				ContactUtils.startContactSelectActivity(SendPwdActivity.this, 1);
			}
		});
		showValidPage();
	}

	private void showValidPage() {
		// Guarded so the fragment is created and committed at most once, receiving the same key id
		// as this screen.
		if (mValidFragment == null) {
			mValidFragment = new ValidPwdFragment();
			Bundle bundle = new Bundle();
			bundle.putString("PARAM_KEY_ID", mKeyId);
			mValidFragment.setArguments(bundle);
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.replace(R.id.valid_content, mValidFragment);
			transaction.commit();
		}
	}

    private boolean checkInput(boolean showDialog) {
        boolean result = true;
        // -1 is only a placeholder; getString runs only when validation fails, and by then a real
        // string id has been set.
        int resourceId = -1;
        String phoneString = mPhone.getText().toString();
        // Only the phone number is validated; the name field may be empty.
        if (!StringUtils.isValidPhone(phoneString)) {
            resourceId = R.string.err_input_phone;
            result = false;
        }

        if (!result && showDialog) {
            showDialog(getString(resourceId));
        }

        return result;
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			// Cancelling the picker leaves both fields unchanged.
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				String name = ContactUtils.getContactInfo(uri, 0);
				String phoneNum = ContactUtils.getContactInfo(uri, 1);

				mComment.setText(name);
				mPhone.setText(phoneNum);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.old_activity_send_pwd);
		setTitle(getString(R.string.send_pwd_title));
		Bundle bundle = getExtra();
		if (bundle != null) {
			mKeyId = bundle.getString("PARAM_KEY_ID");
		}
		// Without a key id or a matching key, init is skipped and no listeners are attached, so
		// submit can't be reached.
		if (mKeyId != null) {
			mKey = KeyManager.getInstance().getKeyById(mKeyId);
		}

		if (mKey != null) {
			init();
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


		// Invalid input shows the error dialog and sends no request.
		if (!checkInput(true)) {
			return;
		}


        RequestParams params =new RequestParams(Urls.PASSWORD_CMD);

        params.addQueryStringParameter("lock_id", mKey.getLockerId());
        params.addQueryStringParameter("op_type","0");
        params.addQueryStringParameter("mobile",mPhone.getText().toString());
        params.addQueryStringParameter("pwd_user_name",mComment.getText().toString());


		showProgressDialogIntederminate(false);
		NetworkHttps.postHttpRequest(params,
				mOneCallback);
	}

	private HttpCallback mOneCallback = new HttpCallback() {

		@Override
		public void onSuccess(String response) {
			dismissProgressDialog();
			Response resp = new Response(response);
			// Any return code other than "HH0000", compared without case, is treated as failure
			// and its error message shown.
			if (!"HH0000".equalsIgnoreCase(resp.getReturnCode())) {
				dismissProgressDialog();
                showDialog(resp.getErrorMsg());
			} else {
                JSONObject json = resp.getDatas();
                if(json != null)
                {
                    try {
                        // Expects the password under data.pwd_text; a missing field or a password
                        // shorter than 10 characters throws here, is only logged, and the screen
                        // stays open.
                        String data = json.getJSONObject("data").getString("pwd_text");
                        data = addComma(data);
                        Intent smsIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+mPhone.getText().toString()));
                        smsIntent.putExtra("sms_body",getString(R.string.onepwd_content,data));
                        startActivity(smsIntent);

                        // Marks the one-time password list for refresh before this screen closes.
                        NewBlePwdFragment.isRefreshOneList=true;
                        finish();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }

            }


		}

		@Override
		public void onFinished(String response) {
			// Dismisses the progress dialog and asks the user to check the network connection.
			dismissProgressDialog();
            showDialog("请检查网络是否畅通！");
		}
	};

	// Formats the password as XXXX-XXX-XXX
	private static String addComma(String pwd)
	{
		// Keeps only the first 10 characters, e.g. "1234567890" becomes "1234-567-890"; fewer than
		// 10 throws StringIndexOutOfBoundsException.
		return pwd.substring(0, 4) + "-" + pwd.substring(4, 7) + "-" + pwd.substring(7, 10);
	}
}
