/*
 * Runs the user info screen. Five rows for name, phone, login password, gesture and logout share
 * one SafeClickListener, whose onNoMoreClick opens the matching screen or the logout confirmation.
 * On creation it shows the stored phone number and requests the user name through the api.http
 * client, storing the reply in AccountManager. Logout follows the same path as on the settings
 * screen: a confirmation, then a request with source 20. After that comes AccountManager.logout
 * after SettingConfig.LOGOUT_DELAY, but only when the code is HH0000.
 */
package cn.lorbevio.locker.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.http.ApiCallback;
import cn.lorbevio.locker.api.http.ApiResult;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.JsonUtils;
import cn.lorbevio.locker.bean.UserInfoBean;
import cn.lorbevio.locker.setting.gesture.GestureSettingActivity;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.Gson;

import java.util.HashMap;

import org.xutils.http.RequestParams;

import retrofit2.Response;

/**
 * 用户信息界面
 */

public class UserInfoActivity extends BaseActivity {
    private View editNameItem;
    private View editPhoneItem;
    private View editLoginPwdItem;
    private View editGestureItem;
    private View logoutItem;

    private TextView nameText;
    private TextView phoneText;

    /**
     * 列表点击事件监听
     */
    private SafeClickListener itemClickListener = new SafeClickListener() {
        // Dispatches by view id. Each navigation row sets gotoWhere and breaks to the one
        // ActivityUtils.start call, while logout and unknown ids return before it.
        @Override
        public void onNoMoreClick(View v) {
            Class<?> gotoWhere = null;
            switch (v.getId()) {
                case R.id.rl_user_info_edit_name:
                    gotoWhere = ChangeUserNameActivity.class;
                    break;
                case R.id.rl_user_info_edit_phone:
                    // The phone row here opens ChangePhoneSMSActivity, while the phone row on the
                    // settings screen opens ChangeUserPhoneActivity.
                    gotoWhere = ChangePhoneSMSActivity.class;
                    break;
                case R.id.rl_user_info_edit_login_pwd:
                    gotoWhere = ChangePWActivity.class;
                    break;
                case R.id.rl_user_info_edit_gesture:
                    gotoWhere = GestureSettingActivity.class;
                    break;
                case R.id.rl_user_info_logout:
                    showLogoutDialog();
                    return;
                default:
                    return;
            }
            ActivityUtils.start(UserInfoActivity.this, gotoWhere);
        }
    };

    /**
     * It always dismisses the progress dialog. The delayed AccountManager.logout is scheduled only
     * when the code equals HH0000, ignoring case. onFinished shows the network error dialog.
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
                        AccountManager.logout(UserInfoActivity.this);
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
     * Routes every row to itemClickListener and fills the phone label. nameText is only looked up
     * here and is filled later by onResume and by the user info reply, so this must run before
     * both.
     */
    private void initViews() {
        editNameItem = findViewById(R.id.rl_user_info_edit_name);
        editPhoneItem = findViewById(R.id.rl_user_info_edit_phone);
        editLoginPwdItem = findViewById(R.id.rl_user_info_edit_login_pwd);
        editGestureItem = findViewById(R.id.rl_user_info_edit_gesture);
        logoutItem = findViewById(R.id.rl_user_info_logout);
        editNameItem.setOnClickListener(itemClickListener);
        editPhoneItem.setOnClickListener(itemClickListener);
        editLoginPwdItem.setOnClickListener(itemClickListener);
        editGestureItem.setOnClickListener(itemClickListener);
        logoutItem.setOnClickListener(itemClickListener);

        nameText = (TextView) findViewById(R.id.tv_user_info_name);
        phoneText = (TextView) findViewById(R.id.tv_user_info_phone);
        phoneText.setText(AccountManager.getPhone());
    }

    private void loadUserInfo() {
        requestUserInfo();
    }

    private void requestUserInfo() {
        //请求参数
        HashMap<String, String> params = new HashMap<>();
        // This is the fully qualified api.http.HttpClient, not the imported request.HttpClient
        // used for logout. It takes the URL, a parameter map (empty here) and an ApiCallback that
        // receives a retrofit Response.
        cn.lorbevio.locker.api.http.HttpClient.request(ApiUrls.USER_INFO_URL, params, new ApiCallback<ApiResult>() {
            @Override
            public void onSuccess(Response<ApiResult> response) {
                //noinspection ConstantConditions
                Gson gson = JsonUtils.getGson();
                // The generic data object is turned into JSON and parsed again into UserInfoBean.
                // If data is null, Gson writes "null" and reads it back as a null bean, so the
                // label and the stored name stay as they were.
                String json = gson.toJson(response.body().getData());
                UserInfoBean userInfo = gson.fromJson(json, UserInfoBean.class);
                if (userInfo != null) {
                    nameText.setText(userInfo.getName());
                    AccountManager.setUserName(userInfo.getName());
                }
            }

            @Override
            public void onFailure(String msg) {
                showToast(msg);
            }
        });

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
        // Both paths of logoutCallback dismiss this indeterminate progress dialog.
        showProgressDialogIntederminate(false);
        String logoutApi = ApiUrls.LOGOUT_URL;
        RequestParams requestParams = new RequestParams(logoutApi);
        requestParams.addBodyParameter("source", "20");
        HttpClient.request(requestParams, logoutCallback);
    }

    /**
     * initViews must come before loadUserInfo because the reply writes to nameText.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        initViews();
        loadUserInfo();
    }

    /**
     * This also runs right after onCreate, so the stored name shows at once and the request reply
     * overwrites it when it arrives.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 加载用户名
        nameText.setText(AccountManager.getUserName());
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }
}
