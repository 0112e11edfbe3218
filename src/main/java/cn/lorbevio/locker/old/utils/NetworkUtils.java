/*
 * Checks device connectivity and downloads a file with the lidroid xUtils HttpUtils client. Each
 * download builds its own client with the shared timeout and user agent, and the outcome is
 * reported through NetworkCallback.
 */
package cn.lorbevio.locker.old.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lidroid.xutils.HttpUtils;

import cn.lorbevio.locker.utils.log.Logger;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {
	private List<HttpHandler> handlers = Collections.synchronizedList(new ArrayList<HttpHandler>());
	public static int CONNECTION_TIMEOUT = 30000;
	/**cache失效时间（三十秒）*/
	public static long DEFAULT_CACHE_EXPIRY_TIME = 30000;
	private static String USER_AGENT = "ble-lock-app-android";

	/**
	 * True as soon as any network from getAllNetworkInfo is CONNECTED. False when the service, the
	 * array or every entry fails that test.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manger = (ConnectivityManager) context
				.getSystemService(context.CONNECTIVITY_SERVICE);
		if (manger != null) {
			NetworkInfo[] info = manger.getAllNetworkInfo();
			if (info != null) {
				for (NetworkInfo network : info) {
					if (network.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}

		return false;
	}
	public static abstract class NetworkCallback{
		public abstract void onfailed(String msg);
		public abstract void onSucc(String path);
	}
	public static void downloadFile(final String host, final String filePath, final  NetworkCallback callback) {
		HttpUtils httpUtils = new HttpUtils(CONNECTION_TIMEOUT,USER_AGENT);

		Logger.debug("download file:" + host + ", to " + filePath);
		File file = new File(filePath);
		// Any file already at filePath is removed before the download starts.
		file.delete();
		httpUtils.download(host, filePath, true, new RequestCallBack<File>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				if (callback != null) {
					callback.onfailed(msg);
				}
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				// Success needs a non-null result that is a regular file. Anything else calls
				// onfailed with an empty message, so failures here carry no text.
				boolean success = false;
				if (responseInfo != null && responseInfo.result != null && responseInfo.result.isFile()) {
					success = true;
					if (callback != null) {
						callback.onSucc(responseInfo.result.getAbsolutePath());
					}
				}
				if (!success) {
					if (callback != null) {
						callback.onfailed("");
					}
				}
			}

		});
	}

}
