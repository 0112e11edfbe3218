/*
 * Asks the update server for the latest app version and, based on the mode passed to checkUpdate,
 * the server's force flag and the installed versionCode, shows a forced, optional or ignorable
 * update dialog, or a toast or message. The download buttons open WebViewActivity on the server's
 * download URL. A second path downloads the APK on a background thread: the thread writes progress
 * and posts messages to handler, which updates mdialog and then starts the system installer. An
 * optional CallBack is fired after most outcomes are shown.
 */
package cn.lorbevio.locker.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import cn.lorbevio.base.WebViewActivity;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.network.NetworkUtils;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateManager
{

	public static final String TAG = "UpdateManager";
	/**
	 * Preference key holding a version code the user chose to ignore; only the select == 1 path
	 * reads it.
	 */
	private static final String IGNORE_VERSION = "UpdateManager.IGNORE_VERSION"; // 忽略版本

	private Context mContext;

	/**
	 * Mode passed to checkUpdate: 1 prompts with an ignore option and stays quiet when up to date;
	 * 2 also reports "already latest"; any other value takes the plain optional-update path.
	 */
	int select;

	private String mDonwloadUrl; // 新版本下载路径

	/**
	 * Server version compared with the installed versionCode; -1 skips every dialog and the
	 * callback.
	 */
	private int mVersion; // 新版本版本号

	String mDescription; // 新版本描述

	int presentversionCode; // 当前应用 versionCode

	MaterialDialog mdialog; // 下载进度弹窗

	private Thread mThread;

	/**
	 * Percent written by the download thread and read by handler on message 1.
	 */
	private int progress = 0;

	/**
	 * Set by the cancel button; the download loop checks it after each written chunk.
	 */
	private boolean isInterceptDownload = false; // 是否中断下载

	private int forceUpdate = 1;

	int numbers;

	public UpdateManager(Context context)
	{
		mContext = context;
	}

	/**
	 * Returns at once; the server reply arrives later in mHttpCallback, which reads select to pick
	 * the dialog.
	 */
	public void checkUpdate(int number)
	{
		select = number;
		String url = Urls.UPDATE_VERSION;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("app_id", "cn.lorbevio.locker");
		params.addQueryStringParameter("app_os", "1");
		NetworkUtils.requestUrl(url, params, mHttpCallback);
	}
	MaterialDialog mUpdateiDalog;

	private CallBack callBack;
	public interface CallBack {
		void post();
	}

	public void setCallBack(CallBack callBack){
		this.callBack = callBack;
	}
	/**
	 * Some outcomes end without this call: missing data, version -1, an ignored or older server
	 * version in mode 1, and exceptions.
	 */
	public void getCallBack() {
        if (callBack != null) {
            callBack.post();
        }
    }

	// 弹出用户升级选择 dialog
	private void showUpdateDialog()
	{
		// The callback fires as soon as the dialog is shown, not after the user picks a button.
		mUpdateiDalog = new DialogBuilder(mContext).title(R.string.update_version).content(mDescription)
				.positiveText(R.string.download).negativeText(R.string.cancel)
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						materialDialog.dismiss();
					}
				})
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						materialDialog.dismiss();
						showDownloadWebView();
					}
				}).build();
		mUpdateiDalog.show();
		getCallBack();
	}

	/**
	 * Cannot be dismissed by back or outside touch, so the user must pick download, cancel or
	 * ignore; ignore stores mVersion so this version is not offered again.
	 */
	private void showLoginUpdateDialog()
	{
		mUpdateiDalog = new DialogBuilder(mContext).title(R.string.update_version).content(mDescription)
				.positiveText(R.string.download).negativeText(R.string.cancel).neutralText(R.string.ignore_update)
				.neutralColor(Color.BLACK)
				.onNeutral(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						PreferenceUtils.setInt(IGNORE_VERSION, mVersion);
					}
				})
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						showDownloadWebView();
					}
				})
				.show();
		mUpdateiDalog.setCanceledOnTouchOutside(false);
		mUpdateiDalog.setCancelable(false);
		getCallBack();
	}

	/**
	 * Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so the flag
	 * is added only in that case.
	 */
	private void showDownloadWebView()
	{
		String url = mDonwloadUrl;

		Intent intent = new Intent();
		intent.setClass(mContext, WebViewActivity.class);
		intent.putExtra("DATA_TITLE", "更新App");
		intent.putExtra("DATA_URL", url);
		if (!(mContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(intent);
	}

	/**
	 * 强制更新，不带忽略版本按钮
	 */
	private void showForceUpdateDialog()
	{
		// Only a download button, so there is no way to skip or ignore this version.
		mUpdateiDalog = new DialogBuilder(mContext).title(R.string.update_version).content(mDescription)
				.positiveText(R.string.download).onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						materialDialog.dismiss();
						showDownloadWebView();
					}
				}).build();
		mUpdateiDalog.show();
		getCallBack();
	}

	// 显示下载 dialog
	private void _showDownloadDialog()
	{
		// A determinate bar with max 100 matches the 0..100 percent in progress; cancel sets
		// isInterceptDownload so the thread stops.
		mdialog = new DialogBuilder(mContext).title(R.string.now_download).progress(false, 100, true).contentGravity(GravityEnum.CENTER)
				.positiveText(R.string.backstage_download).negativeText(R.string.cancel)
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						materialDialog.dismiss();
						isInterceptDownload = true;
					}
				})
				.show();
		mdialog.setCanceledOnTouchOutside(false); // 设置点击屏幕外部不消失此dialog
		mdialog.setCancelable(false); // 设置按手机返回键不消失此dialog
		downloadApk();
	}

	/**
	 * Like _showDownloadDialog but without a cancel button, so the download cannot be interrupted.
	 */
	private void showForceDownloadDialog()
	{
		mdialog = new DialogBuilder(mContext).title(R.string.now_download).progress(false, 100, true).contentGravity(GravityEnum.CENTER)
				.positiveText(R.string.backstage_download).show();
		mdialog.setCanceledOnTouchOutside(false); // 设置点击屏幕外部不消失此dialog
		mdialog.setCancelable(false); // 设置按手机返回键不消失此dialog
		downloadApk();
	}

	private void downloadApk()
	{
		// The network and file I/O run off the calling thread; results return through handler.
		Thread downLoadThread = new Thread(downApkRunnable);
		downLoadThread.start();
	}

	private Runnable downApkRunnable = new Runnable()
	{
		public void run()
		{
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.hint);
				builder.setMessage(R.string.no_sd);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				builder.show();
			}
			else
			{
				try
				{
					URL url = new URL(mDonwloadUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// The server-reported length is the denominator for the percent below.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/updateApkFile/");
					if (!file.exists())
					{
						file.mkdir();
					}
					// Fixed path; installApk rebuilds the same string, so the two must change
					// together.
					String apkFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/updateApkFile/" + "1";
					File ApkFile = new File(apkFile);
					FileOutputStream fos = new FileOutputStream(ApkFile);
					int count = 0;
					byte[] buf = new byte[1024 * 10];
					while (true)
					{
						int numRead = is.read(buf);
						count += numRead;
						// Example: 51200 bytes read of 102400 gives (51200 / 102400) * 100 = 50.
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						handler.sendEmptyMessage(1);
						// read returns -1 at end of stream; message 0 then closes the dialog and
						// starts the install.
						if (numRead <= 0)
						{
							// 下载完成通知安装
							handler.sendEmptyMessage(0);
							break;
						}
						fos.write(buf, 0, numRead);
						// On cancel the loop leaves without sending message 0, so no install
						// starts.
						if (isInterceptDownload)
						{
							break;
						}
					}
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Message codes: 0 means the download finished, 1 means progress changed. The handler runs on
	 * the looper of the thread that built this object.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					// 隐藏当前下载对话框
					mdialog.dismiss();
					// 安装 APK 文件
					installApk();
					break;
				case 1:
					mdialog.setProgress(progress);
					break;
				default:
					break;
			}
		};
	};

	/**
	 * 安装APK文件
	 */
	private void installApk()
	{
		// Returns silently if the file is absent, e.g. after a cancelled or failed download.
		File apkfile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/updateApkFile/" + "1");
		if (!apkfile.exists())
		{
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// ACTION_VIEW with the package-archive MIME type hands the file to the system installer.
		i.setDataAndType(Uri.fromFile(new File(apkfile.getAbsolutePath())), "application/vnd.android.package-archive");
		mContext.startActivity(i);
	}

	/**
	 * 弹出 dialog
	 */
	private void showMsgUpdateDialog(String content)
	{
		mUpdateiDalog = new DialogBuilder(mContext).title(R.string.update_version).content(content).positiveText(R.string.confirm)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						mUpdateiDalog.dismiss();
					}
				}).build();
		// The window type is set before show() so the dialog appears as a system alert window.
		mUpdateiDalog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		mUpdateiDalog.show();
		getCallBack();
	}

	private NetworkUtils.NetworkCallback mHttpCallback = new NetworkUtils.NetworkCallback()
	{
		@Override
		public void onSucc(String result)
		{
			Response response = new Response(result);
			// "HH0000" is the only return code treated as success; any other code shows the
			// server's error message.
			if ("HH0000".equalsIgnoreCase(response.getReturnCode()))
			{
				try
				{
					JSONObject data = response.getDatas();
					if (data != null)
					{
						// A missing inner "data" object means there is nothing to offer; only mode
						// 2 tells the user.
						JSONObject datas = data.getJSONObject("data");
						if (datas == null)
						{
							if (select == 2)
							{
								showMsgUpdateDialog("您目前的版本已是最新版本！");
							}
							return;
						}
						mVersion = datas.getIntValue("version");
						if (mVersion != -1)
						{
							mDonwloadUrl = datas.getString("donwload_url");
							mDescription = datas.getString("description");
							// Only an exact "Y" forces the update; any other value falls through
							// to the mode checks.
							String intForceUpdate = datas.getString("force_update");
							PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
									PackageManager.GET_CONFIGURATIONS);
							presentversionCode = pi.versionCode;
							// Example: installed 5 and server 6 shows the forced dialog; installed
							// 6 and server 6 only fires the callback, plus a toast in mode 2.
							if (intForceUpdate.equals("Y"))
							{
								if (presentversionCode < mVersion) // 当前版本较低，强制升级
								{
									showForceUpdateDialog();
								}
								else
									// 当前版本已是最新版本，不提升升级
								{
									getCallBack();
									if (select == 2) {
										Toast.makeText(GoPlusApplication.getApplication() , R.string.update_version_toast,
												Toast.LENGTH_SHORT).show();
									}
								}
							}
							else if (select == 1)
							{
								if (presentversionCode < mVersion) // 当前版本較低，提升升級
								{
									// Example: stored ignore 6 and server 6 shows nothing; server
									// 7 shows the dialog again.
									numbers = PreferenceUtils.getInt(IGNORE_VERSION, 0);
									if (numbers != mVersion)
									{
										showLoginUpdateDialog();
									}

								}
							}
							else
							{
								// Reached by mode 2 and any mode other than 1 when the update is
								// not forced.
								if (presentversionCode >= mVersion)
								{
									getCallBack();
									Toast.makeText(GoPlusApplication.getApplication() , R.string.update_version_toast,
											Toast.LENGTH_SHORT).show();
								}
								else
								{
									showUpdateDialog();
								}
							}
						}

					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				getCallBack();
				showMsgUpdateDialog(response.getErrorMsg());
			}
		}

		// Network failures fire the callback first and then show a toast through the application
		// context.
		@Override
		public void onfailed(String msg)
		{
			getCallBack();
			Toast.makeText(GoPlusApplication.getApplication() , R.string.network_exception,
					Toast.LENGTH_SHORT).show();
		}
	};
}
