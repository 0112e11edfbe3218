/*
 * Drives a phone-and-password login screen with an optional picture captcha. Text watchers keep
 * three filled flags and recompute whether the login button is enabled. When the phone field
 * reaches 11 characters, the server is asked whether a captcha is needed; on "Y" a sign is fetched
 * and its image is downloaded on a worker thread, then handed to the UI through a Handler. A login
 * click validates the fields, then calls AccountManager with the captcha state. Auto-login uses
 * extras or saved credentials, and startup begins a permission chain where any refusal shows a
 * dialog that closes the screen.
 */
package cn.lorbevio.locker.account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.push.PushManager;
import cn.lorbevio.locker.setting.SettingConfig;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * needPictureCode and sign, declared further down, connect the captcha requests to the login
 * request and to the enablement rule in updateLoginButton.
 */
public class LoginActivity extends BaseActivity {

    // 手机号
    EditText phoneEditText;

    // 密码
    EditText passwordEditText;

    // 图片旁边的编辑框
    private EditText pictureEditText;

    // 显示密码的按钮
    private ImageView showPasswordButton;

    // 图片验证码图片
    private ImageView pictureImageView;

    // 忘记密码
    View forgetPasswordView;

    // 注册
    View registerView;

    // 登录
    View loginButton;

    // 手机号下面的下划线
    View phoneLine;

    // 密码下面的下划线
    View passwordLine;

    // 图片下面的下划线
    View pictureLine;

    // 图片验证码容器
    private View pictureContainer;

    /**
     * 自动登录(自动填好登录信息并点击登录按钮)
     */
    boolean autoLogin = false;

    /**
     * 登录成功后是否跳转到首页
     */
    boolean launchMain = false;

    /**
     * 自动登录的用户名
     */
    String username = null;

    /**
     * 自动登录的密码
     */
    String password = null;

    /**
     * 记录是否已经填写手机号
     */
    private boolean phoneFilled = false;

    /** 记录是否已经填写密码 */
    private boolean passwordFilled = false;

    /** 记录是否已经填写图片验证码 */
    private boolean pictureFilled = false;

    /**
     * 手机号输入框TextWatcher
     */
    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditTextUtil.updateLine(s, phoneLine);
            // Only the exact length 11 triggers the server check. Typing the eleventh digit fires
            // it, and so does initViews setting an 11-character saved username, because the
            // watcher is attached before setText.
            if (s.length() == 11) {
                checkNeedPictureCode();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only emptiness is tracked here; the phone format is validated later by checkInput
            // when the button is clicked.
            phoneFilled = (s.length() > 0);
            updateLoginButton();
        }
    };

    /**
     * 密码输入框TextWatcher
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditTextUtil.updateLine(s, passwordLine);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any non-empty password counts as filled; the six-character minimum is enforced only
            // in checkInput.
            passwordFilled = (s.length() > 0);
            updateLoginButton();
        }
    };

    /**
     * 图片验证码输入框的TextWatcher
     */
    private TextWatcher pictureWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditTextUtil.updateLine(s, pictureLine);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The field is limited to 4 characters in initViews, but any non-empty value enables
            // the button.
            pictureFilled = (s.length() > 0);
            updateLoginButton();
        }
    };

    /**
     * 登录点击事件
     */
    private SafeClickListener loginClickListener = new SafeClickListener() {
        @Override
        public void onNoMoreClick(View v) {
            // With showError true, the first failing rule is shown in a dialog and no request is
            // sent.
            if (!checkInput(true)) {
                return;
            }

            showProgressDialogIntederminate(false);

            // The request starts 500 ms after the progress dialog appears. The field values are
            // read when the runnable runs, not at click time.
            postDelayed(new Runnable() {
                @Override
                public void run() {

                    // needPictureCode and sign come from the latest captcha check. The picture
                    // text is sent even when no captcha is required, in which case it may be
                    // empty.
                    AccountManager.loginWithCaptcha(phoneEditText.getText().toString(), passwordEditText.getText().toString(),
                            needPictureCode, sign, pictureEditText.getText().toString(), new AccountManager.LoginCallback() {
                                @Override
                                public void onSuccess() {
                                    // onLoginSuccess may finish this screen and launch the locker
                                    // list before the dialog is dismissed. PushManager.onLogin is
                                    // called only on this manual path, not from attemptAutoLogin.
                                    onLoginSuccess();
                                    dismissProgressDialog();
                                    PushManager.onLogin();
                                }

                                @Override
                                public void onFailure(String message) {
                                    // After a failure the requirement is queried again; a "Y"
                                    // answer fetches a new sign and image, and the handler then
                                    // clears the typed captcha.
                                    showToast(message);
                                    dismissProgressDialog();
                                    // 检查图片验证码
                                    checkNeedPictureCode();
                                }
                            });
                }
            }, 500);
        }
    };

    /**
     * Rules are checked in order and the first failure sets the message id: phone format, empty
     * password, password under 6 characters, then a missing sign or captcha text when one is
     * required. For example, a valid phone with the password "12345" (5 characters) fails with
     * password_is_too_short.
     */
    private boolean checkInput(boolean showError) {
        boolean valid = false;
        int stringId = 0;
        // Before initViews runs, the fields are null and the method returns false.
        if (phoneEditText == null || passwordEditText == null) {
            stringId = 0;
        } else {
            if (!StringUtils.isValidPhone(phoneEditText.getText().toString())) {
                stringId = R.string.username_invalidation_hint;
            } else {
                String password = passwordEditText.getText().toString();
                valid = true;
                if (TextUtils.isEmpty(password)) {
                    valid = false;
                    stringId = R.string.password_empty_hint;
                } else if (password.length() < 6) {
                    valid = false;
                    stringId = R.string.password_is_too_short;
                } else {  //检查图片验证码
                    if (needPictureCode) {
                        // A captcha is accepted only when a sign has been received and something
                        // is typed; the typed value itself is not checked here.
                        if (StringUtils.isEmpty(sign) || StringUtils.isEmpty(pictureEditText.getText().toString())) {
                            valid = false;
                            stringId = R.string.input_ok_code;
                        }
                    }
                }
            }
        }


        // Callers passing false (auto-login and onResume) get only the boolean and no dialog.
        if (!valid && showError) {
            showGoPlusDialog(getString(stringId));
        }

        return valid;
    }

    @Override
    protected boolean isLaunchActivity() {
        return true;
    }

    @Override
    protected boolean notDisplayToolbar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_login);

        Bundle bundle = getExtra();
        if (bundle != null) {
            // These extra keys are the same ones onNewIntent reads.
            autoLogin = bundle.getBoolean("LoginActivity.ACTION_AUTO_LOGIN", false);
            username = bundle.getString("LoginActivity.KEY_USERNAME", null);
            password = bundle.getString("LoginActivity.KEY_PASSWORD", null);
            launchMain = bundle.getBoolean("LoginActivity.ACTION_LAUNCH_MAIN", false);
        }

        // A value missing from the extras falls back to the credentials saved by AccountManager.
        if (username == null) {
            username = AccountManager.getSavedUsername();
        }

        if (password == null) {
            password = AccountManager.getSavedPassword();
        }

        // initViews fills the fields from username and password, so both must be resolved first.
        initViews();

        if (autoLogin) {
            // attemptAutoLogin reads the edit texts, so it must come after initViews.
            attemptAutoLogin();
        }
        setSwipeBackEnable(false);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.debug("New Intent:" + intent);
        // Replacing the stored intent makes later getIntent calls see the new extras.
        setIntent(intent);
        // Auto-login is reset so that a new intent without the flag never inherits the old value.
        // Only the fields are updated here: the edit texts are not refilled, no login is
        // attempted, and launchMain is not re-read.
        autoLogin = false;
        Bundle bundle = intent.getBundleExtra("extra");
        if (bundle != null) {
            autoLogin = bundle.getBoolean("LoginActivity.ACTION_AUTO_LOGIN", false);
            username = bundle.getString("LoginActivity.KEY_USERNAME", null);
            password = bundle.getString("LoginActivity.KEY_PASSWORD", null);
        }

        // Without auto-login, the password field is cleared.
        if (!autoLogin) {
            passwordEditText.setText("");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any exception raised while handling the result is printed instead of propagating.
        try {
            handlePermissionResult(requestCode, grantResults);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 依次申请各项权限,任一被拒绝时弹出提示并退出
    private void handlePermissionResult(int requestCode, int[] grantResults) {
        // An empty result array is ignored and no further permission is requested.
        if (grantResults == null || grantResults.length <= 0) {
            return;
        }

        // Permissions are requested in a chain, where each request code names the next permission:
        // 0 storage, 1 coarse location, 2 contacts, 3 call phone. If the next permission is
        // already held, the chain stops there without checking later ones. For example, storage
        // granted with location already held means contacts and call phone are never requested.
        switch (requestCode) {
            case 0:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(LoginActivity.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(LoginActivity.this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                        break;
                    }
                } else {
                    // A refusal at any step shows the same dialog, whose OK button finishes the
                    // activity.
                    showGpsDialog();
                }
                break;
            case 1:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(LoginActivity.this,
                            Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(LoginActivity.this,
                                new String[]{Manifest.permission.WRITE_CONTACTS}, 2);
                        break;
                    }
                } else {
                    showGpsDialog();
                }
                break;
            case 2:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(LoginActivity.this,
                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(LoginActivity.this,
                                new String[]{Manifest.permission.CALL_PHONE}, 3);
                        break;
                    }
                } else {
                    showGpsDialog();
                }
                break;
            case 3:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    break;
                } else {
                    showGpsDialog();
                }
            // A refused call-phone request falls through to here after showing the dialog.
            default:
                break;
        }

    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // 三个下划线
        phoneLine = findViewById(R.id.line_new_login_phone);
        passwordLine = findViewById(R.id.line_new_login_password);
        pictureLine = findViewById(R.id.line_new_login_picture);

        // 登录按钮
        loginButton = findViewById(R.id.btn_new_login_login);
        loginButton.setOnClickListener(loginClickListener);

        // 手机号输入框
        phoneEditText = (EditText) findViewById(R.id.et_new_login_phone);
        // Attaching the watcher before setText makes the saved username mark phoneFilled and run
        // the 11-character captcha check.
        phoneEditText.addTextChangedListener(phoneWatcher);
        phoneEditText.setText(username);

        // 密码输入框
        passwordEditText = (EditText) findViewById(R.id.et_new_login_password);
        passwordEditText.addTextChangedListener(passwordWatcher);

        // 显示密码按钮
        showPasswordButton = (ImageView) findViewById(R.id.iv_new_login_display_password);
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountManager.togglePasswordVisibility(passwordEditText, showPasswordButton);
            }
        });

        // 图片验证码旁的编辑框
        pictureContainer = findViewById(R.id.rl_new_login_picture);
        // The captcha row stays hidden until checkNeedPictureCode receives "Y".
        pictureContainer.setVisibility(View.GONE);
        pictureEditText = (EditText) findViewById(R.id.et_new_login_picture);
        EditTextUtil.setMaxLength(pictureEditText, 4);
        pictureEditText.addTextChangedListener(pictureWatcher);

        // 自动登录
        if (autoLogin) {
            // The saved password is only prefilled for auto-login; otherwise the user must type
            // it.
            passwordEditText.setText(password);
        }

        // With a known username, the cursor moves to the end of the phone and focus goes to the
        // password field.
        if (null != username) {
            phoneEditText.setSelection(username.length());
            passwordEditText.requestFocus();
        }

        // 忘记密码
        forgetPasswordView = findViewById(R.id.tv_new_login_forget_password);
        forgetPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.launch(LoginActivity.this, RetrievePwdPhoneActivity.class);
            }
        });

        // 注册
        registerView = findViewById(R.id.tv_new_login_register);
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.launch(LoginActivity.this, RegisterPhoneActivity.class);
            }
        });

        // 刷新图片验证码
        pictureImageView = (ImageView) findViewById(R.id.iv_new_login_picture);
        pictureImageView.setOnClickListener(refreshPictureListener);

        // Starts the permission chain with request code 0; handlePermissionResult continues it
        // from there.
        if (ContextCompat.checkSelfPermission(LoginActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(LoginActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

        }
    }

    private void updateLoginButton() {
        // The captcha counts only when the server required one. For example, phone and password
        // filled with needPictureCode true and an empty captcha give a disabled, grey button.
        if (phoneFilled && passwordFilled && (!needPictureCode || pictureFilled)) {
            loginButton.setEnabled(true);
            loginButton.setBackgroundResource(R.drawable.button_gradient_red_bg);
        } else {
            loginButton.setEnabled(false);
            loginButton.setBackgroundResource(R.drawable.button_grey_bg);
        }
    }

    private void attemptAutoLogin() {
        // Validation is silent. If it fails, nothing is shown and the prefilled fields wait for a
        // manual login.
        if (checkInput(false)) {

            showProgressDialogIntederminate(false);

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This path uses the plain login without captcha data and does not re-query
                    // the captcha on failure.
                    AccountManager.login(phoneEditText.getText().toString(), passwordEditText.getText().toString(),
                            new AccountManager.LoginCallback() {
                                @Override
                                public void onSuccess() {
                                    onLoginSuccess();
                                    dismissProgressDialog();
                                }

                                @Override
                                public void onFailure(String message) {
                                    showToast(message);
                                    dismissProgressDialog();
                                }
                            });
                }
            }, 500);
        }
    }

    private void onLoginSuccess() {
        Intent intent = new Intent();
        // The broadcast is sent and the screen finished before deciding whether to open the locker
        // list.
        intent.setAction("LoginActivity.ACTION_LOGIN_SUCC");
        sendBroadcast(intent);
        finish();
        ArrayList<Activity> activityList = GoPlusApplication.getInstance().getActivityList();
        // If the app's activity list holds exactly one activity, or exactly two of which one is a
        // RegisterActivity, launchMain is forced true; otherwise the value from the extras
        // decides.
        if (activityList.size() == 2) {
            for (Activity activity : activityList) {
                if (activity instanceof RegisterActivity) {
                    launchMain = true;
                }
            }
        } else if (activityList.size() == 1) {
            launchMain = true;
        }
        if (launchMain) {
            // 登录成功,启动锁列表
            boolean openNotification = SettingConfig.openNotification;
            // The flag is stored before LockerListActivity is launched.
            PreferenceUtils.putInt("LockerListActivity.KEY_UPDATE", 1);
            ActivityUtils.launch(this, LockerListActivity.class);
            showToast(R.string.login_success);
        }
    }

    MaterialDialog gpsDialog;

    private void showGpsDialog() {
        // The same dialog is used for every refused permission; its content string is
        // dialog_gps_context.
        gpsDialog = new DialogBuilder(this).title(R.string.hint).content(R.string.dialog_gps_context).positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Confirming dismisses the dialog and closes the login screen.
                        dialog.dismiss();
                        finish();
                    }
                }).build();
        gpsDialog.show();
    }

    // 需要图片验证码吗
    private boolean needPictureCode = false;

    // 图片验证码的图片
    Bitmap captchaBitmap;

    // 换一张图片验证码
    private View.OnClickListener refreshPictureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The progress dialog shown here is dismissed by fetchPictureSign on error, or right
            // after the download thread starts.
            showProgressDialogIntederminate(false);
            fetchPictureSign();
        }
    };

    // 图片验证码signcode
    private String sign;

    /**
     * Created on the thread that constructs the activity, so handleMessage runs there and may
     * touch views. The bitmap travels through the captchaBitmap field, not the message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    pictureImageView.setImageBitmap(captchaBitmap);
                    // Clearing the captcha text fires pictureWatcher, which resets pictureFilled
                    // and disables the login button until a new code is typed.
                    pictureEditText.setText("");
                    break;
            }
        }
    };

    private void checkNeedPictureCode() {
        // 查询是否需要验证码
        String url = ApiUrls.CAPTCHA_CHECK_URL;
        RequestParams requestParams = new RequestParams(url);
        // The current phone text is sent as the account whose captcha requirement is queried.
        requestParams.addBodyParameter("account", phoneEditText.getText().toString());
        HttpClient.request(requestParams, new HttpCallback() {
            @Override
            public void onFinished(String response) {

            }

            @Override
            public void onSuccess(String response) {
                ApiResponse frame = new ApiResponse(response);
                // Only the "HH0000" code is acted on; other codes leave needPictureCode and the
                // row visibility unchanged.
                if ("HH0000".equalsIgnoreCase(frame.getCode())) {
                    JSONObject jsonObject = frame.getJson();
                    String flag = jsonObject.getJSONObject("data").getString("flag");
                    // On "Y", a new sign and image are requested at once.
                    if ("Y".equals(flag)) {    // 需要输入图片验证码
                        needPictureCode = true;
                        fetchPictureSign();
                    } else {    // 不需要输入图片验证码
                        needPictureCode = false;
                    }
                    // Button enablement is not recomputed here; it picks up the new
                    // needPictureCode on the next text change.
                    updatePictureVisibility();
                }
            }
        });
    }

    private void updatePictureVisibility() {
        pictureContainer.setVisibility(needPictureCode ? View.VISIBLE : View.GONE);
    }

    public void fetchPictureSign() {
        String url = ApiUrls.CAPTCHA_SIGN_URL;
        RequestParams requestParams = new RequestParams(url);

        HttpClient.request(requestParams, new HttpCallback() {
            @Override
            public void onFinished(String response) {
                // Both a network-error dialog and the progress dismissal are done from onFinished;
                // which outcomes HttpClient routes here is decided by HttpCallback's caller.
                showDialog(getString(R.string.key_detail_name_error_network_exception));
                dismissProgressDialog();
            }

            @Override
            public void onSuccess(String response) {
                ApiResponse frame = new ApiResponse(response);
                if ("HH0000".equalsIgnoreCase(frame.getCode())) {
                    JSONObject jsonObject = frame.getJson().getJSONObject("data");
                    // The stored sign is later passed to loginWithCaptcha and checked by
                    // checkInput. A null sign leaves the old image in place.
                    sign = jsonObject.getString("sign");
                    if (null != sign) {
                        // The image is requested with the sign as its query parameter.
                        String requestURL = ApiUrls.CAPTCHA_IMAGE_URL + "?sign=" + sign;
                        loadPictureFromUrl(requestURL);
                    }
                } else {
                    // For other codes, the server's message is shown and the sign is left as it
                    // was.
                    showDialog(frame.getMessage());
                    dismissProgressDialog();
                }
            }
        });
    }

    public void loadPictureFromUrl(final String requestURL) {
        LogUtils.debug("requestURL:" + requestURL);

        // The download blocks, so it runs on a new thread and hands the result to the handler
        // instead of touching views.
        Thread thread = new Thread() {
            public void run() {
                try {
                    InputStream is = HttpClient.openConnection(requestURL).getInputStream();
                    // BitmapFactory returns null for data it cannot decode, and the handler would
                    // then set a null image.
                    captchaBitmap = BitmapFactory.decodeStream(is);
                    // The message is sent only after decoding, so the handler reads a finished
                    // bitmap. An exception skips it and leaves the old image.
                    handler.sendEmptyMessage(1);
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

        // This runs right after the thread starts, not after the image arrives.
        dismissProgressDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkInput(false);
    }

}
