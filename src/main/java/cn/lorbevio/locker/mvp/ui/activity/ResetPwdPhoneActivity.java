/*
 * Runs the first step of a password reset. The user enters a phone number, a picture captcha and
 * an SMS code, and once the server accepts the SMS code, the phone and code are handed to
 * ResetPwdPwdActivity. At setup, and on each tap of the captcha image, requestCaptchaSign stores a
 * new sign in captchaSign, and loadPictureCode then downloads and shows the image for that sign.
 * An SMS request sends the phone, captchaSign and the typed picture code together; on success it
 * locks the resend text for 120 seconds, and on failure it fetches a fresh captcha.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.net.api.UserRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.locker.utils.PhoneNumberTextWatcher;
import cn.lorbevio.locker.utils.ToastUtils2;


import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import okhttp3.ResponseBody;

/**
 * 描述：重置密码第一步，校验手机号、图片验证码和短信验证码
 */

public class ResetPwdPhoneActivity extends BaseActivity {

    //校验服务器输出的参数
    private String captchaSign;

    @Override
    public void initParams(Bundle params) {
        setContentView(R.layout.activity_reset_pwd_phone);
    }

    @BindView(R.id.et_phone)
    EditText mPhoneEdTv;

    @BindView(R.id.et_identifying_code)
    EditText mPictureCodeEdTv;

    @BindView(R.id.et_dynamic_code)
    EditText mSmsCodeEdTv;

    @BindView(R.id.iv_identifying_code)
    ImageView mPictureCodeIv;

    @BindView(R.id.tv_get_dynamic_code)
    TextView mGetSmsCodeTv;

    @BindView(R.id.btn_next)
    Button mNextStepBtn;

    @BindView(R.id.v_phone_line)
    View mPhoneLine;

    @BindView(R.id.v_identifying_line)
    View mPictureCodeLine;

    @BindView(R.id.v_dynamic_line)
    View mSmsCodeLine;

    @Override
    public void initViews() {
        // Every read of the phone field strips spaces, so spaces in the field never reach
        // validation or requests.
        mPhoneEdTv.addTextChangedListener(inputWatcher);
        mPhoneEdTv.addTextChangedListener(new PhoneNumberTextWatcher(mPhoneEdTv));
        mPictureCodeEdTv.addTextChangedListener(inputWatcher);
        mSmsCodeEdTv.addTextChangedListener(inputWatcher);
        EditTextUtils.setMaxLengthNoSpace(mPhoneEdTv, 13);
        EditTextUtils.setMaxLengthNoSpace(mPictureCodeEdTv, 4);
        // The 6-character cap pairs with checkInput, which rejects SMS codes shorter than 6, so
        // only a full 6-character code passes.
        EditTextUtils.setMaxLengthNoSpace(mSmsCodeEdTv, 6);
        mPhoneEdTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The registration check runs only when the phone field loses focus, not on each
                // keystroke.
                if (!hasFocus) {
                    checkPhoneRegistered();
                }
            }
        });
        // The button stays gray and disabled until refreshNextButton sees all three fields
        // non-empty.
        mNextStepBtn.setBackgroundResource(R.drawable.btn_gray_bg);
        mNextStepBtn.setEnabled(false);
        // A sign must be fetched first, because requestSmsCode sends captchaSign along with the
        // typed picture code.
        requestCaptchaSign();
    }

    @Override
    public String getTitleText() {
        return "";
    }

    @OnClick(R.id.iv_identifying_code)
    void getPictureCode() {
        requestCaptchaSign();
    }


    /**
     * The url is the relative path built in requestCaptchaSign. Loading is shown on subscribe and
     * hidden on either completion or error.
     */
    private void loadPictureCode(String url) {
        UserRequest.fetchRaw(url, new Observer<ResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showLoading(null);
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        Bitmap bitmap = BitmapFactory.decodeStream(responseBody.byteStream());
                        // If decoding yields null, the previous captcha image is left in place.
                        if (null != bitmap) {
                            mPictureCodeIv.setImageBitmap(bitmap);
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

    @OnClick(R.id.tv_get_dynamic_code)
    void getSmsCode() {
        requestSmsCode();
    }

    /**
     * Counts down 120 s in 1 s ticks. For example, 119000 ms left shows "119s". Each tick keeps
     * the text disabled, and onFinish restores the label and re-enables it.
     */
    private void startCountDown() {
        new CountDownTimer(120 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Returns early without touching views when isClosed() reports true.
                if (isClosed()) {
                    return;
                }
                String text = millisUntilFinished / 1000 + "s";
                mGetSmsCodeTv.setGravity(Gravity.CENTER);
                mGetSmsCodeTv.setEnabled(false);
                mGetSmsCodeTv.setText(text);
            }

            @Override
            public void onFinish() {
                if (isClosed()) {
                    return;
                }
                mGetSmsCodeTv.setText(R.string.text_get_dynamic_code);
                mGetSmsCodeTv.setEnabled(true);
            }
        }.start();
    }

    private void requestSmsCode() {
        // Passing false skips the SMS code check, since that code has not been sent yet.
        if (!checkInput(false)) {
            return;
        }
        String phone = mPhoneEdTv.getText().toString().replaceAll(" ", "");
        String code = mPictureCodeEdTv.getText().toString().trim();
        UserRequest.sendSmsWithImage(phone, captchaSign, code, new DefaultHttpRequest(null, null) {
            @Override
            public void onSuccess(Object result) {
                startCountDown();
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                // After any failure, a new sign and image replace the old ones, so the next
                // attempt uses a fresh captcha.
                requestCaptchaSign();
            }
        });
    }

    @OnClick(R.id.btn_next)
    void goToSetPwd() {
        verifySmsCode();
    }

    private void verifySmsCode() {
        // Passing true also requires an SMS code of at least 6 characters.
        if (!checkInput(true)) {
            return;
        }
        final String phone = mPhoneEdTv.getText().toString().replaceAll(" ", "");
        String smsCode = mSmsCodeEdTv.getText().toString().trim();
        // Final copy so the anonymous callback can capture the code.
        final String smsCodeFinal = smsCode;
        UserRequest.verifySmsCode(phone, smsCode, new DefaultHttpRequest(null, this) {
            @Override
            public void onSuccess(Object result) {
                Bundle bundle = new Bundle();
                bundle.putString("phone", phone);
                bundle.putString("smsCode", smsCodeFinal);
                Intent intent = new Intent();
                // The key "reset" and the keys "phone" and "smsCode" must match what
                // ResetPwdPwdActivity.readArguments reads.
                intent.putExtra("reset", bundle);
                intent.setClass(ResetPwdPhoneActivity.this, ResetPwdPwdActivity.class);
                startActivity(intent);
                // Clearing the fields fires inputWatcher, which grays out and disables the next
                // button again.
                mPhoneEdTv.setText("");
                mPictureCodeEdTv.setText("");
                mSmsCodeEdTv.setText("");
            }
        });
    }

    /**
     * 请求并展示验证码
     */
    private void requestCaptchaSign() {
        // Only the String overload of onSuccess acts; the Object overload is left empty.
        UserRequest.getRegisterSign(new DefaultHttpRequest(null, null) {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                captchaSign = result;
                // For example, a sign "abc" gives "system/code_image?sign=abc".
                String url = "system/code_image?sign=" + captchaSign;
                loadPictureCode(url);
            }
        });
    }

    /**
     * Checks run in order: phone present, phone accepted by RegexUtils.isMobileExact, picture code present, then
     * optionally the SMS code. Only the first failure is shown. The method returns true when none
     * failed.
     */
    private boolean checkInput(boolean validSmsCode) {
        // Zero means no check failed. Otherwise it holds the string resource of the first failing
        // check, and that resource is shown as a toast.
        int res = 0;
        String phone = mPhoneEdTv.getText().toString().replaceAll(" ", "");
        String pictureCode = mPictureCodeEdTv.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            res = R.string.text_input_phone;
        } else if (!com.blankj.utilcode.util.RegexUtils.isMobileExact(phone)) {
            res = R.string.text_invalid_phone;
        } else if (TextUtils.isEmpty(pictureCode)) {
            res = R.string.text_picture_code_empty;
        } else if (validSmsCode) {
            String smsCode = mSmsCodeEdTv.getText().toString().trim();
            // For example, "12345" (5 characters) is rejected.
            if (TextUtils.isEmpty(smsCode) || smsCode.length() < 6) {
                res = R.string.text_invalid_sms_code;
            }
        }
        if (res != 0) {
            ToastUtils2.showShortResId(res);
        }
        return res == 0;
    }

    private void checkPhoneRegistered() {
        String phone = mPhoneEdTv.getText().toString().replaceAll(" ", "");
        // An invalid number shows a toast and skips the network call.
        if (!com.blankj.utilcode.util.RegexUtils.isMobileExact(phone)) {
            ToastUtils2.showShortResId(R.string.text_invalid_phone);
            return;
        }
        UserRequest.checkMobileExists(phone, new DefaultHttpRequest(null, null) {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onSuccess(String result) {
                // Only a reply of "N" (any case) shows the not-registered tip; every other reply
                // stays silent.
                if ("N".equalsIgnoreCase(result)) {
                    ToastUtils2.showShortResId(R.string.phone_not_exists_tip);
                }
            }
        });
    }


    /**
     * Sets both the enabled state and the background, and returns the same flag that
     * afterTextChanged applies again.
     */
    private boolean refreshNextButton() {
        boolean phoneEnable = !TextUtils.isEmpty(mPhoneEdTv.getText().toString().replaceAll(" ", ""));
        boolean pictureCodeEnable = !TextUtils.isEmpty(mPictureCodeEdTv.getText().toString().trim());
        boolean dynamicCodeEnable = !TextUtils.isEmpty(mSmsCodeEdTv.getText().toString().trim());
        boolean enabled = phoneEnable && pictureCodeEnable && dynamicCodeEnable;
        if (enabled) {
            mNextStepBtn.setEnabled(true);
            mNextStepBtn.setBackgroundResource(R.drawable.btn_green_bg);
        } else {
            mNextStepBtn.setEnabled(false);
            mNextStepBtn.setBackgroundResource(R.drawable.btn_gray_bg);
        }
        return enabled;
    }

    /**
     * One watcher is shared by all three fields, so an edit in any field refreshes all three
     * underlines and the button.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditTextUtils.updateBackgroundByText(mPhoneEdTv, mPhoneLine);
            EditTextUtils.updateBackgroundByText(mPictureCodeEdTv, mPictureCodeLine);
            EditTextUtils.updateBackgroundByText(mSmsCodeEdTv, mSmsCodeLine);
        }

        @Override
        public void afterTextChanged(Editable s) {
            mNextStepBtn.setEnabled(refreshNextButton());
        }
    };
}
