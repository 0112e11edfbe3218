/*
 * Second step of changing the phone number. The user enters a new number, a picture captcha and
 * the SMS code sent to that number; the first step's code arrives in the intent. On start the
 * activity requests a sign from the server and loads the captcha image for it, and tapping the
 * image repeats this. Sending an SMS needs a valid number and a picture code; it starts a
 * countdown and saves the send time under the preference key ChangePhoneSmsActivity reads.
 * Confirming sends both codes with the new number, and closing the success dialog logs the user
 * out.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.CodeCountDownTimer;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.net.api.ApiClient;
import cn.lorbevio.locker.net.api.UserRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.utils.AccountUtils;
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.log.Logger;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import okhttp3.ResponseBody;

/**
 * 更改手机号第二步
 */
public class ChangePhonePhoneActivity extends BaseActivity {

    @BindView(R.id.editext_phone)
    EditText mNewPhoneET;
    @BindView(R.id.line_phone)
    View mNewPhoneLine;
    @BindView(R.id.editext_picture_code)
    EditText mPictureCodeET;
    @BindView(R.id.line_picture_code)
    View mPictureCodeLine;
    @BindView(R.id.editext_sms_code)
    EditText mSMSCodeET;
    @BindView(R.id.line_sms_code)
    View mSMSCodeLine;
    @BindView(R.id.textview_send_smscode)
    TextView mGetSMSCodeTV;
    @BindView(R.id.button_confirm)
    Button mConfirmBtn;
    @BindView(R.id.display_pwd_iv)
    ImageView mDisplayPwdIV;

    /**
     * Set by each refreshPictureCode call and sent with the typed picture code when requesting an
     * SMS; it stays null until the first sign arrives.
     */
    private String sign;
    /**
     * The first step's code, read from the BUNDLE_SMS_CODE extra in initViews. It is distinct from
     * the new-number code typed into mSMSCodeET.
     */
    private String smsCode;

    /**
     * One listener serves three views, chosen by id, and is attached in initView. display_pwd_iv
     * shows the captcha image, so tapping it fetches a new one.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_confirm:
                    submitChange();
                    break;
                case R.id.textview_send_smscode:
                    sendSmsCode();
                    break;
                case R.id.display_pwd_iv:
                    refreshPictureCode();
                    break;
            }
        }
    };

    /**
     * Each flag records whether its field is non-empty and is updated by the matching watcher;
     * updateConfirmButton needs all three.
     */
    private boolean phoneFilled = false;
    private boolean pictureCodeFilled = false;
    private boolean smsCodeFilled = false;
    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Restyles the field and its underline from the current text.
            EditTextUtils.updateBackgroundByText(mNewPhoneET, mNewPhoneLine);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            phoneFilled = editable.length() > 0;
            updateConfirmButton();
        }
    };
    private TextWatcher pictureCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            EditTextUtils.updateBackgroundByText(mPictureCodeET, mPictureCodeLine);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            pictureCodeFilled = editable.length() > 0;
            updateConfirmButton();
        }
    };
    private TextWatcher smsCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            EditTextUtils.updateBackgroundByText(mSMSCodeET, mSMSCodeLine);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            smsCodeFilled = editable.length() > 0;
            updateConfirmButton();
        }
    };

    private void updateConfirmButton() {
        // Only non-emptiness matters here; format checks come later in checkInput. With the number
        // and picture code typed but the SMS code empty, the button stays gray and disabled.
        if (phoneFilled && pictureCodeFilled && smsCodeFilled) {
            mConfirmBtn.setEnabled(true);
            mConfirmBtn.setBackgroundResource(R.drawable.shape_rectangle_green);
        } else {
            mConfirmBtn.setEnabled(false);
            mConfirmBtn.setBackgroundResource(R.drawable.gray_confirm_btn_shape);
        }
    }

    /**
     * 发送验证码
     */
    private void sendSmsCode() {
        // Only the number and picture code are checked, because the SMS code does not exist yet.
        if (checkInput(false)) {
            UserRequest.sendSmsWithImage(mNewPhoneET.getText().toString(), sign, mPictureCodeET.getText().toString(), new DefaultHttpRequest(null, this) {
                @Override
                public void onError(String code, String error) {
                    super.onError(code, error);
                    // super.onError runs its default handling first, then a new sign and captcha
                    // image are fetched, so any retry uses a fresh image.
                    refreshPictureCode();
                }

                @Override
                public void onSuccess(Object response) {
                    new CodeCountDownTimer(mGetSMSCodeTV).start();
                    // ChangePhoneSmsActivity reads this same key, so it can resume the countdown
                    // from this send time.
                    PreferenceUtils.setLong(Constants.CONSTANT_SEND_SMS_TIME_CHANGE_PHONE, System.currentTimeMillis());
                }
            });
        }
    }

    private void refreshPictureCode() {
        UserRequest.getRegisterSign(new DefaultHttpRequest(null, this) {

            @Override
            public void onSuccess(Object response) {

            }

            @Override
            public void onSuccess(String sign) {
                ChangePhonePhoneActivity.this.sign = sign;
                // A relative path with the sign as its only query parameter, passed straight to
                // fetchRaw.
                String url = "system/code_image?sign=" + sign;
                loadPictureCode(url);
            }
        });

    }

    private void submitChange() {
        if (checkInput(true)) {
            // Arguments are the first-step code, the new number and the code sent to it, in that
            // order.
            ApiClient.changePhone(smsCode, mNewPhoneET.getText().toString(), mSMSCodeET.getText().toString(), new DefaultHttpRequest(null, this) {
                @Override
                public void onSuccess(Object response) {
                    MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(ChangePhonePhoneActivity.this);
                    builder.setMessage(R.string.change_phone_success);
                    Dialog dialog = builder.build();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Logout happens when the success dialog is dismissed, not when the
                            // request returns.
                            AccountUtils.logout("0", "");
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    private boolean checkInput(boolean checkSmsCode) {
        String phoneStr = mNewPhoneET.getText().toString();
        if (!StringUtils.isMobileNumber(phoneStr)) {
            ToastUtils2.showShortResId(R.string.new_phone_hint);
            return false;
        }
        String pictrueCode = mPictureCodeET.getText().toString();
        if (StringUtils.isEmpty(pictrueCode)) {
            ToastUtils2.showShortResId(R.string.pictured_hint);
            return false;
        }

        if (checkSmsCode) {
            // This local shadows the smsCode field: it holds the new-number code, which must be at
            // least six characters.
            String smsCode = mSMSCodeET.getText().toString();
            if (StringUtils.isEmpty(smsCode) || smsCode.length() < 6) {
                ToastUtils2.showShortResId(R.string.captcha_valid1);
                return false;
            }
        }

        return true;
    }

    private void initView() {
        mNewPhoneET.addTextChangedListener(phoneWatcher);
        mPictureCodeET.addTextChangedListener(pictureCodeWatcher);
        mSMSCodeET.addTextChangedListener(smsCodeWatcher);

        mGetSMSCodeTV.setOnClickListener(clickListener);
        mConfirmBtn.setOnClickListener(clickListener);
        mDisplayPwdIV.setOnClickListener(clickListener);
    }

    public void loadPictureCode(String url) {
        Logger.debug("getCodeImage url:" + url);

        UserRequest.fetchRaw(url, new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                // The loading indicator is shown on subscribe and hidden on error or completion,
                // never in onNext.
                showLoading(null);
            }

            @Override
            public void onError(Throwable throwable) {
                hideLoading();
                ToastUtils2.showShortToast("获取动态码失败");
            }

            @Override
            public void onNext(ResponseBody response) {
                Bitmap bitmap = BitmapFactory.decodeStream(response.byteStream());
                // A body that does not decode to an image leaves the previous captcha in place.
                if (bitmap != null) {
                    mDisplayPwdIV.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onComplete() {
                hideLoading();
            }
        });
    }

    @Override
    public void initViews() {
        smsCode = getIntent().getStringExtra("BUNDLE_SMS_CODE");
        initView();

        // The first captcha is requested as soon as the views are wired, before any input.
        refreshPictureCode();
    }

    @Override
    public void initParams(Bundle bundle) {
        setContentView(R.layout.activity_mvp_change_phone_phone);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.change_phone_phone_activity_title);
    }

}
