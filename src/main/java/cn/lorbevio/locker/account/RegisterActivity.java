/*
 * Runs a two-page phone registration flow inside a pager. The first page takes a phone number, an
 * image captcha and an SMS code. The second page takes a real name and a password, then submits
 * them. The captcha is fetched in two stages: a sign from the server, then an image decoded on a
 * background thread and handed to the main thread through a handler. A successful SMS request
 * starts a 120-second countdown whose start time and status are kept in preferences, so onResume
 * can continue it. A login-success broadcast closes the screen.
 */
package cn.lorbevio.locker.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.WebViewActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.widget.CustomViewPager;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;

import org.xutils.http.RequestParams;

public class RegisterActivity extends BaseActivity {
    /**
     * Finishes this screen when a broadcast with the login-success action arrives; the action is
     * compared case-insensitively. It is registered in onCreate and unregistered in onDestroy, so
     * it only listens while the activity exists.
     */
    BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "LoginActivity.ACTION_LOGIN_SUCC".equalsIgnoreCase(intent.getAction())) {
                finish();
            }
        }
    };
    
    // 手机验证码控件
    private EditText smsCodeInput;
    // 注册控件
    private View registerButton;
    // 手机号控件
    private EditText usernameInput;
    // 协议控件
    private View agreementView;
    // 获取验证码按钮
    private Button fetchSmsButton;
    // 下一步按钮
    private View nextButton;
    // 图片验证码输入框
    private EditText captchaInput;
    // 图片验证码view
    private ImageView captchaView;
    // 密码控件
    private EditText passwordInput;
    // 密码确认控件
    private EditText confirmPasswordInput;
    // 真实姓名控件
    private EditText realNameInput;

    // 图片验证码绘制图片
    Bitmap captchaBitmap;
    // 第一步
    private View firstStepView;
    // 第二步
    private View secondStepView;
    // viewpager
    private CustomViewPager viewPager;
    // 图片验证码sign
    private String captchaSign;
    // 当前倒计时任务
    private CountDownTask countDownTask;
    
    private TextWatcher smsCodeWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        
        // Attached to both the phone and SMS code inputs. After each edit it re-runs the
        // first-step check silently (toast false) and uses the result both to enable Next and to
        // allow swiping to the second page, which initViewPager starts disabled.
        @Override
        public void afterTextChanged(Editable s) {
            nextButton.setEnabled(validateFirstStep(false));
            viewPager.setScanScroll(validateFirstStep(false));
        }
    };
    
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // With toast true the first failing check shows its hint. On failure Next is made
            // unclickable for 2 seconds to throttle repeated taps.
            if (validateFirstStep(true)) {
                viewPager.setCurrentItem(1);
            } else {
                nextButton.setClickable(false);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextButton.setClickable(true);
                    }
                }, 2 * 1000);
            }
        }
    };
    
    private View.OnClickListener fetchSmsClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Only checks that captcha text was entered; the phone format is checked inside
            // requestSmsCode.
            if (!captchaInput.getText().toString().isEmpty()) {
                // 请求手机验证码
                requestSmsCode(true);
            } else {
                showToast(getString(R.string.input_ok_code));
            }

        }
    };
    
    private View.OnClickListener captchaClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // 请求captch
            showProgressDialogIntederminate(false);
            // The progress dialog shown here is dismissed by loadCaptchaImage once the image
            // thread starts, or by requestCaptchaSign's error paths.
            requestCaptchaSign();
        }
    };
    
    private View.OnClickListener agreementClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // WebViewActivity receives a title and a URL pointing at the agreement page bundled in
            // the app assets.
            intent.putExtra("DATA_TITLE", "法律声明及隐私政策");
            intent.putExtra("DATA_URL", "file:///android_asset/register_agreement.htm");
            intent.setClass(RegisterActivity.this, WebViewActivity.class);
            startActivity(intent);
        }
    };
    
    // 注册
    private View.OnClickListener registerClickListener = new SafeClickListener() {
        @Override
        public void onNoMoreClick(View v) {
            // The button stays unclickable while the request runs; registerCallback re-enables it
            // in both of its handlers, and a failed validation re-enables it after 2 seconds.
            // validateRegister shows its own dialog, so no message is needed here.
            registerButton.setClickable(false);
            if (validateRegister(true)) {
                showProgressDialogIntederminate(false);
                String url = ApiUrls.REGISTER_URL;
                RequestParams params = new RequestParams(url);
                // Only the phone, SMS code, password and real name are sent; the confirmation
                // field is used solely for the local equality check.
                params.addBodyParameter("mobile", usernameInput.getText().toString());
                params.addBodyParameter("verify_code", smsCodeInput.getText().toString());
                params.addBodyParameter("password", passwordInput.getText().toString());
                params.addBodyParameter("name", realNameInput.getText().toString());
                HttpClient.request(params, registerCallback);
            } else {
            	postDelayed(new Runnable() {

					@Override
					public void run() {
						registerButton.setClickable(true);
					}
            		
            	}, 2000);
            }
        }
    };
    
    private HttpCallback registerCallback = new HttpCallback() {

        @Override
        public void onSuccess(String result) {
        	registerButton.setClickable(true);
            dismissProgressDialog();
            ApiResponse resp = new ApiResponse(result);
            // "HH0000" is treated as success here, as in the SMS and captcha requests; any other
            // code shows the server's message instead.
            if ("HH0000".equalsIgnoreCase(resp.getCode())) {
                showDialog(getString(R.string.register_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs only after the success dialog closes. It finishes this screen and
                        // opens LoginActivity with auto-login off and the registered phone passed
                        // under the username key so it can be prefilled.
                        finish();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("LoginActivity.ACTION_AUTO_LOGIN", false);
                        bundle.putString("LoginActivity.KEY_USERNAME", usernameInput.getText().toString());
                        ActivityUtils.startActivity(RegisterActivity.this, LoginActivity.class, bundle);
                    }
                });
            } else {
                showDialog(resp.getMessage());
            }
        }

        @Override
        public void onFinished(String ex) {
            // Handles the error path with the generic registration-failure dialog, restoring the
            // button and dismissing the progress dialog as onSuccess does.
            registerButton.setClickable(true);
            dismissProgressDialog();
            showDialog(getString(R.string.register_failed));
        }
    };
    
    /**
     * Disables the SMS button and schedules the first tick one second later. Replacing
     * countDownTask makes any earlier task stop at its next tick, because run compares itself with
     * this field.
     */
    private void startCountDown(long second) {
        fetchSmsButton.setEnabled(false);
        countDownTask = new CountDownTask(second);
        postDelayed(countDownTask, 1000);
    }
    
    class CountDownTask implements Runnable {
        
        long time = 0;
        
        CountDownTask(long second) {
            time = second;
        }
        
        @Override
        public void run() {
            // A stale task, one replaced by a newer startCountDown call, returns without
            // rescheduling, so only one countdown drives the button.
            if (countDownTask != this) {
                return;
            }
            // Example: startCountDown(120) shows 119 on the first tick one second later, counts
            // down once per second, and on the 120th tick time reaches 0, so the label resets and
            // the button is re-enabled.
            time--;
            if (time > 0) {
                fetchSmsButton.setText(getString(R.string.fetch_sms_count_down, time));
                postDelayed(this, 1000);
            } else {
                fetchSmsButton.setText(R.string.fetch_sms_code);
                fetchSmsButton.setEnabled(true);
            }
        }
        
    }
    
    /**
     * The phone must pass StringUtils.isValidPhone and the SMS code must have at least 6
     * characters; an empty code fails the same check. The toast flag only controls whether a hint
     * is shown, which lets the text watcher call it quietly.
     */
    private boolean validateFirstStep(boolean toast) {
        String username = usernameInput.getText().toString();
        if (!StringUtils.isValidPhone(username)) {
            if (toast) {
                showToast(R.string.username_invalidation_hint);
            }
            return false;
        }
        
        String smsCode = smsCodeInput.getText().toString();
        if (TextUtils.isEmpty(smsCode) || smsCode.length() < 6) {
            if (toast) {
                showToast(R.string.sms_code_is_empty);
            }
            return false;
        }
        
        return true;
    }
    
    private void initViewPager() {
        viewPager = (CustomViewPager)findViewById(R.id.content);
        // Swiping starts disabled, and both pages are added to pages before the adapter is set, so
        // the adapter's first count is 2.
        viewPager.setScanScroll(false);
        initFirstStep();
        initSecondStep();
        viewPager.setAdapter(pagerAdapter);
    }
    
    private void requestSmsCode(boolean userInput) {
        LogUtils.log("doRequestSmsCod:" + System.currentTimeMillis());
        // The button is made unclickable before validation. Each exit path restores it: the
        // 2-second delay on an invalid phone, or either HTTP handler.
        fetchSmsButton.setClickable(false);
        final String phone = usernameInput.getText().toString();
        if (userInput && !StringUtils.isValidPhone(phone)) {
            showToast(R.string.username_invalidation_hint);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchSmsButton.setClickable(true);
                }
            }, 2 * 1000);
            return;
        }
        // 请求手机验证码
        showProgressDialogIntederminate(false);
        String url = ApiUrls.REQUEST_SMS_CODE_URL;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("mobile", phone);
        // Pairs the sign from the latest requestCaptchaSign response with the text the user typed
        // from that captcha image.
        params.addBodyParameter("sign", captchaSign);
        params.addBodyParameter("image_code", captchaInput.getText().toString());
        HttpClient.request(params, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                fetchSmsButton.setClickable(true);
                dismissProgressDialog();
                ApiResponse resp = new ApiResponse(result);
                String code = resp.getCode();
                // The timestamp is stored for every response, but the status is true only for
                // "HH0000". On success the method returns early and keeps the current captcha.
                // Every other outcome stores false and requests a fresh captcha sign and image.
                PreferenceUtils.put("LAST_REQUEST_SMS_TIMESTAMP", System.currentTimeMillis());
                if ("HH0000".equalsIgnoreCase(code)) {
                    startCountDown(120L);
                    showDialog(getString(R.string.fetch_sms_code_succ));
                    PreferenceUtils.put("LAST_REQUEST_SMS_STATUS", true);
                    return;
                } else if ("HH2012".equalsIgnoreCase(code)) {
                    dismissProgressDialog();
                    showDialog(getString(R.string.fetch_sms_code_failed_phone));
                } else {
                    dismissProgressDialog();
                    showDialog(resp.getMessage());
                }
                PreferenceUtils.put("LAST_REQUEST_SMS_STATUS", false);
                requestCaptchaSign();
            }

            @Override
            public void onFinished(String ex) {
                // Network-error path: stores the timestamp with a false status, so onResume will
                // not resume a countdown. It then refreshes the captcha and re-enables the button.
                dismissProgressDialog();
                showDialog(getString(R.string.key_detail_name_error_network_exception));
                PreferenceUtils.put("LAST_REQUEST_SMS_TIMESTAMP", System.currentTimeMillis());
                PreferenceUtils.put("LAST_REQUEST_SMS_STATUS", false);
                requestCaptchaSign();
                fetchSmsButton.setClickable(true);
            }
        });
        
    }
    
    private void initFirstStep() {
        // The null check means the page is inflated and wired only once. Adding it to pages here,
        // before initSecondStep, makes it index 0. Its final step starts the initial captcha fetch
        // behind a progress dialog.
        if (firstStepView == null) {
            firstStepView = getLayoutInflater().inflate(R.layout.activity_account_register_first, null);
            firstStepView.findViewById(R.id.goto_login).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    ActivityUtils.startActivity(RegisterActivity.this, LoginActivity.class);
                    
                }
            });
            
            usernameInput = (EditText)firstStepView.findViewById(R.id.username);
            usernameInput.addTextChangedListener(smsCodeWatcher);
            
            smsCodeInput = (EditText)firstStepView.findViewById(R.id.sms_code);
            smsCodeInput.addTextChangedListener(smsCodeWatcher);
            
            fetchSmsButton = (Button)firstStepView.findViewById(R.id.fetch_sms_code);
            fetchSmsButton.setOnClickListener(fetchSmsClickListener);
            
            captchaInput = (EditText)firstStepView.findViewById(R.id.input_image_code);
            captchaView = (ImageView)firstStepView.findViewById(R.id.get_image_code);

            nextButton = firstStepView.findViewById(R.id.next);
            nextButton.setOnClickListener(nextClickListener);
            captchaView.setOnClickListener(captchaClickListener);
            
            ActivityUtils.setupView(this, firstStepView);
            pages.add(firstStepView);
            // 请求captch
            showProgressDialogIntederminate(false);
            requestCaptchaSign();
        }
    }
    
    private boolean validateRegister(boolean toast) {
        String username = usernameInput.getText().toString();
        // When toast is false, only an empty phone is rejected; when true, the format is checked
        // too. Unlike validateFirstStep, every failure shows a dialog regardless of the flag.
        if ((toast && !StringUtils.isValidPhone(username)) || TextUtils.isEmpty(username)) {
            showDialog(getString(R.string.username_invalidation_hint));
            return false;
        }

        String smsCode = smsCodeInput.getText().toString();
        if (TextUtils.isEmpty(smsCode) || smsCode.length() < 6) {
            showDialog(getString(R.string.sms_code_is_empty));
            return false;
        }
        
        String realName = realNameInput.getText().toString();
        // Names shorter than 2 characters are rejected, including the empty string (length 0).
        if (realName != null && realName.length() < 2) {
            showDialog(getString(R.string.real_name_not_validate));
            return false;
        }
        
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        // Equality is checked before length. For example, "abc12" typed twice passes this check,
        // then fails the 6-character minimum below.
        if (password == null || confirmPassword == null || !password.equals(confirmPassword)) {
            showDialog(getString(R.string.password_confirm_not_same));
            return false;
        }
        
        if (password.length() < 6) {
            showDialog(getString(R.string.password_is_too_short));
            return false;
        }
        
        return true;
    }
    
    private void initSecondStep() {
        // Inflated once. As the second page added to pages, it becomes index 1, the page
        // nextClickListener moves to.
        if (secondStepView == null) {
            secondStepView = getLayoutInflater().inflate(R.layout.activity_account_register_second, null);
            secondStepView.findViewById(R.id.goto_login).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ActivityUtils.startActivity(RegisterActivity.this, LoginActivity.class);
                }
            });
            realNameInput = (EditText)secondStepView.findViewById(R.id.real_name);
            passwordInput = (EditText)secondStepView.findViewById(R.id.login_password_setting);
            confirmPasswordInput = (EditText)secondStepView.findViewById(R.id.confirm_password);
            agreementView = secondStepView.findViewById(R.id.agreement);
            registerButton = secondStepView.findViewById(R.id.register);
            
            registerButton.setOnClickListener(registerClickListener);
            agreementView.setOnClickListener(agreementClickListener);
            
            ActivityUtils.setupView(this, secondStepView);
            pages.add(secondStepView);
        }
    }
    
    /**
     * Holds the two pre-inflated step views in order; the adapter serves them directly rather than
     * creating views per position.
     */
    private ArrayList<View> pages = new ArrayList<View>();
    private PagerAdapter pagerAdapter = new PagerAdapter() {
        
        // Each page's key object is the view itself, so matching a view to its key is an identity
        // check.
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        
        @Override
        public int getCount() {
            return pages.size();
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the same instance from pages is re-added when the position
            // is instantiated again.
            container.removeView((View)object);
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }
    };
    
    @Override
    protected boolean isLaunchActivity() {
        // Returns true only while AccountManager reports no signed-in user.
        return AccountManager.getCurrentUser() == null;
    }

    @Override
    protected boolean notDisplayToolbar() {
        return true;
    }
    
    @Override
    protected boolean needLaunchMainActivity() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the pages are built, and the captcha fetch starts, after setContentView,
        // because initViewPager looks up the pager in that layout. The receiver is then registered
        // so a login elsewhere closes this screen.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_register);
        // The keyboard does not open when the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initViewPager();
        IntentFilter filter = new IntentFilter();
        filter.addAction("LoginActivity.ACTION_LOGIN_SUCC");
        registerReceiver(loginReceiver, filter);
        // 禁用侧滑返回功能
        setSwipeBackEnable(false);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(loginReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing timestamp defaults to 0, which makes the elapsed time huge, so no countdown is
        // restored.
        long lastTime = PreferenceUtils.get("LAST_REQUEST_SMS_TIMESTAMP", 0L);
        long second = (System.currentTimeMillis() - lastTime) / 1000;
        // Example: a successful request 45 seconds ago gives second = 45, so startCountDown(75)
        // continues the remaining wait. A failed last request, or 120 or more seconds elapsed,
        // leaves the button as is.
        if (second < 120L) {
            boolean lastRequstSuccess = PreferenceUtils.get("LAST_REQUEST_SMS_STATUS", false);
            if (lastRequstSuccess) {
                startCountDown(120L - second);
            }
        }
    }
    // 请求图片验证码所需的sign
    public void requestCaptchaSign() {
        // First stage of the captcha: on "HH0000" it stores data.sign from the JSON response, then
        // appends it as the sign query parameter of the image URL. For example, sign "abc" loads
        // CAPTCHA_IMAGE_URL?sign=abc.
        String url = ApiUrls.CAPTCHA_SIGN_URL;
        RequestParams params = new RequestParams(url);
        HttpClient.request(params, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                ApiResponse resp = new ApiResponse(result);
                // 解析返回的sign验证码，去服务器请求图片
                if ("HH0000".equalsIgnoreCase(resp.getCode())) {
                    JSONObject json = resp.getJson();
                    JSONObject data = json.getJSONObject("data");
                    captchaSign = data.getString("sign");
                    if (captchaSign != null) {
                        String requestUrl = ApiUrls.CAPTCHA_IMAGE_URL + "?" + "sign" + "=" + captchaSign;
                        loadCaptchaImage(requestUrl);
                    }
                } else {
                    // A non-success code shows the server message and clears the progress dialog
                    // left open by the caller.
                    showDialog(resp.getMessage());
                    dismissProgressDialog();
                }
                
            }
            
            @Override
            public void onFinished(String ex) {
                showDialog(getString(R.string.key_detail_name_error_network_exception));
                dismissProgressDialog();
            }
        });
    }
    
    public void loadCaptchaImage(String captchaUrl) {
        LogUtils.log("requestURL:" + captchaUrl);
        // The image download runs off the main thread. The decoded bitmap is stored in
        // captchaBitmap, and message 1 tells uiHandler to display it. An exception is only
        // printed, leaving the previous image in place.
        new Thread() {
            public void run() {
                try {
                    InputStream is = HttpClient.openConnection(captchaUrl).getInputStream();
                    RegisterActivity.this.captchaBitmap = BitmapFactory.decodeStream(is);
                    uiHandler.sendEmptyMessage(1);
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
        }.start();
        // Runs right after the thread starts, so the dialog closes before the image arrives.
        dismissProgressDialog();
    }
    
    /**
     * Built during field initialization, so it is bound to the main looper. It handles only
     * message 1, which shows the most recently decoded captcha bitmap.
     */
    private Handler uiHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    captchaView.setImageBitmap(captchaBitmap);
                    break;
            }
        }
    };
}
