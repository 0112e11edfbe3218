/*
 * Settings hub: each row opens another screen through one shared onClick, which ignores clicks
 * within a second of the last accepted one. Logout asks for confirmation, then posts a logout
 * request. Except on a nonzero resCode, it clears the stored account and closes the screen.
 * initViews shows a one-time gesture-password guide. onResume refreshes the name and phone rows,
 * so edits made on the screens opened here show on return.
 */
package cn.lorbevio.locker.first.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.WebViewActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.ConfirmDialog;
import cn.lorbevio.base.utils.DefaultConfirmListener;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.ResourceUtils;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiException;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.setting.FeedBackActivity;
import cn.lorbevio.locker.setting.SettingMoreActivity;
import cn.lorbevio.locker.setting.gesture.GestureSettingActivity;

import com.lidroid.xutils.http.RequestParams;

import org.json.JSONObject;

/**
 * 系统设置界面
 */
public class SystemSettingActivity extends BaseActivity implements View.OnClickListener {
    private View usernameSetting;
    private View phoneSetting;
    private View loginPasswordSetting;
    private View gestureSetting;
    private View feedbackSetting;
    private View aboutSetting;
    private View newVersionSetting;
    private View logoutSetting;
    TextView usernameView;
    private TextView phoneView;
    /**
     * Overlay guiding the user to set a gesture password; shown only while the
     * guard_to_set_gesture preference is false.
     */
    View gestureGuideLayout;


    private void showLogoutDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(R.string.logout_hint);
        dialog.setConfirmText(R.string.confirm);
        dialog.setCancelText(R.string.cancel);
        dialog.setIcon(R.drawable.description_hint_icon);
        // Only the confirm callback is overridden, so logout runs from there alone.
        dialog.setListener(new DefaultConfirmListener() {
            @Override
            public void onConfirm() {
                logout();
            }
        });
        dialog.show();
    }

    final void logout() {
        showProgressDialogIntederminate(false);
        String url = ApiUrls.LOGOUT;
        RequestParams params = new RequestParams();
        params.addBodyParameter("source", "20");
        // Passes a 30000 ms timeout for this call.
        ApiClient.requestWithTimeout(url, params, logoutCallback, 30000L);
    }

    private ResponseCallback logoutCallback = new ResponseCallback() {
        @Override
        public void onFailure(ApiException apiException) {
            AccountManager.clearAccount();
            dismissProgressDialog();
            finish();
        }

        @Override
        public void onJsonSuccess(JSONObject object) {
            try {
                // optInt falls back to 0, so a body without resCode is treated as success. A
                // nonzero code keeps the account and the screen open, with only the dialog closed.
                int httpCode = object.optInt("resCode", 0);
                if (0 == httpCode) {
                    AccountManager.clearAccount();
                    dismissProgressDialog();
                    finish();
                } else {
                    dismissProgressDialog();
                }
            } catch (Exception ex) {
                // Any exception here still signs out and closes the screen.
                AccountManager.clearAccount();
                dismissProgressDialog();
                finish();
            }
        }
    };

    private void requestSettings() {
        String url = ApiUrls.SETTINGS;
        ApiClient.request(url, new RequestParams(), versionCallback);
    }

    private ResponseCallback versionCallback = new ResponseCallback() {

        @Override
        public void onFailure(ApiException apiException) {

        }

        @Override
        public void onJsonSuccess(JSONObject body) {
        }
    };

    public void initViews() {
        setTitle(getString(R.string.system_setting_title));
        phoneView = (TextView) findViewById(R.id.phone);
        usernameView = (TextView) findViewById(R.id.username);
        usernameSetting = findViewById(R.id.username_setting);
        phoneSetting = findViewById(R.id.phone_setting);
        loginPasswordSetting = findViewById(R.id.login_password_setting);
        gestureSetting = findViewById(R.id.gesture_password_setting);
        feedbackSetting = findViewById(R.id.feedback_setting);
        newVersionSetting = findViewById(R.id.new_version_setting);
        aboutSetting = findViewById(R.id.about_setting);
        logoutSetting = findViewById(R.id.logout_setting);
        usernameSetting.setOnClickListener(this);
        phoneSetting.setOnClickListener(this);
        loginPasswordSetting.setOnClickListener(this);
        gestureSetting.setOnClickListener(this);
        feedbackSetting.setOnClickListener(this);
        aboutSetting.setOnClickListener(this);
        newVersionSetting.setOnClickListener(this);
        logoutSetting.setOnClickListener(this);

        int rc = ResourceUtils.getColor(R.color.ripple_color);
        ViewUtils.applyRipple(usernameSetting, rc);
        ViewUtils.applyRipple(phoneSetting, rc);
        ViewUtils.applyRipple(loginPasswordSetting, rc);
        ViewUtils.applyRipple(gestureSetting, rc);
        ViewUtils.applyRipple(aboutSetting, rc);
        ViewUtils.applyRipple(newVersionSetting, rc);
        ViewUtils.applyRipple(logoutSetting, rc);

        phoneView.setText(AccountManager.getPhone());
        gestureGuideLayout = findViewById(R.id.list_guard_layout_gesture);


        // The flag is written before the guide is shown, so leaving the screen without dismissing
        // it still counts as guided.
        if (!PreferenceUtils.getBoolean("guard_to_set_gesture", false)) {
            PreferenceUtils.putBoolean("guard_to_set_gesture", true);//标记已经引导过了，下次不再弹出
            gestureGuideLayout.setVisibility(View.VISIBLE);
            // Tapping anywhere on the overlay hides it, as does the I-know button; the set button
            // hides it and opens GestureSettingActivity.
            gestureGuideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //无响应，点击隐藏引导
                    gestureGuideLayout.setVisibility(View.GONE);
                }
            });
            findViewById(R.id.guard_i_know).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gestureGuideLayout.setVisibility(View.GONE);
                }
            });

            findViewById(R.id.guard_set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gestureGuideLayout.setVisibility(View.GONE);
                    ActivityUtils.launch(SystemSettingActivity.this, GestureSettingActivity.class);
                }
            });

        }
    }



    /**
     * True for one second after each accepted click, which stops a double tap from launching a
     * screen twice.
     */
    boolean clickLocked = false;

    @Override
    public void onClick(View view) {

        // The lock is taken before the switch, so it also covers clicks that match no case.
        if (!clickLocked) {
            clickLocked = true;
            postDelayed(new Runnable() {
                public void run() {
                    clickLocked = false;
                }
            }, 1000L);

        } else {
            return;
        }

        switch (view.getId()) {
            case R.id.login_password_setting:
                // 修改登录密码
                ActivityUtils.launch(this, ChangePWActivity.class);
                break;
            case R.id.username_setting:
                // 设置用户名称
                ActivityUtils.launch(this, ChangeUserNameActivity.class);
                break;
            case R.id.phone_setting:
                // 设置用户电话
                ActivityUtils.launch(this, ChangeUserPhoneActivity.class);

                break;
            case R.id.gesture_password_setting:
                // 设置手势密码
                StatisticUtil.onEvent(AnalyticsEvents.GESTURE_SETTING, null);
                ActivityUtils.launch(this, GestureSettingActivity.class);
                break;
            case R.id.about_setting:
                // 关于
                try {
                    StatisticUtil.onEvent(AnalyticsEvents.ABOUT, null);
                    Intent intent = new Intent();
                    intent.setClass(this, WebViewActivity.class);
                    intent.putExtra("DATA_TITLE", getString(R.string.about_goplus));
                    intent.putExtra("DATA_URL", "http://help.lockvendor.example/qa/about_us.html");
                    this.startActivity(intent);
                } catch (Exception ex) {
                }
                break;
            case R.id.new_version_setting:
                // 更新版本
                StatisticUtil.onEvent(AnalyticsEvents.NEW_VERSION, null);
                ActivityUtils.launch(this, UpdateVersionActivity.class);
                break;
            case R.id.feedback_setting:
                // 用户反馈
                ActivityUtils.launch(this, FeedBackActivity.class);
                break;
            case R.id.logout_setting:
                // 推出当前账号

                showLogoutDialog();
                break;
            case R.id.setting_debug:
                ActivityUtils.launch(this, SettingMoreActivity.class);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);
        initViews();
        requestSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes both rows on every return, picking up a name or number changed on
        // ChangeUserNameActivity or the phone screens.
        usernameView.setText(AccountManager.getUserName());
        phoneView.setText(AccountManager.getPhone());
    }
}
