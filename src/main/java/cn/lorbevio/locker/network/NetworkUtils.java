/*
 * Wraps xUtils HttpUtils for the app's server calls. Every requestUrl overload ends in the
 * five-argument one, which POSTs with the phone serial, user id and token added, logs out on
 * session-error codes, calls the callback, then records a statistics event whose id ends in 01 for
 * HH0000, 03 for other codes or 02 for a transport failure. downloadFile fetches a file to a path,
 * and uploadLockerPower stores the time of each lock's last accepted battery upload in
 * preferences.
 */
package cn.lorbevio.locker.network;

import android.text.TextUtils;
import android.widget.Toast;

import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.account.LoginActivity;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.utils.LogUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class NetworkUtils {
	
	/**
	 * Connection timeout in milliseconds, used for every request and download that names no other.
	 */
	public static int CONNECTION_TIMEOUT = 30000;
	private static String USER_AGENT = "ble-lock-app-android";
	
	/**
	 * The two-argument requestUrl passes 0 rather than this value.
	 */
	public static long DEFAULT_CACHE_EXPIRY_TIME = 30 * 1000;
	
	/**
	 * No caching and the default timeout.
	 */
	public static void requestUrl(String url, RequestParams params, NetworkCallback callback) {
		requestUrl(url, params, callback, 0);
	}
	
	public static abstract class NetworkCallback {
		public abstract void onSucc(String result);
		public abstract void onfailed(String msg);
	}
	
	/**
	 * Deletes any existing target first, so an old file at that path is not reported as this
	 * download.
	 */
	public static void downloadFile(String url, final String target, final NetworkCallback callback) {
		HttpUtils httpUtils = new HttpUtils(CONNECTION_TIMEOUT, USER_AGENT);
		cn.lorbevio.base.utils.LogUtils.d("download file:" + url + ", to " + target);
		File targetFile = new File(target);
		targetFile.delete();
		httpUtils.download(url, target, true, new RequestCallBack<File>() {
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				boolean succ = false;
				// Success only when the result is an existing regular file; otherwise onfailed
				// gets an empty message.
				if( responseInfo != null && responseInfo.result != null && responseInfo.result.isFile()) {
					succ = true;
					if( callback != null ) {
						callback.onSucc(responseInfo.result.getAbsolutePath());
					}
				}
				if( !succ ) {
					if( callback != null ) {
						callback.onfailed("");
					}
				}
			}
			
			@Override
			public void onFailure(HttpException e, String s) {
				if( callback != null ) {
					callback.onfailed(s);
				}
			}
		});
	}
	
	public static void requestUrl(final String url, RequestParams params, final NetworkCallback callback, long cacheExpiryTime) {
		requestUrl(url, params, callback, cacheExpiryTime, CONNECTION_TIMEOUT);
	}

	public static void requestUrl(final String url, RequestParams params, final NetworkCallback callback, long cacheExpiryTime, int timeout) {

		// A null prefix means no statistics events are recorded for this URL.
		final String eventIdFirstPart = Urls.toEventId(url);
    	final HashMap<String,String> extra = new HashMap<String,String>();
		HttpUtils httpUtils = new HttpUtils(timeout, USER_AGENT);
		// A new HttpUtils is built per call, so the expiry applies only to this request.
		httpUtils.configCurrentHttpCacheExpiry(cacheExpiryTime);
		cn.lorbevio.base.utils.LogUtils.d("Request:" + url);
		if (params == null) {
			params = new RequestParams();
		}
		// Adds to the caller's params object itself, so a reused object gains the same parameters
		// again.
		params.addQueryStringParameter("phone_sn", PlatformUtils.id(GoPlusApplication.getApplication()));
        
		final RequestParams mFinalParams = params;
		
		String userId = AccountManager.currentUserId();
		String token = AccountManager.token();
		// The mvp login screens keep their session in LockManager; the lock screens they open
		// call here too.
		if (TextUtils.isEmpty(token)) {
			userId = LockManager.getInstance().getUserId();
			token = LockManager.getToken();
		}
		// Empty values are left out rather than sent blank.
		if( !TextUtils.isEmpty(userId) ) {
			params.addQueryStringParameter("user_id", userId);
		}
		if( !TextUtils.isEmpty(token) ) {
			params.addQueryStringParameter("access_token", token);
		}
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				cn.lorbevio.base.utils.LogUtils.d("Request:" + url);
				cn.lorbevio.base.utils.LogUtils.d("  result:" + result);
				Response response = new Response(result);
				String rtlCode = response.getReturnCode();
				// Both codes log out; CM0001 also shows a toast and opens LoginActivity, and the
				// callback still runs afterwards in either case.
				if("CM0003".equalsIgnoreCase(rtlCode)) {
					// 未登录或登录过期
					AccountManager.logout();
				} else if ("CM0001".equalsIgnoreCase(rtlCode)) {
					// 可能在别的地方有登录过，强制切换到登录首页
					AccountManager.logout();
					Toast.makeText(GoPlusApplication.getApplication(), R.string.login_error_in_other_place, Toast.LENGTH_LONG).show();
					PlatformUtils.startActivity(GoPlusApplication.getApplication(), LoginActivity.class);
				}
				if (callback != null) {
					// Callback exceptions are caught so the statistics step below still runs.
					try {
						callback.onSucc(result);
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				if("HH0000".equalsIgnoreCase(rtlCode)) {
					if (eventIdFirstPart != null) {
						StatisticUtil.onEvent(eventIdFirstPart + "01", extra);
					}
				} else {
					// On a non-HH0000 reply every parameter except password, access_token and
					// pwd_text is logged.
					List<NameValuePair> lists = mFinalParams.getQueryStringParams();
					if (lists != null) {
						for (NameValuePair pair : lists) {
							if (!pair.getName().equals("password") && !pair.getName().equals("access_token")
									&& !pair.getName().equals("pwd_text")) {
								String log = "";
								log += pair.getName() + ":" + pair.getValue();
								LogUtils.d("params:" + log);
							}
						}
					}
					LogUtils.d("result:" + result);
					extra.put("id", rtlCode);
					if (eventIdFirstPart != null) {
						StatisticUtil.onEvent(eventIdFirstPart + "03", extra);
					}
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {
				cn.lorbevio.base.utils.LogUtils.d("  Failed:" + s + ", " + e.getMessage());
				if (callback != null) {
					try {
						callback.onfailed(s);
					} catch(Exception ex) {}
				}
				
				// The failure event records the exception code and message.
				extra.put("id", e.getExceptionCode() + "");
				extra.put("desc", e.getMessage());
				if (eventIdFirstPart != null) {
					StatisticUtil.onEvent(eventIdFirstPart + "02", extra);
				}
			}
		});
	}
	
	/**
	 * Skips an empty lock id; power is sent as a decimal string.
	 */
	public static void uploadLockerPower(final String lockId, int power) {
		if( TextUtils.isEmpty(lockId) ) {
			return;
		}
		cn.lorbevio.base.utils.LogUtils.d("上传电量：" + lockId + ", " + power);
		String url = Urls.UPLOAD_LOCKER_POWER;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("lock_id", lockId);
		params.addQueryStringParameter("power",  power + "");
		NetworkUtils.requestUrl(url, params, new NetworkCallback() {
			@Override
			public void onSucc(String result) {
				Response response = new Response(result);
				String rtlCode = response.getReturnCode();
				if ("HH0000".equalsIgnoreCase(rtlCode)) {
					// Stores under a per-lock key, e.g. lock "A1" gives "lastUpdatePowerTime.A1";
					// failures leave the old time.
					PreferenceUtils.setLong("lastUpdatePowerTime." + lockId, System.currentTimeMillis());
				}
			}
			@Override
			public void onfailed(String msg) {}
		});
	}
	
	private List<HttpHandler> handlers = Collections .synchronizedList(new ArrayList<HttpHandler>());
	
}
