/*
 * Password login screen. initViews asks for storage permission and then checks notifications,
 * attaches text watchers that recolour the underlines and re-run checkInput on each edit, fills in
 * the last phone number, and shows a dialog for any logout message passed in the intent.
 * checkInput also copies the cleaned inputs into the phone, password and verCode fields that
 * login() sends, so it must run before each request. Server error codes steer what happens next:
 * one shows the image captcha row via requestCaptcha and loadCodeImage, and another opens
 * SafetyVerificationActivity. A successful login opens MainActivity and finishes, and an EventBus
 * SignalEvent also closes the screen.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.event.SignalEvent;
import cn.lorbevio.locker.bean.result.LoginResult;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.api.UserRequest;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.ClearEditText;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.locker.utils.PhoneNumberTextWatcher;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.UpdateVersionChecker;
import cn.lorbevio.locker.utils.KeyboardScrollHelper;
import cn.lorbevio.locker.utils.log.Logger;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {

    @BindView(R.id.cet_new_login_phone)
    ClearEditText cetNewLoginPhone;
    @BindView(R.id.cet_pwd)
    ClearEditText cetPwd;
    @BindView(R.id.et_ver_code)
    EditText etVerCode;
    @BindView(R.id.rl_ver_code)
    RelativeLayout rlVerCode;
    @BindView(R.id.iv_ver_code)
    ImageView ivVerCode;
    @BindView(R.id.tv_login)
    TextView tvLogin;
    @BindView(R.id.line_phone)
    View linePhone;
    @BindView(R.id.line_pwd)
    View linePwd;
    @BindView(R.id.line_ver_code)
    View lineVerCode;

    /**
     * Sign returned by requestCaptcha. It stays null until a captcha has been fetched, and login()
     * sends it together with verCode.
     */
    String captchaSign;
    String phone;
    String password;
    String verCode;

    /**
     * Shared by all three inputs; each change updates all three underlines, not only the one that
     * was edited.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditTextUtils.updateBackgroundByText(cetNewLoginPhone.getEtInput(), linePhone);
            EditTextUtils.updateBackgroundByText(cetPwd.getEtInput(), linePwd);
            EditTextUtils.updateBackgroundByText(etVerCode, lineVerCode);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // checkInput also swaps the button background, so colour and enabled state change
            // together.
            tvLogin.setEnabled(checkInput());
        }
    };

    @OnClick(R.id.iv_ver_code)
    void getVerCode() {
        requestCaptcha();
    }

    /**
     * The String overload of onSuccess receives the sign. The row is made visible before
     * checkInput runs, so the code field becomes required and a filled form stays disabled until a
     * code is typed.
     */
    private void requestCaptcha() {
        UserRequest.getRegisterSign(new DefaultHttpRequest(null, this) {
            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onSuccess(String sign) {
                rlVerCode.setVisibility(View.VISIBLE);
                checkInput();
                captchaSign = sign;
                // Relative path that loadCodeImage passes to UserRequest.fetchRaw.
                String url = "system/code_image?sign=" + sign;
                loadCodeImage(url);
            }
        });
    }

    @Override
    public void initViews() {
        // 申请存储权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 101 is matched in onRequestPermissionsResult. The notification check
            // runs only after that answer, or at once when storage is already granted.
            ActivityCompat.requestPermissions(this, new String[]
                    {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                            , Manifest.permission.READ_EXTERNAL_STORAGE
                    }, 101);
        } else {
            checkNotificationPermission();
        }

        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);

        cetNewLoginPhone.getEtInput().addTextChangedListener(textWatcher);
        // The inner input carries two watchers, the shared one and a phone formatter. checkInput
        // strips spaces before counting the phone's characters.
        cetNewLoginPhone.getEtInput().addTextChangedListener(new PhoneNumberTextWatcher(cetNewLoginPhone.getEtInput()));
        cetPwd.addTextChangedListener(textWatcher);
        etVerCode.addTextChangedListener(textWatcher);

        EditTextUtils.setMaxLengthNoSpace(cetNewLoginPhone.getEtInput(), 13);
        EditTextUtils.setMaxLengthNoSpace(cetPwd.getEtInput(), 16);
        EditTextUtils.setMaxLengthNoSpace(etVerCode, 4);

        // Fills in the last phone number kept by LockManager; an empty value leaves the field
        // blank.
        String phone = LockManager.getLastPhone();
        if (!TextUtils.isEmpty(phone)) {
            cetNewLoginPhone.setText(phone);
        }

        LockManager.onLoginPageShown();

        UpdateVersionChecker checker = new UpdateVersionChecker(this);
        checker.checkUpdate(1, LoginActivity.this);

        if (getIntent() != null) {
            String message = getIntent().getStringExtra("logout_msg");
            if (!TextUtils.isEmpty(message)) {

                String title = getString(R.string.logged_out);

                // A message that contains the logged_other_device string is shown as it is.
                // Otherwise a message with a space puts its second space-separated token into the
                // formatted text: "a b c" gives newMessage[1] = "b", which is inserted after "于".
                // A message without a space keeps the logged_out title.
                if (message.contains(getString(R.string.logged_other_device))) {
                    title = message;
                } else {
                    String[] newMessage = message.split(" ");
                    if (newMessage.length > 1) {
                        title = String.format("你的帐户%s在其他设备上登录。如非本人操作，登录密码可能已泄露，请修改密码", "于" + newMessage[1]);
                    }
                }

                MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
                builder.setMessage(title);
                builder.setCancelable(false);
                // The dialog cannot be cancelled, and no positive listener is set here.
                builder.build().show();
            }
        }
    }

    @Override
    public void initParams(Bundle params) {
        setContentView(R.layout.activity_login);
        // Stored in an inherited field.
        globalLayoutListener = KeyboardScrollHelper.attachKeyboardListener(this, findViewById(R.id.tv_login));
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 102 is the request code used for SafetyVerificationActivity. On return the captcha row
        // is hidden whatever the result code, so checkInput no longer needs a code.
        if (requestCode == 102) {
            rlVerCode.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(LoginActivity.this);
        super.onDestroy();
    }

    @OnClick(R.id.tv_register)
    void goToRegister() {
        startActivity(new Intent(LoginActivity.this, RegisterPhoneActivity.class));
    }

    @OnClick(R.id.tv_retrieve_pwd)
    void goToRetrievePwd() {
        startActivity(new Intent(LoginActivity.this, ResetPwdPhoneActivity.class));
    }

    @OnClick(R.id.tv_login)
    public void onLogin() {
        // Reads the inputs again into the fields that login() uses.
        if (!checkInput()) {
            return;
        }

        // While typing, only the phone's length is checked; here the full mobile-number pattern is
        // checked, and a failure shows a dialog instead of sending.
        if (!RegexUtils.isMobileExact(phone)) {
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
            builder.setMessage(getString(R.string.need_correct_phone));
            builder.build().show();
            return;
        }

        login();
    }

    @OnClick(R.id.tv_short_msg_login)
    public void signInByShortMsg() {
        startActivity(new Intent(LoginActivity.this, LoginByShortMsgActivity.class));
    }

    /**
     * Shown when storage permission is refused; its only button closes the login screen.
     */
    private void showPermissionDeniedDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setTitle(getString(R.string.deny_permission_title));
        builder.setMessage(getString(R.string.deny_permission_content));
        builder.setPositiveText(getString(R.string.done));
        builder.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Dialog dialog = builder.build();
        dialog.setCancelable(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private boolean checkInput() {
        // Spaces are removed from anywhere in the phone, but the password and the code lose only
        // their outer whitespace. For example, "138 0000 0000" becomes 11 characters.
        phone = cetNewLoginPhone.getText().toString().replaceAll(" ", "");
        password = cetPwd.getText().toString().trim();
        verCode = etVerCode.getText().toString().trim();

        // Enabled when the phone has 11 characters and the password at least 6. While the captcha
        // row is shown, a non-empty code is also needed.
        boolean enble = phone.length() == 11
                && !TextUtils.isEmpty(password)
                && password.length() >= 6
                && (!rlVerCode.isShown() || !TextUtils.isEmpty(verCode));

        if (enble) {
            tvLogin.setEnabled(true);
            tvLogin.setBackgroundResource(R.drawable.shape_oval_blue_login);
        } else {
            tvLogin.setEnabled(false);
            tvLogin.setBackgroundResource(R.drawable.oval_gray);
        }
        return enble;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // Only the first result is checked. An empty result array, as when the request is
            // interrupted, counts as granted and goes on to the notification check.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDeniedDialog();
            } else {
                checkNotificationPermission();
            }
        }
    }

    /**
     * Shows nothing when notifications are enabled; otherwise the dialog's button opens this app's
     * system settings page.
     */
    private void checkNotificationPermission() {
        boolean notificationEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        if (!notificationEnabled) {
            final MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
            builder.setTitle(getString(R.string.request_for_notification));
            builder.setMessage(getString(R.string.notification_reminder_content));
            builder.setPositiveText(getString(R.string.go_open));
            builder.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳转应用设置页面
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", AppContext.getInstance().getPackageName(), null));
                    startActivity(intent);
                }
            });
            Dialog dialog = builder.build();
            dialog.setCancelable(false);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    private void login() {
        // Sends captchaSign and verCode even when no captcha was requested, in which case
        // captchaSign is null.
        UserRequest.loginWithImage(phone, password, captchaSign, verCode, new DefaultHttpRequest<LoginResult>(LoginResult.class, this) {

            @Override
            public void onSuccess(LoginResult result) {
                hideLoading();
                // After 30 ms, hides the keyboard of whatever activity is on top, then opens
                // MainActivity and finishes this one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardUtils.hideSoftInput(ActivityUtils.getTopActivity());
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    }
                }, 30);
            }

            @Override
            public void onError(String code, String message) {
                // Every error first shows the server message as a toast; the codes below only add
                // a follow-up step.
                ToastUtils2.showShortToast(message);
                // Fetches a new captcha and, if no code had been typed, adds a second toast asking
                // for one.
                if ("CM0050".equals(code)) {
                    requestCaptcha();
                    if (TextUtils.isEmpty(verCode)) {
                        ToastUtils2.showShortToast("需要输入动态码");
                    }
                } else if ("U02045".equals(code)) {
                    Intent intent = new Intent(LoginActivity.this, SafetyVerificationActivity.class);
                    intent.putExtra("phone", phone);
                    // The result comes back through onActivityResult with request code 102.
                    startActivityForResult(intent, 102);
                } else if ("CM0067".equals(code) && rlVerCode.getVisibility() == View.VISIBLE) {
                    requestCaptcha();
                }
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void finishLoginActivity(SignalEvent event) {
        if (event != null) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Scrolls the content root back to the top before the screen is hidden.
        FrameLayout rootContainer = findViewById(android.R.id.content);
        rootContainer.scrollTo(0, 0);
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // initViews also calls this on first display; this call covers the case where an existing
        // instance is reused.
        LockManager.onLoginPageShown();
    }

    /**
     * urlPart is relative, e.g. "system/code_image?sign=" plus the sign. Loading is hidden in
     * onComplete or onError. An image that fails to decode leaves the old one in place.
     */
    public void loadCodeImage(String urlPart) {
        Logger.debug("getCodeImage url:" + urlPart);
        UserRequest.fetchRaw(urlPart, new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(Disposable d) {
                showLoading(null);
            }

            @Override
            public void onNext(ResponseBody response) {
                Bitmap bitmap = BitmapFactory.decodeStream(response.byteStream());
                if (bitmap != null) {
                    ivVerCode.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onError(Throwable e) {
                hideLoading();
                ToastUtils2.showShortToast("获取动态码失败");
            }

            @Override
            public void onComplete() {
                hideLoading();
            }
        });
    }

}
