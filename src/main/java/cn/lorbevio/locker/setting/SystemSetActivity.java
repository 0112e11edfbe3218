/*
 * A settings hub whose rows lead to user info, about, version, feedback, a service call dialog and
 * a share popup. onCreate creates the QQ and WeChat SDK handles before wiring the rows, and the
 * share methods use those handles. The share popup offers a QR code screen, QQ sharing and two
 * WeChat targets. Each share option dismisses the popup and logs an analytics event.
 */
package cn.lorbevio.locker.setting;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.ContactPicker;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.widget.WheelViewWidget.CustomPopupWindow;

import com.afollestad.materialdialogs.DialogAction;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * 系统设置
 */
public class SystemSetActivity extends BaseActivity{
	private View userInfoView;
	private View aboutGoPlusView;
	private View aboutVersionView;
	private View feedBackView;
	private View shareView;
	private View lockRepairsView;
	private Tencent tencentAuth;
	private IWXAPI wxApi;

	/**
	 * One listener serves all six rows and picks the action by view id. An id not listed falls
	 * through and does nothing.
	 */
	private SafeClickListener itemClickListener = new SafeClickListener() {
		@Override
		public void onNoMoreClick(View v) {
			switch (v.getId()) {
				case R.id.rl_user_info:
					ActivityUtils.start(SystemSetActivity.this, UserInfoActivity.class);
					break;
				case R.id.rl_about_go_plus:
					ActivityUtils.start(SystemSetActivity.this, AboutGoPlusActivity.class);
					break;
				case R.id.rl_about_version:
					ActivityUtils.start(SystemSetActivity.this, UpdateVersionActivity.class);
					break;
				case R.id.rl_feed_back:
					ActivityUtils.start(SystemSetActivity.this, FeedBackActivity.class);
					break;
				case R.id.rl_lock_repairs:
					callService();
					break;
				case R.id.rl_share:
					showSharePopup();
					break;
			}

		}
	};
	/**
	 * Reports the QQ share result by toast only, with a separate message for cancel, error and
	 * completion.
	 */
	private class ShareCallback implements IUiListener {

		@Override
		public void onCancel() {
			showToast(getString(R.string.share_er_text));
		}

		@Override
		public void onError(UiError uiError) {
			showToast(getString(R.string.share_ers));
		}

		@Override
		public void onComplete(Object response) {
			showToast(getString(R.string.share_er_ok));
		}
	}

	private void initSdks() {
		// Both handles are created here, and onCreate calls this before initViews, so any share
		// action finds them set.
		tencentAuth = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
	}

	private void initViews() {
		userInfoView = findViewById(R.id.rl_user_info);
		aboutGoPlusView = findViewById(R.id.rl_about_go_plus);
		aboutVersionView = findViewById(R.id.rl_about_version);
		feedBackView = findViewById(R.id.rl_feed_back);
		shareView = findViewById(R.id.rl_share);
		lockRepairsView = findViewById(R.id.rl_lock_repairs);

		userInfoView.setOnClickListener(itemClickListener);
		aboutGoPlusView.setOnClickListener(itemClickListener);
		aboutVersionView.setOnClickListener(itemClickListener);
		feedBackView.setOnClickListener(itemClickListener);
		shareView.setOnClickListener(itemClickListener);
		lockRepairsView.setOnClickListener(itemClickListener);
	}

	private void callService() {
		DialogBuilder2 builder = new DialogBuilder2(this);
		builder.setContent(getString(R.string.call_phone));
		builder.setNegativeText(R.string.cancel);
		builder.setPositiveText(R.string.call_service);
		builder.setOnPositiveClickListener(new DialogBuilder2.DialogClickListener() {
			@Override
			public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
				// The same string serves as the dialog text and as the number dialled.
				ContactPicker.dial(getString(R.string.call_phone), SystemSetActivity.this);
				return true;
			}
		});
		builder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_set);
		initSdks();
		initViews();

	}

	public void showSharePopup() {
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.activity_one_share, null);
		//创建SharePopup对话框
		final PopupWindow sharePopup = new CustomPopupWindow(this);
		sharePopup.setContentView(contentView);
		sharePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		sharePopup.setHeight(EditTextUtil.dp2px(this, 174));
		// Shown against the share row's window, at the bottom with zero offset.
		sharePopup.showAtLocation(shareView, Gravity.BOTTOM, 0, 0);
		//分享弹窗各个视图的点击listener
		View cancelButton = contentView.findViewById(R.id.cancel);
		View twoCodeButton = contentView.findViewById(R.id.two_code_share);
		View sinaWeiBoButton = contentView.findViewById(R.id.qq_share);
		View wechatShareButton = contentView.findViewById(R.id.wechat_share);
		View wachatGroupShare = contentView.findViewById(R.id.wachat_group_share);
		//二维码分享
		twoCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sharePopup.dismiss();
				shareQrCode();
			}
		});
		//QQ分享
		sinaWeiBoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each option dismisses the popup before starting its share.
				sharePopup.dismiss();
				shareToQq();
				StatisticUtil.onEvent(AnalyticsEvents.SHARE_QQ,null);
			}
		});
		//微信分享
		wechatShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sharePopup.dismiss();
				shareToWeChat(0);
				StatisticUtil.onEvent(AnalyticsEvents.SHARE_WECHAT,null);
			}
		});
		//微信群组分享
		wachatGroupShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sharePopup.dismiss();
				shareToWeChat(1);
				StatisticUtil.onEvent(AnalyticsEvents.SHARE_WECHAT_GROUP,null);

			}
		});
		//取消分享
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sharePopup.dismiss();
			}
		});
	}

	/**
	 * Opens QwCodeShare, which builds and shows the QR image, and logs the QR share event.
	 */
	public void shareQrCode() {
		ActivityUtils.start(this,QwCodeShare.class);
		StatisticUtil.onEvent(AnalyticsEvents.SHARE_QR,null);
	}

	/**
	 * Builds the QQ share bundle with the app name, description, download link and remote image. A
	 * new ShareCallback is passed so the outcome is shown as a toast.
	 */
	public void shareToQq() {
		ShareCallback showCallback= new ShareCallback();
			Bundle params = new Bundle();
			params.putInt("req_type", 1);
			params.putString("title", getString(R.string.app_name));
			params.putString("summary",  getString(R.string.share_description_text));
			params.putString("targetUrl", "http://a.app.qq.com/o/simple.jsp?pkgname=cn.lorbevio.locker");
			params.putString("imageUrl", ApiUrls.shareImageUrl);
			tencentAuth.shareToQQ(this, params, showCallback);
	}

	private void shareToWeChat(int flag){
		// Without the WeChat app installed, the share stops here with a toast.
		if(!wxApi.isWXAppInstalled()){
			showToast(getString(R.string.no_install_wechat_cli));
			return;
		}
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=cn.lorbevio.locker";
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = getString(R.string.app_name);
		msg.description = getString(R.string.share_description_text);
		// WeChat gets a locally decoded drawable as its thumbnail, while QQ gets the remote
		// shareImageUrl.
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic);
		msg.setThumbImage(thumb);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds gives each request its own transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// flag 0 maps to scene 0, and any other value to scene 1. The wechat_share button passes 0
		// and wachat_group_share passes 1.
		req.scene = (flag == 0) ? 0 : 1;
		wxApi.sendReq(req);
	}

	@Override
	protected boolean setToolbarBGToPrimary() {
		return false;
	}
}
