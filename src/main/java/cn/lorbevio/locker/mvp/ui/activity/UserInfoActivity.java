/*
 * Shows the user's profile (avatar, name and masked phone number) and routes taps to the screens
 * that edit them, to logout, and to a hidden factory mode. initViews registers with EventBus,
 * renders any profile passed in the launching intent, then requests a fresh one from the server
 * and renders it again. Afterwards the avatar and name change only through NameEvent and
 * MessageEvent posted on EventBus. headImageUrl and userName are cached so the edit screens open
 * with the current values.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.result.UserInfoResult;
import cn.lorbevio.locker.event.MessageEvent;
import cn.lorbevio.locker.event.NameEvent;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.CommonSettingItemView;
import cn.lorbevio.locker.mvp.widget.ConfirmDialog2;
import cn.lorbevio.locker.net.api.ApiClient;
import cn.lorbevio.locker.net.api.UserRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.old.gesture.GestureSettingActivity;
import cn.lorbevio.locker.utils.AccountUtils;
import cn.lorbevio.locker.utils.imageloader.CircleCropTransformation;
import cn.lorbevio.locker.utils.imageloader.GlideRequestHelper;

import com.bumptech.glide.DrawableRequestBuilder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserInfoActivity extends BaseActivity {
    @BindView(R.id.iv_head_portraits)
    ImageView ivHeadPortrait;

    @BindView(R.id.name)
    CommonSettingItemView csivName;
    @BindView(R.id.phone_number)
    CommonSettingItemView csivPhoneNumber;
    private String headImageUrl;
    private String userName;
    private String mobile;
    /**
     * Latest profile, from the intent extra or the server response; null until one arrives.
     */
    private UserInfoResult userInfo;

    /**
     * Tap counter and time of the last tap for factoryMode; both reset to zero once factory mode
     * opens.
     */
    private int factoryTapCount = 0;
    private long lastFactoryTapTime = 0;

    /**
     * An empty field leaves its view as it was rather than clearing it, so a partial response does
     * not blank data already shown.
     */
    private void refreshUserInfo() {
        if (userInfo == null) {
            return;
        }
        headImageUrl = userInfo.getHeader_img();
        userName = userInfo.getName();
        mobile = userInfo.getMobile();
        if (!TextUtils.isEmpty(userName)) {
            csivName.getTvShowContent().setText(userName);
        }
        if (!TextUtils.isEmpty(headImageUrl)) {
            DrawableRequestBuilder<String> requestBuilder = GlideRequestHelper.with(this).load(headImageUrl);
            requestBuilder.placeholder(R.drawable.ic_head_place_holder);
            requestBuilder.transform(new CircleCropTransformation(this));
            requestBuilder.into(ivHeadPortrait);
        }
        if (!TextUtils.isEmpty(mobile)) {
            // Only numbers passing the exact mobile check are masked, keeping the first three and
            // last four characters: 13800001111 becomes 138****1111. Any other value is shown as
            // is.
            if (com.blankj.utilcode.util.RegexUtils.isMobileExact(mobile)) {
                String encryptMobile = mobile.substring(0, 3) + "****" + mobile.substring(7, 11);
                csivPhoneNumber.getTvShowContent().setText(encryptMobile);
            } else {
                csivPhoneNumber.getTvShowContent().setText(mobile);
            }
        }
    }

    @OnClick(R.id.phone_number)
    public void changePhoneNumber() {
        Intent intent = new Intent(this, BindPhoneActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.exit_login)
    void exitLogin() {
        // The logout request is sent only after the user confirms in the dialog, and local account
        // state is cleared through AccountUtils only when that request succeeds.
        new ConfirmDialog2(this, getString(R.string.exit_login_confirm), getString(R.string.exit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserRequest.logout(new DefaultHttpRequest<Object>(null, UserInfoActivity.this) {

                    @Override
                    public void onSuccess(Object result) {
                        AccountUtils.logout("0", "");
                    }
                });
            }
        }).show();
    }

    // Opens factory mode after repeated taps, each within a second of the previous one.
    @OnClick(R.id.tv_factory_mode)
    public void factoryMode() {
        // Trace: the first tap sets the count to 1 and each later tap within 1000 ms adds one.
        // After the eighth quick tap the count is 8, and the next tap opens factory mode however
        // long after it comes. Both values then reset, so a full sequence is needed again.
        if (factoryTapCount >= 8) {
            lastFactoryTapTime = 0L;
            factoryTapCount = 0;
            startActivity(new Intent(this, FactoryModeActivity.class));
            return;
        }
        // The very first tap, or one more than a second after the previous tap, falls through and
        // restarts the count at 1.
        if (lastFactoryTapTime != 0 && System.currentTimeMillis() - lastFactoryTapTime <= 1000) {
            lastFactoryTapTime = System.currentTimeMillis();
            factoryTapCount++;
            return;
        }
        lastFactoryTapTime = System.currentTimeMillis();
        factoryTapCount = 1;
    }

    @Override
    public void initViews() {
        EventBus.getDefault().register(this);
        // Renders the intent's profile at once, if there is one, so the screen is not blank while
        // getUserInfo runs. The server response then replaces userInfo and is rendered again.
        userInfo = (UserInfoResult) getIntent().getSerializableExtra("userInfoResult");
        refreshUserInfo();
        ApiClient.getUserInfo(new DefaultHttpRequest<UserInfoResult>(UserInfoResult.class, this) {
            @Override
            public void onSuccess(UserInfoResult result) {
                userInfo = result;
                refreshUserInfo();
            }
        });
    }

    @Override
    public void initParams(Bundle parms) {
        setContentView(R.layout.activity_mvp_user_info);
    }

    @OnClick(R.id.modify_gesture_psd)
    public void modifyGesturePsd() {
        Intent intent = new Intent(this, GestureSettingActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.head_portrait)
    public void modifyHeadPortrait() {
        Intent intent = new Intent(this, PersonHeadPortraitActivity.class);
        intent.putExtra("headPortraitUrl", headImageUrl);
        startActivity(intent);
    }

    /**
     * The event's name value is used as the new avatar URL and loaded with the circle crop, but
     * without the placeholder that refreshUserInfo uses. MAIN thread mode is needed because the
     * ImageView is changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void modifyHeadPortrait(NameEvent event) {
        if (event == null || TextUtils.isEmpty(event.getName())) {
            return;
        }
        headImageUrl = event.getName();
        DrawableRequestBuilder<String> requestBuilder = GlideRequestHelper.with(this).load(headImageUrl);
        requestBuilder.transform(new CircleCropTransformation(this));
        requestBuilder.into(ivHeadPortrait);
    }

    @OnClick(R.id.modify_log_psd)
    public void modifyLoginPsd() {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.name)
    public void modifyName() {
        Intent intent = new Intent(this, NameModifyActivity.class);
        intent.putExtra("name", userName);
        startActivity(intent);
    }

    /**
     * A non-empty message replaces the cached name, so a later tap on the name item passes the new
     * value to NameModifyActivity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void modifyName(MessageEvent event) {
        if (event == null || TextUtils.isEmpty(event.getMessage())) {
            return;
        }
        userName = event.getMessage();
        csivName.getTvShowContent().setText(userName);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.user_info);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
