/*
 * Collects a phone number, a picture captcha and an SMS code for registration, then passes the
 * phone number and code on to RegisterPwdActivity. On start it requests a register sign, stores it
 * in captchaSign and uses it to fetch the captcha image. The same sign is sent back when
 * requesting the SMS code, and any SMS send error fetches a new sign and image. One shared
 * TextWatcher on all three fields keeps the next-step button enabled only while every field has
 * text, and the SMS code is verified remotely before moving on.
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
import cn.lorbevio.locker.bean.result.VerifyCodeResult;
import cn.lorbevio.locker.net.api.UserRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.locker.utils.PhoneNumberTextWatcher;
import cn.lorbevio.locker.utils.ToastUtils2;


import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import okhttp3.ResponseBody;

public class RegisterPhoneActivity extends BaseActivity {
    @BindView(R.id.phone_ed_tv)
    EditText mPhoneEdTv;
    @BindView(R.id.picture_code_ed_tv)
    EditText mPictureCodeEdTv;
    @BindView(R.id.sms_code_ed_tv)
    EditText mSmsCodeEdTv;
    @BindView(R.id.picture_code_iv)
    ImageView mPictureCodeIv;
    @BindView(R.id.get_sms_code_tv)
    TextView mGetSMSCodeTv;
    @BindView(R.id.next_step_btn)
    Button mNextStepBtn;
    @BindView(R.id.phone_line)
    View mPhoneLine;
    @BindView(R.id.picture_code_line)
    View mPictureCodeLine;
    @BindView(R.id.sms_code_line)
    View mSMSCodeLine;

    /**
     * Sign returned by getRegisterSign; it identifies the current captcha image and must go with
     * the picture code in sendSmsWithImage. It stays null until the first sign request succeeds
     * and is replaced each time a new image is requested.
     */
    private String captchaSign;

    @Override
    public void initParams(Bundle bundle) {
        setContentView(R.layout.activity_mvp_register_phone);
    }

    @Override
    public void initViews() {
        // The button starts disabled; checkNextStepEnabled turns it on once all three fields hold
        // text.
        mNextStepBtn.setBackgroundResource(R.drawable.button_no_click_circle_shape);
        mNextStepBtn.setEnabled(false);
        // The phone field gets two watchers, the shared inputWatcher and a PhoneNumberTextWatcher.
        mPhoneEdTv.addTextChangedListener(inputWatcher);
        mPhoneEdTv.addTextChangedListener(new PhoneNumberTextWatcher(mPhoneEdTv));
        mPictureCodeEdTv.addTextChangedListener(inputWatcher);
        mSmsCodeEdTv.addTextChangedListener(inputWatcher);
        // The phone limit is 11 + 2 characters; spaces in the field are tolerated because every
        // reader strips them with replaceAll before validating or sending.
        EditTextUtils.setMaxLengthNoSpace(mPhoneEdTv, 11 + 2);
        EditTextUtils.setMaxLengthNoSpace(mPictureCodeEdTv, 4);
        EditTextUtils.setMaxLengthNoSpace(mSmsCodeEdTv, 6);
        mPhoneEdTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the phone field runs the format check and the remote existence lookup,
                // so a taken number is reported before an SMS code is requested.
                if (!hasFocus) {
                    checkPhoneExist();
                }
            }
        });
        // Loads the first sign and captcha image as soon as the views are ready.
        getRegisterSign();
    }

    /**
     * Returns true only when the phone (spaces removed), the picture code and the SMS code (both
     * trimmed) are all non-empty, and applies the matching enabled state and background to the
     * button; a field holding only spaces counts as empty.
     */
    private boolean checkNextStepEnabled() {
        String phone = mPhoneEdTv.getText().toString().replaceAll(" ", "");
        String pictureCode = mPictureCodeEdTv.getText().toString().trim();
        String smsCode = mSmsCodeEdTv.getText().toString().trim();
        boolean enable = !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pictureCode) && !TextUtils.isEmpty(smsCode);
        if (enable) {
            mNextStepBtn.setEnabled(true);
            mNextStepBtn.setBackgroundResource(R.drawable.button_bg_circle_shape);
        } else {
            mNextStepBtn.setEnabled(false);
            mNextStepBtn.setBackgroundResource(R.drawable.button_no_click_circle_shape);
        }
        return enable;
    }

    /**
     * Shared by all three input fields, so a change in any one of them refreshes the underline
     * views of all three and re-evaluates the button.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditTextUtils.updateBackgroundByText(mPhoneEdTv, mPhoneLine);
            EditTextUtils.updateBackgroundByText(mPictureCodeEdTv, mPictureCodeLine);
            EditTextUtils.updateBackgroundByText(mSmsCodeEdTv, mSMSCodeLine);
        }

        @Override
        public void afterTextChanged(Editable s) {
            mNextStepBtn.setEnabled(checkNextStepEnabled());
        }
    };

    @Override
    public String getTitleText() {
        return "";
    }

    /**
     * Runs on focus loss. A well-formed number is sent to checkMobileExists; a reply of "Y",
     * compared ignoring case, shows toast_phone_error, and any other reply shows nothing.
     */
    private void checkPhoneExist() {
        String phone = mPhoneEdTv.getText().toString().replaceAll(" ", "");
        // A number rejected by RegexUtils.isMobileExact gets a toast and no request is sent.
        if (!com.blankj.utilcode.util.RegexUtils.isMobileExact(phone)) {
            ToastUtils2.showShortResId(R.string.toast_phone_format);
            return;
        }
        UserRequest.checkMobileExists(phone, new DefaultHttpRequest(null, null) {
            // Left empty; the String overload below is where the reply is handled.
            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onSuccess(String data) {
                if ("Y".equalsIgnoreCase(data)) {
                    ToastUtils2.showShortResId(R.string.toast_phone_error);
                }
            }
        });
    }

    @OnClick(R.id.get_sms_code_tv)
    void getSmsCode() {
        requestSmsCode();
    }

    @OnClick(R.id.picture_code_iv)
    void getPictureCode() {
        // Tapping the captcha image requests a fresh sign and image, which also replaces
        // captchaSign.
        getRegisterSign();
    }

    // 120 s countdown before another SMS code can be requested
    private void startClock() {
        // Ticks every 1000 ms over 120000 ms; the label shows whole seconds by integer division,
        // so 119400 ms left displays "119s".
        new CountDownTimer(1 * 120 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Skips view updates once isClosed() reports true, since the timer is not tied to
                // the activity and keeps running.
                if (!isClosed()) {
                    String showTime = millisUntilFinished / 1000 + "s";
                    mGetSMSCodeTv.setGravity(Gravity.CENTER);
                    mGetSMSCodeTv.setEnabled(false);
                    mGetSMSCodeTv.setText(showTime);
                }
            }

            @Override
            public void onFinish() {
                // Restores the request label and re-enables it so another code can be requested.
                if (!isClosed()) {
                    mGetSMSCodeTv.setText(R.string.phone_query_verify_code);
                    mGetSMSCodeTv.setEnabled(true);
                }
            }
        }.start();
    }

    /**
     * Checks only the phone and picture code, since the SMS code is not needed yet, then sends the
     * phone, captchaSign and the typed picture code.
     */
    private void requestSmsCode() {
        if (checkInput(false)) {
            String phone = mPhoneEdTv.getText().toString().replaceAll(" ", "");
            String pictureCode = mPictureCodeEdTv.getText().toString().trim();
            UserRequest.sendSmsWithImage(phone, captchaSign, pictureCode, new DefaultHttpRequest(null, null) {
                @Override
                public void onError(String code, String msg) {
                    super.onError(code, msg);
                    // After the base error handling, fetches a new sign and captcha image so the
                    // next attempt uses a fresh pair.
                    getRegisterSign();
                }

                @Override
                public void onSuccess(Object data) {
                    // The countdown starts only after the server accepts the request.
                    startClock();
                }
            });
        }
    }

    /**
     * Fetches the captcha image from the relative path and decodes the body stream as a bitmap;
     * loading is shown on subscribe and hidden on error or completion.
     */
    private void requestRegisterPictureCode(String path) {
        UserRequest.fetchRaw(path, new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(Disposable d) {
                showLoading(null);
            }

            @Override
            public void onNext(ResponseBody response) {
                Bitmap bmpCheckCode = BitmapFactory.decodeStream(response.byteStream());
                // A body that does not decode leaves the previous image in place.
                if (null != bmpCheckCode) {
                    mPictureCodeIv.setImageBitmap(bmpCheckCode);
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

    @OnClick(R.id.next_step_btn)
    void goToSetPwd() {
        checkVerifyCode();
    }

    private void checkVerifyCode() {
        // Unlike requestSmsCode, this also requires an SMS code of at least 6 characters.
        boolean canFetch = checkInput(true);
        if (canFetch) {
            final String phone = mPhoneEdTv.getText().toString().replaceAll(" ", "");
            final String smsCode = mSmsCodeEdTv.getText().toString().trim();
            UserRequest.verifySmsCode(phone, smsCode, new DefaultHttpRequest<VerifyCodeResult>(VerifyCodeResult.class, this) {
                @Override
                public void onSuccess(VerifyCodeResult result) {
                    // A false flag does nothing here, so the user stays on this screen.
                    if (result.isFlag()) {
                        // RegisterPwdActivity reads "phone" and "smsCode" from the bundle stored
                        // under the "register" extra, so these keys must match there.
                        Bundle bundle = new Bundle();
                        bundle.putString("phone", phone);
                        bundle.putString("smsCode", smsCode);
                        Intent intent = new Intent();
                        intent.putExtra("register", bundle);
                        intent.setClass(RegisterPhoneActivity.this, RegisterPwdActivity.class);
                        startActivity(intent);
                        // Clearing the fields fires inputWatcher, which disables the next-step
                        // button again.
                        mPhoneEdTv.setText("");
                        mPictureCodeEdTv.setText("");
                        mSmsCodeEdTv.setText("");
                    }
                }

            });
        }
    }

    /**
     * Requests a new sign. On success it stores the sign in captchaSign before loading
     * "system/code_image?sign=" plus the sign, so the sign sent with the SMS request matches the
     * image on screen.
     */
    private void getRegisterSign() {
        UserRequest.getRegisterSign(new DefaultHttpRequest(null, null) {

            @Override
            public void onSuccess(String data) {
                super.onSuccess(data);
                captchaSign = data;
                String path = "system/code_image?sign=" + data;
                requestRegisterPictureCode(path);
            }

            @Override
            public void onSuccess(Object data) {
            }
        });
    }

    /**
     * Validates in order and stops at the first failure, each with its own toast: empty phone,
     * malformed phone, empty picture code, then (only when needCheckSmsCodeLength is true) an SMS
     * code that is empty or shorter than 6 after trimming. Spaces are removed from the phone
     * first; the picture code is not trimmed here.
     */
    private boolean checkInput(boolean needCheckSmsCodeLength) {
        String phone = mPhoneEdTv.getText().toString().replaceAll(" ", "");
        String pictureCode = mPictureCodeEdTv.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils2.showShortResId(R.string.toast_intput_phone_number);
            return false;
        } else if (!com.blankj.utilcode.util.RegexUtils.isMobileExact(phone)) {
            ToastUtils2.showShortResId(R.string.toast_phone_format);
            return false;
        } else if (TextUtils.isEmpty(pictureCode)) {
            ToastUtils2.showShortResId(R.string.toast_input_picture_code);
            return false;
        } else {
            if (needCheckSmsCodeLength) {
                String smsCode = mSmsCodeEdTv.getText().toString().trim();
                if (TextUtils.isEmpty(smsCode) || smsCode.length() < 6) {
                    ToastUtils2.showShortResId(R.string.toast_input_sms_code);
                    return false;
                }
            }
            return true;
        }
    }
}
