/*
 * Splash screen that starts a key refresh and an ad lookup, then after two seconds shows the
 * fetched ad or moves on. A Handler drives the timing: message 1 shows the ad, message 2 closes it
 * three seconds later, and message 3 updates the skip countdown once a second. Tapping the ad
 * opens its link in WebViewActivity and cancels the timeout, and returning to the splash then
 * moves on. navigateNext picks the next screen from the login and auto-login state and then
 * finishes the splash.
 */
package cn.lorbevio.locker.main;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.WebViewActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.ImageUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.account.LoginActivity;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.bean.AdImageBean;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.setting.GestureVerifier;
import cn.lorbevio.locker.setting.SettingConfig;

import com.alibaba.fastjson.JSON;

import org.xutils.http.RequestParams;

public class SplashActivity extends BaseActivity {
	private View defaultLayout;
	private View adLayout;
	private ImageView adImageView;
	private TextView adSkipButton;

	private String adImageUrl;
	private String adLinkUrl;
	private boolean isAdClicked = false;
	private boolean isAdShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When this check holds, the factory activity is loaded by name and the splash finishes;
		// any load failure is ignored.
		if ("YYB".equalsIgnoreCase("factory")) {
			try {
				Class cls = getClassLoader().loadClass("cn.lorbevio.locker.factory.FactoryMainActivity");
				ActivityUtils.start(this, cls);
			} catch (Exception e) {
			}
			finish();
			return;
		}

		setContentView(R.layout.activity_splash);
		initViews();

		requestAdInfo();
		// The ad step is fixed at two seconds after creation whether or not the ad request has
		// answered; if no image URL has arrived by then, showAd moves on.
		handler.sendEmptyMessageDelayed(1, 2 * 1000);

		KeyManager.getInstance().refreshKeys();
		PreferenceUtils.put("CHECK_UPDATE", false);
	}

	@Override
	protected boolean notDisplayStatusbar() {
		return true;
	}

	@Override
	protected boolean notDisplayToolbar() {
		return true;
	}

	@Override
	protected boolean needLaunchMainActivity() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes all three message types so none fire after destruction.
		handler.removeMessages(3);
		handler.removeMessages(2);
		handler.removeMessages(1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// isAdClicked is set only by openAdLink, so coming back from the ad page leaves the
		// splash.
		if (isAdClicked) {
			skipAd();
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					showAd();
					break;
				case 2:
					// ad timeout
					if (isAdClicked) {
						return;
					}
					skipAd();
					break;
				case 3:
					// Starting at 3, the button shows 3, 2, 1 and 0 one second apart; once the
					// value drops to -1 the next message returns without posting again.
					if (countdownSeconds < 0) {
						return;
					}
					adSkipButton.setText(String.format(getString(R.string.ad_skip_tip), countdownSeconds));
					countdownSeconds--;
					handler.sendEmptyMessageDelayed(3, 1000);
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Decremented only by message 3 and never reset.
	 */
	int countdownSeconds = 3;

	private void initViews() {
		defaultLayout = findViewById(R.id.default_layout);
		adLayout = findViewById(R.id.ad_layout);
		adImageView = (ImageView) findViewById(R.id.ad_image);
		adSkipButton = (TextView) findViewById(R.id.ad_skip_button);
		adImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAdLink();
			}
		});
		adSkipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skipAd();
			}
		});
	}

	private void openAdLink() {
		// Without a link, tapping the ad does nothing and the timeout stays in place.
		if (StringUtils.isEmpty(adLinkUrl)) {
			return;
		}
		isAdClicked = true; // call skipAd when resume
		handler.removeMessages(2); // remove task of time out for close ad layout

		Intent intent = new Intent();
		intent.setClass(this, WebViewActivity.class);
		intent.putExtra("DATA_URL", adLinkUrl);
		intent.putExtra("DATA_TITLE", getString(R.string.loading));
		intent.putExtra("DATA_REFRESH_FUNCTION", true);
		startActivity(intent);
	}

	private void showAd() {
		// isAdShown makes the body of showAd run at most once.
		if (isAdShown) {
			return;
		}
		if (isFinishing()) {
			return;
		}
		isAdShown = true;

		if (StringUtils.isEmpty(adImageUrl)) {
			navigateNext();
			return;
		}

		try {
			defaultLayout.setVisibility(View.GONE);
			adLayout.setVisibility(View.VISIBLE);
			ImageUtils.load(adImageUrl, adImageView, ImageUtils.buildOptions(R.drawable.default_ad));

			// time out for close ad layout
			handler.sendEmptyMessageDelayed(2, 3 * 1000);
			// Sent at once, so the countdown shows 3 as soon as the ad appears.
			handler.sendEmptyMessage(3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void skipAd() {
		handler.removeMessages(3);
		handler.removeMessages(2);
		navigateNext();
	}

	private void requestAdInfo() {
		String url = ApiUrls.AD_ENTRY_URL;
		RequestParams params = new RequestParams(url);
		params.addBodyParameter("type", "entry");
		HttpClient.send(params, adRequestCallback);
	}

	HttpCallback adRequestCallback = new HttpCallback() {
		@Override
		public void onFinished(String response) {
		}

		@Override
		public void onSuccess(String response) {
			// A response that arrives while the splash is finishing is ignored. One that arrives
			// after the two-second mark is stored but never shown, since showAd runs only once.
			if (isFinishing()) {
				return;
			}
			ApiResponse apiResponse = new ApiResponse(response);
			if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
				AdImageBean adImageBean = JSON.parseObject(response, AdImageBean.class);
				// Only the first entry of data is used.
				if (adImageBean != null && adImageBean.getData().size() > 0) {
					adImageUrl = adImageBean.getData().get(0).getUrl();
					adLinkUrl = adImageBean.getData().get(0).getLink_url();
				}
			}
		}
	};

	private void navigateNext() {
		// If logged in, auto-login is requested only when needVerify(this, 1) is true. Otherwise,
		// if checkAutoLogin(true) returns true, auto-login is marked done, the Bluetooth service
		// is started and the locker list opens when needVerify(this, 2) is true; if it returns
		// false, LoginActivity opens, with the auto-login flag when a current user exists.
		if (AccountManager.isLoggedIn()) {
			if (GestureVerifier.needVerify(this, 1)) {
				autoLogin();
			}
		} else {
			boolean autoLoginStarted = AccountManager.checkAutoLogin(true);
			if (autoLoginStarted) {
				AccountManager.markAutoLoginDone();
				startBleService();
				if (GestureVerifier.needVerify(this, 2)) {
					openLockerList();
				}
			} else {
				if (AccountManager.getCurrentUser() != null) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("LoginActivity.ACTION_AUTO_LOGIN", true);
					BaseActivity.setLauncherClass(new ComponentName(this, LoginActivity.class));
					ActivityUtils.start(this, LoginActivity.class, bundle);
				} else {
					BaseActivity.setLauncherClass(new ComponentName(this, LoginActivity.class));
					ActivityUtils.start(this, LoginActivity.class);
				}
			}
		}
		// Every branch ends here, so the splash closes even when no activity was started.
		finish();
	}

	private void autoLogin() {
		AccountManager.setAutoLogin(true);
	}

	private void openLockerList() {
		// The launcher class is set only when SHOW_LOCKER_LIST is on, but the locker list opens
		// either way.
		if (SettingConfig.SHOW_LOCKER_LIST) {
			BaseActivity.setLauncherClass(new ComponentName(this, LockerListActivity.class));
		}
		ActivityUtils.start(SplashActivity.this, LockerListActivity.class);
	}

	private void startBleService() {
		Intent intent = new Intent();
		intent.setClass(this, BleService.class);
		intent.setAction("ACTION_MANUAL_UNLOCK");
		startService(intent);
	}
}
