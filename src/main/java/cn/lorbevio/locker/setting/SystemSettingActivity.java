/*
 * Drives the system settings screen. It binds every setting row to one click handler and fills the
 * phone and name labels from AccountManager. On creation it also asks the server for the user
 * name. Taps pass through a one-second debounce in onClick, then open another activity, the share
 * popup or the logout confirmation. Logout runs from the dialog to an HTTP request, then to a
 * delayed AccountManager.logout. Sharing goes through a bottom popup to a WeChat chat, the WeChat
 * timeline, QQ or a QR code screen. It uses clients that onCreate creates after the views and the
 * user info request.
 */
package cn.lorbevio.locker.setting;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.WebViewActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.setting.gesture.GestureSettingActivity;
import cn.lorbevio.locker.widget.WheelViewWidget.CustomPopupWindow;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.xutils.http.RequestParams;

/**
 * 系统设置界面
 */
public class SystemSettingActivity extends BaseActivity implements View.OnClickListener {
    private View usernameSetting;
    private View phoneSetting;
    private View loginPasswordSetting;
    private View gesturePasswordSetting;
    private View feedbackSetting;
    private View aboutSetting;
    private View newVersionSetting;
    private View logoutSetting;
    private TextView usernameText;
    private TextView phoneText;
    /**
     * WeChat API handle, created and registered with the app id in onCreate; shareToWeChat calls
     * it directly, so onCreate must have run first.
     */
    private IWXAPI wxApi;
    /**
     * QQ share client created in onCreate and used only by shareToQq.
     */
    private com.tencent.tauth.Tencent tencent;
    private View oneShareLayout;
    /** 防重复点击 */
    boolean busy = false;

    /**
     * Handles the reply to requestLogout. It always dismisses the progress dialog first. Only when
     * the response code equals HH0000 (case-insensitive) does it schedule AccountManager.logout
     * after SettingConfig.LOGOUT_DELAY; any other code ends there with no message. onFinished
     * dismisses the dialog and shows the network error dialog.
     */
    private HttpCallback logoutCallback = new HttpCallback() {

        @Override
        public void onSuccess(String result) {
            dismissProgressDialog();
            ApiResponse response = new ApiResponse(result);
            if ("HH0000".equalsIgnoreCase(response.getCode())) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AccountManager.logout(SystemSettingActivity.this);
                    }
                }, SettingConfig.LOGOUT_DELAY);

            }

        }

        @Override
        public void onFinished(String result) {
            dismissProgressDialog();
            showDialog(getString(R.string.key_detail_name_error_network_exception));
        }
    };

    /**
     * 分享到微信
     */

    private void shareToWeChat(int session) {
        // Without the WeChat app the request cannot be sent, so the user only gets a toast and
        // nothing is built.
        if (!wxApi.isWXAppInstalled()) {
            showToast(getString(R.string.no_install_wechat_cli));
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=cn.lorbevio.locker";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getString(R.string.app_name);
        msg.description = getString(R.string.share_description_text);
        // The thumbnail is the app's own ic drawable, decoded on every share.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic);
        msg.setThumbImage(thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds gives each request its own transaction string.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // session 0, as passed by the chat button, selects a WeChat chat; any other value, such as
        // 1 from the moments button, selects the timeline.
        req.scene = session == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req
                .WXSceneTimeline;
        wxApi.sendReq(req);
    }


    private void setSelectorBackground(View view) {
        view.setBackgroundResource(R.drawable.button_selector);
    }

    /**
     * 显示注销警告Dialog.
     */
    private void showLogoutDialog() {
        DialogBuilder2 builder = new DialogBuilder2(this);
        builder.setContent(R.string.logout_hint);
        builder.setPositiveText(R.string.confirm);
        builder.setNegativeText(R.string.cancel);
        builder.setIcon(R.drawable.description_hint_icon);
        // On confirm it records the LOGOUT event, closes the dialog and only then starts the
        // request, so the progress dialog is not shown over the confirmation.
        builder.setOnPositiveListener(new DialogBuilder2.DialogClickListener() {

            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction dialogAction) {
                StatisticUtil.onEvent(AnalyticsEvents.LOGOUT, null);
                dialog.dismiss();
                requestLogout();
                return true;
            }

        });
        builder.show();
    }

    /**
     * 请求注销
     */
    private void requestLogout() {
        // logoutCallback dismisses this indeterminate progress dialog on both of its paths.
        showProgressDialogIntederminate(false);
        String logoutApi = ApiUrls.LOGOUT_URL;
        RequestParams requestParams = new RequestParams(logoutApi);
        // Every logout request sends the body parameter source with the fixed value 20.
        requestParams.addBodyParameter("source", "20");
        HttpClient.request(requestParams, logoutCallback);
    }

    /**
     * On a code equal to HH0000 it reads data.name and shows it in usernameText. It also stores it
     * through AccountManager.setUserName, so a later onResume shows the same name. If data or name
     * is missing, the exception lands in the catch and only a stack trace is printed. Any other
     * code shows the server message in a dialog.
     */
    private HttpCallback userInfoCallback = new HttpCallback() {

        @Override
        public void onSuccess(String result) {
            dismissProgressDialog();
            ApiResponse response = new ApiResponse(result);
            if ("HH0000".equalsIgnoreCase(response.getCode())) {
                JSONObject resultObj = response.getJson();
                if (null != resultObj) {
                    try {
                        JSONObject dataObj = resultObj.getJSONObject("data");
                        String username = dataObj.getString("name");
                        dataObj.getString("header_img");
                        usernameText.setText(username);
                        AccountManager.setUserName(username);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // 请求失败显示错误信息
                showDialog(response.getMessage());
                dismissProgressDialog();
            }
            dismissProgressDialog();
        }

        @Override
        public void onFinished(String result) {
            dismissProgressDialog();
            // The network error dialog is posted with zero delay, so it opens on a later turn of
            // the message loop rather than inside the callback.
            postDelayed(() -> showDialog(getString(R.string.key_detail_name_error_network_exception)), 0);
        }
    };

    /**
     * 更新用户信息
     */
    private void fetchUserInfo() {
        // The request carries nothing beyond the URL, and userInfoCallback handles the reply.
        String uinfoUrl = ApiUrls.USER_INFO_URL;
        RequestParams params = new RequestParams(uinfoUrl);
        HttpClient.request(params, userInfoCallback);
    }

    /**
     * Looks up each row, routes all of them to this activity's onClick, gives each the
     * pressed-state selector and shows the stored phone number. It has to run before
     * fetchUserInfo, whose callback writes to usernameText.
     */
    public void initViews() {
        setTitle(getString(R.string.system_setting_title));
        oneShareLayout = findViewById(R.id.one_share_layout);
        phoneText = (TextView) findViewById(R.id.phone);
        usernameText = (TextView) findViewById(R.id.username);
        usernameSetting = findViewById(R.id.username_setting);
        phoneSetting = findViewById(R.id.phone_setting);
        loginPasswordSetting = findViewById(R.id.login_password_setting);
        gesturePasswordSetting = findViewById(R.id.gesture_password_setting);
        feedbackSetting = findViewById(R.id.feedback_setting);
        newVersionSetting = findViewById(R.id.new_version_setting);
        aboutSetting = findViewById(R.id.about_setting);
        logoutSetting = findViewById(R.id.logout_setting);

        usernameSetting.setOnClickListener(this);
        phoneSetting.setOnClickListener(this);
        loginPasswordSetting.setOnClickListener(this);
        gesturePasswordSetting.setOnClickListener(this);
        feedbackSetting.setOnClickListener(this);
        aboutSetting.setOnClickListener(this);
        newVersionSetting.setOnClickListener(this);
        logoutSetting.setOnClickListener(this);
        oneShareLayout.setOnClickListener(this);
        setSelectorBackground(usernameSetting);
        setSelectorBackground(phoneSetting);
        setSelectorBackground(loginPasswordSetting);
        setSelectorBackground(gesturePasswordSetting);
        setSelectorBackground(feedbackSetting);
        setSelectorBackground(aboutSetting);
        setSelectorBackground(newVersionSetting);
        setSelectorBackground(logoutSetting);
        setSelectorBackground(oneShareLayout);
        // 加载用户手机号
        phoneText.setText(AccountManager.getPhone());
    }


    /**
     * Inflates the share sheet into a popup as wide as the default display and anchors it at the
     * bottom of the layout_setting view. Each button dismisses the popup before acting. The QQ and
     * WeChat buttons log their analytics event after starting the share, while the QR button's
     * event is logged inside openQrCodeShare.
     */
    public void showShareDialog() {
        LayoutInflater inflater = LayoutInflater.from(SystemSettingActivity.this);
        View showView = inflater.inflate(R.layout.activity_one_share, null);

        final PopupWindow popupWindow = new CustomPopupWindow(SystemSettingActivity.this);
        popupWindow.setContentView(showView);
        popupWindow.setWidth(getWindowManager().getDefaultDisplay().getWidth());
        popupWindow.showAtLocation((View) SystemSettingActivity.this.findViewById(R.id.layout_setting), Gravity
                .BOTTOM, 0, 0);
        View two_code_share = showView.findViewById(R.id.two_code_share);
        View two_cancel = showView.findViewById(R.id.cancel);
        View qq_share = showView.findViewById(R.id.qq_share);
        View wechat_share = showView.findViewById(R.id.wechat_share);
        View wachat_group_share = showView.findViewById(R.id.wachat_group_share);
        setSelectorBackground(two_cancel);

        two_code_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                openQrCodeShare();
            }
        });

        qq_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                shareToQq();
                StatisticUtil.onEvent(AnalyticsEvents.SHARE_QQ, null);
            }
        });

        wechat_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                shareToWeChat(0);
                StatisticUtil.onEvent(AnalyticsEvents.SHARE_WECHAT, null);
            }
        });

        wachat_group_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                shareToWeChat(1);
                StatisticUtil.onEvent(AnalyticsEvents.SHARE_WECHAT_MOMENTS, null);
            }
        });

        // Cancel only closes the popup and logs nothing.
        two_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

    }

    /**
     * 打开二维码分享界面
     */
    public void openQrCodeShare() {
        // Opens the QR code share screen and records the SHARE_QR_CODE event.
        ActivityUtils.start(this, QwCodeShare.class);
        StatisticUtil.onEvent(AnalyticsEvents.SHARE_QR_CODE, null);
    }

    /**
     * Builds the bundle the QQ SDK expects: req_type 1, the app name as title, the share
     * description as summary, the download page as target and ApiUrls.SHARE_IMAGE_URL as image.
     * The outcome comes back to ShareListener, which only shows a toast.
     */
    public void shareToQq() {
        ShareListener shareListener = new ShareListener();
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", getString(R.string.app_name));
        params.putString("summary", getString(R.string.share_description_text));
        params.putString("targetUrl", "http://a.app.qq.com/o/simple.jsp?pkgname=cn.lorbevio.locker");
        params.putString("imageUrl", ApiUrls.SHARE_IMAGE_URL);
        tencent.shareToQQ(SystemSettingActivity.this, params, shareListener);
    }

    /**
     * A tap is dropped while busy is set. Otherwise busy is set and a reset is posted 1000 ms
     * later, so any taps within the next second are ignored. Rows that open a screen set gotoWhere
     * and break to the single ActivityUtils.start at the end. About, logout and share are handled
     * in place and return early, as do the feedback row and unknown ids.
     */
    @Override
    public void onClick(final View v) {
        if (busy) return;
        busy = true;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                busy = false;
            }
        }, 1000);
        Class<?> gotoWhere = null;
        switch (v.getId()) {
            case R.id.username_setting:
                gotoWhere = ChangeUserNameActivity.class;
                break;
            case R.id.phone_setting:
                gotoWhere = ChangeUserPhoneActivity.class;
                break;
            case R.id.login_password_setting:
                gotoWhere = ChangePWActivity.class;
                break;
            case R.id.gesture_password_setting:
                gotoWhere = GestureSettingActivity.class;
                break;

            case R.id.feedback_setting:
                return;
            case R.id.about_setting:
                // The about page opens in WebViewActivity, which gets its title and URL through
                // the DATA_TITLE and DATA_URL extras.
                try {
                    Intent wvintent = new Intent();
                    wvintent.setClass(this, WebViewActivity.class);
                    wvintent.putExtra("DATA_TITLE", getString(R.string.about_goplus));
                    wvintent.putExtra("DATA_URL", "http://help.vendor.example/flm/qa/about_us.html");
                    startActivity(wvintent);
                } catch (Exception e) {
                }
                return;
            case R.id.new_version_setting:
                gotoWhere = UpdateVersionActivity.class;
                break;
            case R.id.logout_setting:
                // Logout only shows the confirmation here; the request starts from the dialog's
                // positive button.
                showLogoutDialog();
                return; // 直接返回
            case R.id.setting_debug:
                gotoWhere = SettingMoreActivity.class;
                break;
            case R.id.one_share_layout:
                showShareDialog();
                return;
            default:
                return;
        }
        ActivityUtils.start(this, gotoWhere);
    }

    /**
     * The layout is set first, then initViews, then the user info request, whose reply needs
     * usernameText. The QQ client and WeChat API are created afterwards, and the WeChat app id is
     * registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);
        initViews();
        fetchUserInfo();
        // 实例化一键分享（QQ和微信是一起的）
        tencent = com.tencent.tauth.Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Both labels are re-read from AccountManager each time the screen returns, so a name stored
     * through setUserName while away shows up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 加载用户手机号
        usernameText.setText(AccountManager.getUserName());
        phoneText.setText(AccountManager.getPhone());
    }

    // QQ分享结果回调
    private class ShareListener implements com.tencent.tauth.IUiListener {
        /**
         * Cancel, error and completion of a QQ share each only show a different toast.
         */
        @Override
        public void onCancel() {
            showToast(getString(R.string.share_er_text));
        }

        @Override
        public void onError(com.tencent.tauth.UiError e) {
            showToast(getString(R.string.share_ers));
        }

        @Override
        public void onComplete(Object response) {
            showToast(getString(R.string.share_er_ok));
        }
    }
}
