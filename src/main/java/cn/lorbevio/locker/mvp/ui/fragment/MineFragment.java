/*
 * Builds the "mine" screen: after the view is created it moves the title bar below the status bar,
 * subscribes to the default EventBus, loads the user's profile to fill the name and round avatar,
 * starts an update check, and creates the QQ and WeChat SDK handles. Click methods, wired by the
 * view binding, open other activities or a bottom share popup whose buttons lead to QR, QQ or
 * WeChat sharing. userInfoResult is shared state: the profile request fills it, avatar and name
 * events patch it, and the profile screen receives it. The share methods use the SDK handles, so
 * afterViewCreated must have run before any of them.
 */
package cn.lorbevio.locker.mvp.ui.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.result.UserInfoResult;
import cn.lorbevio.locker.event.MessageEvent;
import cn.lorbevio.locker.event.NameEvent;
import cn.lorbevio.locker.event.BooleanEvent;
import cn.lorbevio.locker.mvp.ui.activity.AboutGoPlusActivity;
import cn.lorbevio.locker.mvp.ui.activity.AboutVersionActivity;
import cn.lorbevio.locker.mvp.ui.activity.LockRepairReportActivity;
import cn.lorbevio.locker.mvp.ui.activity.QwCodeShareActivity;
import cn.lorbevio.locker.mvp.ui.activity.UserInfoActivity;
import cn.lorbevio.locker.mvp.ui.base.BaseFragment;
import cn.lorbevio.locker.mvp.widget.CommonSettingItemView;
import cn.lorbevio.locker.net.api.ApiClient;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.locker.widget.WheelViewWidget.CustomPopupWindow;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.UpdateVersionChecker;
import cn.lorbevio.locker.utils.imageloader.CircleCropTransformation;
import cn.lorbevio.locker.utils.imageloader.GlideRequestHelper;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.blankj.utilcode.util.ConvertUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MineFragment extends BaseFragment {

    @BindView(R.id.ivHeadPortrait)
    ImageView ivHeadPortrait;

    @BindView(R.id.tv_name)
    TextView tvName;

    @BindView(R.id.csivAboutVersion)
    CommonSettingItemView csivAboutVersion;

    @BindView(R.id.mTitleView)
    View mTitleView;

    // QQ sdk 实例
    private Tencent tencentApi;
    // 微信sdk
    private IWXAPI wxApi;
    /**
     * Stays null until getUserInfo succeeds, so userInfo() can pass null; modifyHeadPortrait and
     * modifyName patch it so the profile screen sees current values.
     */
    private UserInfoResult userInfoResult;

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated with a null root, so nothing is attached here and the layout's root attributes
        // are not resolved against a parent.
        return inflater.inflate(R.layout.fragment_mine, null);
    }

    /**
     * Creates the handles that shareToQq and shareWebpageToWechat dereference; it runs last in
     * afterViewCreated, and both fields are null before then. registerApp registers the app id
     * with the WeChat client before any sendReq call.
     */
    private void initSdks() {
        // 初始化腾讯sdk
        tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID", getActivity());
        // 初始化微信sdk
        wxApi = WXAPIFactory.createWXAPI(getActivity(), Constants.APP_ID);
        wxApi.registerApp(Constants.APP_ID);
    }

    @OnClick(R.id.csivAboutGoPlus)
    public void aboutGoPlus() {
        startActivity(new Intent(getActivity(), AboutGoPlusActivity.class));
    }

    @OnClick(R.id.csivAboutVersion)
    public void aboutVersion() {
        startActivity(new Intent(getActivity(), AboutVersionActivity.class));
    }

    @OnClick(R.id.csivFeedback)
    public void feedback() {
        // 阿里百川sdk
        FeedbackAPI.openFeedbackActivity();
    }

    @Override
    public void afterViewCreated() {
        super.afterViewCreated();
        //  初始化状态栏
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTitleView.getLayoutParams();
        if (getActivity() != null) {
            params.setMargins(params.leftMargin, params.topMargin + com.blankj.utilcode.util.BarUtils.getStatusBarHeight(), params.rightMargin, params.bottomMargin);
        }

        // Paired with unregister in onDestroyView, so the three @Subscribe handlers receive events
        // only between view creation and view destruction.
        EventBus.getDefault().register(this);
        // The update tip starts hidden; updateVersionRemind shows it when a BooleanEvent with true
        // arrives.
        csivAboutVersion.setRemindTipStatus(View.INVISIBLE);

        // The profile is loaded asynchronously; the callback fills the name and avatar views when
        // the response arrives.
        ApiClient.getUserInfo(new DefaultHttpRequest<UserInfoResult>(UserInfoResult.class, this) {
            @Override
            public void onSuccess(UserInfoResult result) {
                userInfoResult = result;
                if (userInfoResult != null) {
                    String url = userInfoResult.getHeader_img();
                    String name = userInfoResult.getName();
                    // With no name, a masked mobile is shown. If the isMobileExact check fails, tvName keeps
                    // its layout text.
                    if (TextUtils.isEmpty(name)) {
                        String mobile = userInfoResult.getMobile();
                        if (com.blankj.utilcode.util.RegexUtils.isMobileExact(mobile)) {
                            // isMobileExact accepts only 11-digit numbers, so both substrings are
                            // in range. For example, 13812345678 becomes 138****5678, keeping the
                            // first three and the last four digits.
                            name = mobile.substring(0, 3) + "****" + mobile.substring(7, 11);
                            tvName.setText(name);
                        }
                    } else {
                        tvName.setText(name);
                    }
                    // With no URL the avatar keeps its layout image; otherwise bg_user_header is
                    // shown while loading and the result is cropped to a circle.
                    if (!TextUtils.isEmpty(url)) {

                        com.bumptech.glide.DrawableRequestBuilder<String> builder = GlideRequestHelper.with(getActivity())
                                .load(url);
                        builder.placeholder(R.drawable.bg_user_header);
                        builder.transform(new CircleCropTransformation(getActivity()));
                        builder.into(ivHeadPortrait);
                    }
                }
            }
        });

        // The version check runs each time the view is created, alongside the profile request.
        UpdateVersionChecker checker = new UpdateVersionChecker(getActivity());
        checker.checkUpdate(0, this);

        initSdks();
    }

    @OnClick(R.id.lockPair)
    public void lockPair() {
        startActivity(new Intent(getActivity(), LockRepairReportActivity.class));
    }

    /**
     * Runs on the main thread because it changes views. The event's name field carries the new
     * avatar URL. It is loaded the same way as in the profile callback and copied into
     * userInfoResult. An empty value is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void modifyHeadPortrait(NameEvent event) {
        if (event != null && !TextUtils.isEmpty(event.getName())) {
            com.bumptech.glide.DrawableRequestBuilder<String> builder = GlideRequestHelper.with(getActivity())
                    .load(event.getName());
            builder.transform(new CircleCropTransformation(getActivity()));
            builder.placeholder(R.drawable.bg_user_header);
            builder.into(ivHeadPortrait);
            if (userInfoResult != null) {
                userInfoResult.setHeader_img(event.getName());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void modifyName(MessageEvent event) {
        // An empty message leaves both the label and userInfoResult unchanged.
        if (event != null && !TextUtils.isEmpty(event.getMessage())) {
            tvName.setText(event.getMessage());
            if (userInfoResult != null) {
                userInfoResult.setName(event.getMessage());
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super stops event delivery while the fragment's bound views still
        // exist.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @OnClick(R.id.btnShared)
    public void oneKeyShare() {
        showShareDialog();
    }

    public void shareQrCode() {
        // Opens the QR share screen; the share popup's QR button reaches it after closing the
        // popup.
        PlatformUtils.startActivity(getActivity(), QwCodeShareActivity.class);
    }

    /**
     * 分享给QQ好友
     */
    public void shareToQq() {
        // 分享监听器
        QqShareListener listener = new QqShareListener();
        // 相关信息
        Bundle params = new Bundle();
        // 分享类型
        params.putInt("req_type", 1);
        // 分享的标题
        params.putString("title", getString(R.string.app_name));
        // 分享的摘要
        params.putString("summary", getString(R.string.describe_go_plus));
        // 点击分享后打开的地址
        params.putString("targetUrl", "http://www.lockapp.example/techdownload.html?pkgname=cn.lorbevio.locker");
        // 分享的图片的地址
        params.putString("imageUrl", Urls.SHARE_IOCN);

        // The SDK reports the outcome to QqShareListener, which shows a matching toast; tencentApi
        // is null until initSdks has run.
        tencentApi.shareToQQ(getActivity(), params, listener);
    }

    /**
     * 微信分享
     */
    private void shareWebpageToWechat(int scene) {
        // 判断是否安装有微信客户端
        if (!wxApi.isWXAppInstalled()) {
            ToastUtils2.showShortToast(getString(R.string.please_install_wechat));
            return;
        }
        // 初始化WXWebpageObject
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://www.lockapp.example/techdownload.html?pkgname=cn.lorbevio.locker";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getString(R.string.app_name);
        msg.description = getString(R.string.describe_go_plus);
        // The launcher icon, decoded from resources, is the thumbnail.
        msg.setThumbImage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds is the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Scene 0 sends to a chat and any other value posts to the timeline; the popup passes 0
        // for the friend button and 1 for the timeline button.
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateVersionRemind(BooleanEvent event) {
        // true shows the update tip on the version row and false hides it; the event is
        // dereferenced directly, so it must not be null.
        if (event.isEnabled()) {
            csivAboutVersion.setRemindTipStatus(View.VISIBLE);
        } else {
            csivAboutVersion.setRemindTipStatus(View.INVISIBLE);
        }
    }


    @OnClick(R.id.userInfo)
    public void userInfo() {
        Intent intent = new Intent(getActivity(), UserInfoActivity.class);
        // Passes the current profile, which may be null, to UserInfoActivity under the key
        // userInfoResult.
        intent.putExtra("userInfoResult", userInfoResult);
        startActivity(intent);
    }

    /**
     * Shows a full-width popup 174 dp high at the bottom of the window; ivHeadPortrait only
     * supplies the window it attaches to. mPopupWindow is final because each button listener
     * captures it and closes it before acting, so the popup is gone before a share screen or the
     * SDK takes over.
     */
    public void showShareDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_share, null);
        final PopupWindow mPopupWindow = new CustomPopupWindow(getActivity());
        mPopupWindow.setContentView(view);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setHeight(ConvertUtils.dp2px(174.0F));
        mPopupWindow.showAtLocation(ivHeadPortrait, Gravity.BOTTOM, 0, 0);

        View btnCancel = view.findViewById(R.id.btnCancel);
        View btnQRCode = view.findViewById(R.id.ivQRCodeShare);
        View btnShareTqQq = view.findViewById(R.id.ivQQShare);
        View btnShareToWechat = view.findViewById(R.id.ivWechatShare);
        View btnShareToWechatTimeLine = view.findViewById(R.id.ivWeChatFriendShare);


        // 二维码分享
        btnQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                shareQrCode();
            }
        });

        // 分享给QQ好友
        btnShareTqQq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                shareToQq();
            }
        });

        // 分享到微信好友
        btnShareToWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                shareWebpageToWechat(0);
            }
        });

        // 分享到微信朋友圈
        btnShareToWechatTimeLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                shareWebpageToWechat(1);
            }
        });

        // Cancel only closes the popup.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
    }

    /**
     * An inner class so the toasts can use the fragment's getString; each callback maps one share
     * outcome to one message.
     */
    private class QqShareListener implements IUiListener {
        @Override
        public void onError(UiError e) {
            ToastUtils2.showShortToast(getString(R.string.share_fail));
        }

        @Override
        public void onComplete(Object obj) {
            ToastUtils2.showShortToast(getString(R.string.share_success));
        }

        @Override
        public void onCancel() {
            ToastUtils2.showShortToast(getString(R.string.share_canceled));
        }

    }
}
