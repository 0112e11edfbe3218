/*
 * Keeps the signed-in account in preferences (phone, password, user id, token, login status and
 * when it was set, nickname, avatar) and drives login, token checks and logout through static
 * methods. A login checks the phone and password, posts them, stores the credentials and token
 * when the reply code is HH0000, and records the outcome through setLoginStatus. setLoginStatus
 * then schedules the next token check through BleService, turns push on or off, or sends the user
 * back to LoginActivity. checkToken maps the server's reply codes onto the same statuses, while
 * checkAuth and isLoggedIn judge the stored status by its age against TOKEN_PERIOD. A singleton
 * instance sends profile edits through ResultCallback, and doBindMobile depends on unBindMobile
 * having stored the old phone's code first.
 */
package cn.lorbevio.locker.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorbevio.base.utils.ImageUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.ResourceUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.network.NetworkUtils;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.push.PushManager;
import cn.lorbevio.locker.setting.AppSettingConstant;
import cn.lorbevio.locker.utils.DeleteFileHelper;
import cn.lorbevio.locker.widget.SmsCountdown;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;

import java.io.File;
import java.io.InputStream;

public class AccountManager {

	/**
	 * Role code from the last parsed login reply, held only in memory, so it is 0 (common member)
	 * again after the process restarts.
	 */
	private static int mInstallation = 0;
	private static final String KEY_LAST_LOGIN_USERNAME = "KEY_LAST_LOGIN_USERNAME";
	private static final String KEY_LAST_LOGIN_PASSWORD = "KEY_LAST_LOGIN_PASSWORD";
	private static final String KEY_LAST_LOGIN_STATUS = "KEY_LAST_LOGIN_STATUS";
	private static final String KEY_LAST_LOGIN_TIME = "KEY_LAST_LOGIN_TIME";
	public static final String KEY_LAST_TOKEN = "AccountManager.KEY_LAST_TOKEN";
	public static final String KEY_LAST_LOGIN_USER_ID = "AccountManager.KEY_LAST_LOGIN_USER_ID";

	/**
	 * Milliseconds, so CHECK_TOKEN_INTERVAL is taken as seconds: an interval of 3600 gives (3600 +
	 * 300) * 1000 = 3,900,000 ms before a stored status counts as stale.
	 */
	private static final int TOKEN_PERIOD = (AppSettingConstant.CHECK_TOKEN_INTERVAL + 300) * 1000;

	public static final String KEY_OPEN_LOCKER_TWO="KEYMANAGER_TWO";

	/**
	 * Status values stored as longs under KEY_LAST_LOGIN_STATUS and switched on by setLoginStatus
	 * and checkAuth; -1 (the checkAuth default and loginStatus's start value) means no status was
	 * ever saved.
	 */
	public static final int LOGIN_SUCC = 0;
	private static final int LOGIN_FAILED = 1;
	private static final int LOGIN_TIMEOUT = 2;
	private static final int LOGOUT = 3;

	/**
	 * 角色 0普通成员 1操作员 2安装人员，3管理员
	 */
	public static final int COMMON_ACCOUNT = 0;
	public static final int OPERATION = 1;
	public static final int INSTALLATION_ACCOUNT = 2;
	public static final int MANAGER_ACCOUNT = 3;

	public static final String KEY_NICKNAME = "AccountManager.KEY_NICKNAME";
	public static final String KEY_AVATAR = "AccountManager.KEY_AVATAR";

	/**
	 * With nothing stored this returns 0, the same value as LOGIN_SUCC, which is why isLoggedIn
	 * also requires a token and user id.
	 */
	public static long getLastLoginStatus() {
		return PreferenceUtils.getLong(KEY_LAST_LOGIN_STATUS, 0);
	}

	public static String getLastLoginUsername() {
		return PreferenceUtils.getString(KEY_LAST_LOGIN_USERNAME, null);
	}

	/**
	 * Returns the role set by setInstallation, which loginWithCaptcha calls as soon as it parses a
	 * reply, even one that lacks a token.
	 */
	public static int gerInstallation() {
		return mInstallation;
	}

	public static void setInstallation(int installation) {
		mInstallation = installation;
	}

	public static String getNickName() {
		return PreferenceUtils.getString(KEY_NICKNAME, null);
	}

	public static void setNickname(String nickName) {
		PreferenceUtils.setString(KEY_NICKNAME, nickName);
	}

	public static String getAvatar() {
		return PreferenceUtils.getString(KEY_AVATAR, null);
	}

	public static void setAvatar(String avatar) {
		PreferenceUtils.setString(KEY_AVATAR, avatar);
	}

	public static String getLastLoginPassword() {
		return PreferenceUtils.getString(KEY_LAST_LOGIN_PASSWORD, null);
	}

	/**
	 * Mirrors the last status set in this process; logout() writes only the preference, so this
	 * field can differ from the stored value.
	 */
	static long loginStatus = -1;
	/**
	 * Saves the status with the current time on every call, including failures and timeouts, so
	 * the TOKEN_PERIOD window in checkAuth and isLoggedIn restarts from this moment. Only values 0
	 * to 3 trigger further actions.
	 */
	private static void setLoginStatus(long status) {
		loginStatus = status;
		PreferenceUtils.setLong(KEY_LAST_LOGIN_STATUS, status);
		PreferenceUtils.setLong(KEY_LAST_LOGIN_TIME, System.currentTimeMillis());

		GoPlusApplication app = (GoPlusApplication) GoPlusApplication.getApplication();
		switch((int) status) {
			case LOGIN_SUCC:{
				// Success re-arms the regular token check, so each HH0000 from checkToken
				// schedules the next check.
				scheduleCheckToken(AppSettingConstant.CHECK_TOKEN_INTERVAL);
				PushManager.enablePush(true);
				break;
			}
			case LOGIN_FAILED:{
				// Redirects only when the app is in the foreground and PlatformUtils reports true
				// for LoginActivity; it then closes every activity and shows the auth-invalid
				// message. Push is turned off in every case.
				if(!PlatformUtils.isRunOnBackground(app)) {
					if(PlatformUtils.isRunOnBackground(app, LoginActivity.class)) {
						app.exitActivitys();
						PlatformUtils.startActivity(app, LoginActivity.class);
						Toast.makeText(app, R.string.login_error_auth_invalidate, Toast.LENGTH_LONG).show();
					}
				}
				PushManager.enablePush(false);
				break;
			}
			case LOGIN_TIMEOUT:{
				//bleService回去follow this login result
				scheduleCheckToken(AppSettingConstant.CHECK_TOKEN_RETRY_INTERVAL);
				break;
			}
			case LOGOUT:{
				// Removing the password means a later doAutoLogin passes a null password, and
				// loginWithCaptcha then fails its empty-password check without a request.
				PreferenceUtils.setString(KEY_LAST_LOGIN_PASSWORD, null);

				if(!PlatformUtils.isRunOnBackground(app)) {
					app.exitActivitys();
					PlatformUtils.startActivity(app, LoginActivity.class);
					Toast.makeText(app, R.string.login_error_in_other_place, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public static String currentUserId() {
		return PreferenceUtils.getString(KEY_LAST_LOGIN_USER_ID, null);
	}

	public static String token() {
		return PreferenceUtils.getString(KEY_LAST_TOKEN, null);
	}

	/**
	 * This function is resided on Token and Checktoken
	 * Note include logout logic
	 */
	public static boolean checkAuth() {
		return checkAuth(false);
	}

	/**
	 * 
	 * @param lauchMain Allow to direct to main page in login page when login done
	 * @return true if succ otherwise false
	 */
	public static boolean checkAuth(boolean lauchMain) {
		// The do/while(false) lets the empty-user-id case break straight to returning false. A
		// fresh LOGIN_SUCC or LOGIN_TIMEOUT returns true, and a stale one starts an auto login and
		// returns false while the result arrives later. Any other stored status opens the login
		// screen, and -1 just returns false. Example: LOGIN_TIMEOUT saved 100 s ago gives true.
		boolean result = false;

		do {
			String curUserId = currentUserId();
			// logout() stores an empty user id, so after a logout this check returns false before
			// the stored LOGOUT status is read.
			if(TextUtils.isEmpty(curUserId)) {
				break;
			}

			long lastLoginStatus = PreferenceUtils.getLong(KEY_LAST_LOGIN_STATUS, -1);
			long lastLoginTime = PreferenceUtils.getLong(KEY_LAST_LOGIN_TIME, 0);
			// True once more time than TOKEN_PERIOD has passed since the last setLoginStatus call.
			boolean tokenOutDate = (System.currentTimeMillis() - lastLoginTime) > TOKEN_PERIOD;
			LogUtils.d("token是否有效：" + tokenOutDate);
			if(lastLoginStatus == LOGIN_SUCC) {
				if(tokenOutDate) {
					doAutoLogin(lauchMain);
				} else {
					result = true;
				}
			} else if (lastLoginStatus == LOGIN_TIMEOUT) {
				if(!tokenOutDate) {
					result = true;
				} else {
					doAutoLogin(lauchMain);
				}
			} else if (lastLoginStatus != -1) {
				// Reached for LOGIN_FAILED or a LOGOUT that still has a user id; this branch sets
				// launch-main to true instead of taking it from lauchMain.
				GoPlusApplication app = (GoPlusApplication) GoPlusApplication.getApplication();
				app.exitActivitys();
				Bundle bundle = new Bundle();
				bundle.putBoolean("LoginActivity.ACTION_LAUNCH_MAIN", true);
				PlatformUtils.startActivity(GoPlusApplication.getApplication(), LoginActivity.class, bundle);
			}

			if(!result) {
				LogUtils.d("没有授权");
			}
		} while(false);

		return result;
	}
	/**
	 * Only opens LoginActivity with the auto-login flag and the stored phone and password; the
	 * login itself happens there. The bundle keys are plain strings that LoginActivity must read
	 * under the same names.
	 */
	public static void doAutoLogin(boolean lauchMain) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("LoginActivity.ACTION_AUTO_LOGIN", true);
		bundle.putString("LoginActivity.KEY_USERNAME", PreferenceUtils.getString(KEY_LAST_LOGIN_USERNAME, null));
		bundle.putString("LoginActivity.KEY_PASSWORD", PreferenceUtils.getString(KEY_LAST_LOGIN_PASSWORD, null));
		bundle.putBoolean("LoginActivity.ACTION_LAUNCH_MAIN", lauchMain);

		PlatformUtils.startActivity(GoPlusApplication.getApplication(), LoginActivity.class, bundle);
	}

	/**
	 * A login without an image captcha; sign and captcha are ignored when needCaptcha is false.
	 */
	public static void login(final String username, final String password, final LoginCallback callback) {
		loginWithCaptcha(username, password, false, null, null, callback);
	}

	/**
	 * Logs in with phone and password; when the server asks for an image captcha, the captcha's
	 * sign and the typed code go along.
	 */
	public static void loginWithCaptcha(final String username, final String password, boolean needCaptcha, String sign,
			String captcha, final LoginCallback callback) {
		boolean succ = true;
		String msg = null;
		// An invalid phone or an empty password fails without a request: it calls onFailure with
		// the hint and then sets LOGIN_FAILED, which can open the login screen.
		if(!StringUtils.isValidPhone(username)) {
			msg = ResourceUtils.getString(R.string.username_invalidation_hint);
			succ = false;
		} else if(TextUtils.isEmpty(password)) {
			msg = ResourceUtils.getString(R.string.password_empty_hint);
			succ = false;
		}

		if(succ) {
			final String url = Urls.LOGIN;
			RequestParams params = new RequestParams();
			// The account and the fixed source value go in the query string, and the password goes
			// in the body.
			params.addQueryStringParameter("account", username);
			params.addBodyParameter("password", password);
			params.addQueryStringParameter("source", "24");
			if (needCaptcha) {
				params.addQueryStringParameter("sign", sign);
				params.addQueryStringParameter("image_code", captcha);
			}

			NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {
				public void onSucc(String result) {
					boolean succ = false;
					String msg = "";
					Response response = new Response(result);
					String rtlCode = response.getReturnCode();

					// HH0000 is the success code; the fields sit in a nested "data" object inside
					// the reply's data.
					if("HH0000".equals(rtlCode)) {
						JSONObject data = response.getDatas();

						// If the reply is HH0000 but has no data, or lacks a token or user id,
						// succ stays false and onFailure gets an empty message.
						if(data != null) {
							try {
								JSONObject datas = data.getJSONObject("data");
								String token = datas.getString("access_token");
								String userId = datas.getString("user_id");
								String userToken = datas.getString("access_token");
								String userName = datas.getString("name");
								String phone = datas.getString("mobile");
								String headImage = datas.getString("header_img");
								int rolecode=datas.getIntValue("role_code");//获取用户角色  0普通成员 1操作员 2安装人员 3管理员

								setInstallation(rolecode);

								// Credentials, user id and token are saved only when both the
								// token and the user id are present, and the keys are loaded again
								// for this account. The password is stored exactly as typed.
								if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(userId) &&
									!TextUtils.isEmpty(token)) {
									PreferenceUtils.setString(KEY_LAST_LOGIN_USERNAME, username);
									PreferenceUtils.setString(KEY_LAST_LOGIN_PASSWORD, password);
									PreferenceUtils.setString(KEY_LAST_LOGIN_USER_ID, userId);
									PreferenceUtils.setString(KEY_LAST_TOKEN, token);
									succ = true;
									KeyManager.getInstance().init();
								}
							} catch (Exception e) {
								e.printStackTrace();
								LogUtils.d("登录返回数据解析失败：" + e);
								// A malformed reply is reported to the caller as a network
								// exception.
								msg = ResourceUtils.getString(R.string.login_error_network_exception);
							}

						} 
					} else {
						msg = response.getErrorMsg();
					}

					// The status is saved before the callback runs, so the callback sees the new
					// status, and on failure the login screen may already be opening.
					if(succ) {
						setLoginStatus(LOGIN_SUCC);
					} else {
						setLoginStatus(LOGIN_FAILED);
					}

					if(callback != null) {
						if(succ) {
							callback.onSuccess();
						} else {
							callback.onFailure(msg);
						}
					}
				}

				// A transport failure calls the callback first and sets LOGIN_FAILED afterwards.
				public void onfailed(String msg) {
					if(callback != null) {
						callback.onFailure(ResourceUtils.getString(R.string.login_error_network_exception));
					}
					setLoginStatus(LOGIN_FAILED);
				}
			});
		} else {
			if(callback != null) {
				callback.onFailure(msg);
			} 
			setLoginStatus(LOGIN_FAILED);
		}

	}

	/**
	 * Delivers the interval unchanged to BleService as an intent extra, under the schedule-token
	 * action, through startService.
	 */
	public static void scheduleCheckToken(int checkTokenInterval) {
		Intent intent = new Intent();
		intent.setClass(GoPlusApplication.getApplication(), BleService.class);
		intent.setAction("BleService.ACTION_SCHEDULE_TOKEN");
		intent.putExtra("BleService.PARAM_TOKEN_INTERVAL_TIME", checkTokenInterval);
		GoPlusApplication.getApplication().startService(intent);
	}

	/**
	 * First marks a timeout, which re-arms the retry check and refreshes the status time, then
	 * logs in again with the stored credentials and no callback. If the password was cleared, that
	 * login fails its own check and sets LOGIN_FAILED.
	 */
	public static void doHandleTokenTimeOut() {
		setLoginStatus(LOGIN_TIMEOUT);

		String username = getLastLoginUsername();
		String password = getLastLoginPassword();
		login(username, password, null);
	}


	//check auth
	public static void checkToken() {
		final String token = token();
		// Only a null token skips the request; the empty string that logout() stores takes the
		// request path.
		if(token == null) {
			setLoginStatus(LOGIN_FAILED);
		} else{
			final String url = Urls.CHECK_TOKEN;
			NetworkUtils.requestUrl(url, null, new NetworkUtils.NetworkCallback() {
				public void onSucc(String result) {
					Response response = new Response(result);
					String rtlCode = response.getReturnCode();

					// HH0000 keeps the session and re-arms the check, HH1006 triggers a re-login,
					// HH1007 means the account logged in elsewhere, and any other code fails.
					if("HH0000".equals(rtlCode)) {
						setLoginStatus(LOGIN_SUCC);
					} else if("HH1006".equalsIgnoreCase(rtlCode)) {
						doHandleTokenTimeOut();
					} else if("HH1007".equalsIgnoreCase(rtlCode)) {
						setLoginStatus(LOGOUT);
					} else {
						setLoginStatus(LOGIN_FAILED);
					}
				}

				public void onfailed(String msg) {
					// When the server cannot be reached, the status becomes LOGIN_TIMEOUT instead
					// of a failure, so the user stays signed in and a retry check is scheduled.
					setLoginStatus(LOGIN_TIMEOUT);
				}
			});
		}
	}

	/**
	 * Writes LOGOUT and a time of 0 directly instead of through setLoginStatus, so no token check
	 * is scheduled and no logged-elsewhere message shows. Values are cleared to empty strings, not
	 * null, and the last phone is kept. The activities are closed and the login screen started
	 * before the avatar is reset and the cached images are deleted.
	 */
	public static void logout(){
		PreferenceUtils.setLong(KEY_LAST_LOGIN_STATUS, LOGOUT);
		PreferenceUtils.setLong(KEY_LAST_LOGIN_TIME, 0);
		PreferenceUtils.setString(KEY_LAST_LOGIN_PASSWORD, "");
		PreferenceUtils.setString(KEY_LAST_TOKEN, "");
		PreferenceUtils.setString(KEY_LAST_LOGIN_USER_ID, "");
		PreferenceUtils.setString(KEY_NICKNAME, "");
		PreferenceUtils.setInt(KEY_UPDATE, 0);
		PreferenceUtils.setInt("frequently", 0);
		PreferenceUtils.setString("PARAM_FREQUENTLY_USED_LOCKER", "");
		KeyManager.getInstance().logout();
		GoPlusApplication.getApplication().exitActivitys();
		PlatformUtils.startActivity(GoPlusApplication.getApplication(), LoginActivity.class);
		setAvatar("");
		File file = ImageUtils.getInternalCacheDirImage(GoPlusApplication.getApplication());
		DeleteFileHelper.RecursionDeleteFile(file);
		ImageUtils.clearCache();
		PushManager.enablePush(false);
	}

	public static String getToken() {
		return token();
	}

	public static String getUserId() {
		return currentUserId();
	}

	/**
	 * The phone number the user logs in with.
	 */
	public static String getPhone() {
		return getLastLoginUsername();
	}

	public static String getUserPhone() {
		return getLastLoginUsername();
	}

	public static String getMobile() {
		return getLastLoginUsername();
	}

	public static String getUserMobile() {
		return getLastLoginUsername();
	}

	public static String getSavedUsername() {
		return getLastLoginUsername();
	}

	public static String getSavedPassword() {
		return getLastLoginPassword();
	}

	public static String getLoginPassword() {
		return getLastLoginPassword();
	}

	/**
	 * getUserName through saveName read or write the same nickname preference as getNickName and
	 * setNickname.
	 */
	public static String getUserName() {
		return getNickName();
	}

	public static String getNickname() {
		return getNickName();
	}

	public static void setUserName(String name) {
		setNickname(name);
	}

	public static void saveName(String name) {
		setNickname(name);
	}

	/**
	 * The user who logged in last, or null when nobody has.
	 */
	public static String getCurrentUser() {
		String username = getLastLoginUsername();
		// Maps an empty stored phone to null as well as a missing one.
		return TextUtils.isEmpty(username) ? null : username;
	}

	/**
	 * Logged in: the last login succeeded, a token is stored and it is not older than the check
	 * interval plus 300 s.
	 */
	public static boolean isLoggedIn() {
		// Unlike checkAuth, a fresh LOGIN_TIMEOUT counts as logged out here, and nothing is
		// started. After logout() the empty token and user id make this false.
		if (TextUtils.isEmpty(token()) || TextUtils.isEmpty(currentUserId())) {
			return false;
		}
		long lastLoginTime = PreferenceUtils.getLong(KEY_LAST_LOGIN_TIME, 0);
		boolean tokenOutDate = (System.currentTimeMillis() - lastLoginTime) > TOKEN_PERIOD;
		return getLastLoginStatus() == LOGIN_SUCC && !tokenOutDate;
	}

	/**
	 * As isLoggedIn(); when not logged in and launchLogin is set, the login screen opens.
	 */
	public static boolean isLoggedIn(boolean launchLogin) {
		boolean loggedIn = isLoggedIn();
		if (!loggedIn && launchLogin) {
			// Opens LoginActivity in auto-login mode with the stored credentials.
			showLogin(true);
		}
		return loggedIn;
	}

	/**
	 * Process-wide, and set only by markAutoLoginDone; checkAutoLogin does not set it, so each
	 * call before that mark starts another login.
	 */
	private static boolean autoLoginDone = false;

	/**
	 * With stored credentials (and auto login not yet done in this process), logs in with them in
	 * the background and returns true; the keys are fetched again once it succeeds.
	 */
	public static boolean checkAutoLogin(final boolean launchMain) {
		final String username = getLastLoginUsername();
		String password = getLastLoginPassword();
		if (autoLoginDone || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			return false;
		}
		// The outcome still passes through setLoginStatus inside loginWithCaptcha, so a failure
		// can open the login screen even though onFailure does nothing here.
		login(username, password, new LoginCallback() {
			@Override
			public void onSuccess() {
				// Runs after loginWithCaptcha has already re-initialised KeyManager for the new
				// account.
				KeyManager.getInstance().refreshKeys();
			}

			@Override
			public void onFailure(String msg) {
			}
		});
		return true;
	}

	public static void markAutoLoginDone() {
		autoLoginDone = true;
	}

	/**
	 * Opens the login screen, which logs in again with the stored credentials.
	 */
	public static void setAutoLogin(boolean launchMain) {
		// setAutoLogin and showLogin are both aliases of doAutoLogin.
		doAutoLogin(launchMain);
	}

	public static void showLogin(boolean launchMain) {
		doAutoLogin(launchMain);
	}

	public static boolean checkLogin(boolean launchMain) {
		// checkLogin is an alias of checkAuth with the same launch-main flag.
		return checkAuth(launchMain);
	}

	public static void logout(Context context) {
		// The context is not used; this and the two methods below all lead to logout().
		logout();
	}

	public static void signOut() {
		logout();
	}

	public static void clearAccount() {
		logout();
	}

	/**
	 * Shows or hides the typed password and switches the eye icon to match.
	 */
	public static void togglePasswordVisibility(EditText passwordEdit, ImageView icon) {
		// Reads the current state from the transformation class, so the view's initial
		// transformation decides what the first toggle does.
		boolean hidden = passwordEdit.getTransformationMethod() instanceof PasswordTransformationMethod;
		if (hidden) {
			passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			icon.setImageResource(R.drawable.account_display_pwd);
		} else {
			passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
			icon.setImageResource(R.drawable.account_hide_pwd);
		}
		// Moves the cursor back to the end of the text after the transformation changes.
		passwordEdit.setSelection(passwordEdit.getText().length());
	}

	public static void toggleDisplay(EditText passwordEdit, ImageView icon) {
		togglePasswordVisibility(passwordEdit, icon);
	}

	/**
	 * Sent as the decimal "type" field by sendSmsCode.
	 */
	public static final int SMS_TYPE = 0;
	public static final int SMS_TYPE_CHANGE_MOBILE = 1;

	/** The sign of the image captcha shown last; sendSmsCode sends it with the typed code. */
	private static String captchaSign;

	/**
	 * Shows a new image captcha: asks the server for a sign, then loads the image of that sign.
	 */
	public static void loadCaptcha(final Activity activity, final ImageView imageView) {
		// Two steps: the sign request, then an image download on a new thread, because network I/O
		// is not allowed on the main thread. The sign is stored before the image loads, so
		// sendSmsCode uses the new sign even if the download then fails.
		HttpClient.request(new org.xutils.http.RequestParams(ApiUrls.CAPTCHA_SIGN_URL), new HttpCallback() {
			@Override
			public void onSuccess(String response) {
				ApiResponse apiResponse = new ApiResponse(response);
				JSONObject data = apiResponse.getData();
				// On a rejected reply, or one with no data, the previous sign stays in
				// captchaSign.
				if (!"HH0000".equalsIgnoreCase(apiResponse.getCode()) || data == null) {
					Toast.makeText(activity, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
					return;
				}
				captchaSign = data.getString("sign");
				final String url = ApiUrls.CAPTCHA_IMAGE_URL + "?sign=" + captchaSign;
				new Thread() {
					public void run() {
						try {
							InputStream is = HttpClient.openConnection(url).getInputStream();
							// decodeStream returns null for data it cannot decode, and the view
							// then shows no image.
							final Bitmap bitmap = BitmapFactory.decodeStream(is);
							is.close();
							// The bitmap is handed to the UI thread because views may be touched
							// only there.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									imageView.setImageBitmap(bitmap);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}

			@Override
			public void onFinished(String error) {
				Toast.makeText(activity, R.string.login_error_network_exception, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Asks the server to text a code to phone, with the captcha shown last and the typed
	 * captcha code. On success the send time is kept under timeKey and smsButton counts down;
	 * otherwise the server's message shows and a new captcha is loaded.
	 */
	public static void sendSmsCode(final Activity activity, String phone, int type, String captcha, final TextView smsButton,
			final ImageView captchaImage, final String timeKey) {
		org.xutils.http.RequestParams params = new org.xutils.http.RequestParams(ApiUrls.REQUEST_SMS_CODE_URL);
		params.addBodyParameter("mobile", phone);
		// captchaSign holds whatever the last accepted sign request stored, and stays null until
		// one succeeds.
		params.addBodyParameter("sign", captchaSign);
		params.addBodyParameter("image_code", captcha);
		params.addBodyParameter("type", String.valueOf(type));
		HttpClient.request(params, new HttpCallback() {
			@Override
			public void onSuccess(String response) {
				ApiResponse apiResponse = new ApiResponse(response);
				if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
					// The time is saved under the caller's key so each screen can track its own
					// send time.
					PreferenceUtils.setLong(timeKey, System.currentTimeMillis());
					new SmsCountdown(smsButton).start();
				} else {
					Toast.makeText(activity, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
					loadCaptcha(activity, captchaImage);
				}
			}

			@Override
			public void onFinished(String error) {
				Toast.makeText(activity, R.string.login_error_network_exception, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Created eagerly; the only per-instance state is unbindVerifyCode, which every caller of
	 * getInstance shares.
	 */
	private static final AccountManager INSTANCE = new AccountManager();

	/** The old code unBindMobile keeps for the doBindMobile that follows. */
	private String unbindVerifyCode;

	public static AccountManager getInstance() {
		return INSTANCE;
	}

	/**
	 * common/user/edit.do. The name is kept here once the server took it. The callback gets
	 * onCallback(what, 0, reply) on success and onCallback(what, 1, message) otherwise, as for
	 * setPasswd and doBindMobile.
	 */
	public void setUserName(final String name, final ResponseCallback callback) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("name", name);
		// onServerSuccess runs only for an HH0000 reply, so the local nickname changes only after
		// the server accepted it. The one-argument setUserName call resolves to the static
		// overload.
		ApiClient.request(ApiUrls.CHANGE_USER_NAME, params, new ResultCallback(callback) {
			@Override
			void onServerSuccess() {
				setUserName(name);
			}
		});
	}

	/**
	 * common/user/edit_pwd.do for the account of mobile; the server checks oldPassword first.
	 */
	public void setPasswd(String mobile, String oldPassword, String password, ResponseCallback callback) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("mobile", mobile);
		params.addBodyParameter("old_password", oldPassword);
		params.addBodyParameter("password", password);
		// The stored login password is left as it was; only a later loginWithCaptcha overwrites
		// it.
		ApiClient.request(ApiUrls.CHANGE_PASSWORD, params, new ResultCallback(callback));
	}

	/**
	 * Keeps the code sent to the old phone; doBindMobile sends it with the new phone.
	 */
	public void unBindMobile(String oldVerifyCode, ResponseCallback callback) {
		// Makes no request; it only stores the code on this shared instance until the next call
		// replaces it.
		unbindVerifyCode = oldVerifyCode;
	}

	/**
	 * common/user/edit_mobile.do: the old phone's code, the new phone and its code.
	 */
	public void doBindMobile(String mobile, String verifyCode, ResponseCallback callback) {
		RequestParams params = new RequestParams();
		// Sends whatever unBindMobile stored last, so the two calls must happen in that order on
		// the singleton.
		params.addBodyParameter("old_verify_code", unbindVerifyCode);
		params.addBodyParameter("mobile", mobile);
		params.addBodyParameter("verify_code", verifyCode);
		ApiClient.request(ApiUrls.CHANGE_MOBILE, params, new ResultCallback(callback));
	}

	/**
	 * Turns a reply into onCallback(what, 0, reply) when its code is HH0000 and into
	 * onCallback(what, 1, message) otherwise.
	 */
	private static class ResultCallback extends ResponseCallback {
		/**
		 * Called on every path without a null check, so it must not be null.
		 */
		private final ResponseCallback callback;

		ResultCallback(ResponseCallback callback) {
			this.callback = callback;
		}

		/**
		 * A hook that runs before the wrapped callback is told of success; only setUserName
		 * overrides it.
		 */
		void onServerSuccess() {
		}

		@Override
		public void onCallback(int what, int result, Object ret) {
			// A result of 0 means a reply arrived and ret is its text. Any other result is
			// forwarded as 1 with ret unchanged and never parsed. Example: a reply whose code is
			// not HH0000 becomes onCallback(what, 1, its message).
			ApiResponse response = result == 0 ? new ApiResponse((String) ret) : null;
			if (response != null && "HH0000".equalsIgnoreCase(response.getCode())) {
				onServerSuccess();
				callback.onCallback(what, 0, ret);
			} else {
				callback.onCallback(what, 1, response != null ? response.getMessage() : ret);
			}
		}
	}

	/**
	 * Reset to 0 by logout().
	 */
	public static final String KEY_UPDATE="LockerListActivity.KEY_UPDATE";

	/**
	 * loginWithCaptcha calls exactly one of these per attempt, and only when a callback was given.
	 */
	public interface LoginCallback {
		void onSuccess();
		void onFailure(String msg);
	}

}
