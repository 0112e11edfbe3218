/*
 * Lets the user send a one-time password by text message. It reads the formatted password and end
 * time passed in by PwdShareOneTimeActivity and shows the validity line. The user then types an
 * 11-digit mobile number or picks one from contacts. A text watcher keeps the send button enabled
 * and the clear icon visible only while the field has text. On send, the number is checked, the
 * device's messaging app opens with the message prefilled, and this screen closes.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.old.utils.ContactUtils;
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.RegexUtils;

/**
 * 一次性密码短信分享
 */

public class PwdShareSmsOneTimeActivity extends BaseActivity {

    @BindView(R.id.et_phone)
    EditText mPhoneEdTv;
    @BindView(R.id.tv_phone_book)
    TextView mPhoneBookTv;
    @BindView(R.id.tv_send_sms)
    TextView mSendSmsTv;
    @BindView(R.id.img_clear_text)
    ImageView mClearTextIv;
    @BindView(R.id.tv_validity)
    TextView mValidityTv;

    /**
     * Arrives already hyphenated and goes into the message unchanged.
     */
    private String oneTimePwd;
    /**
     * Read as a string because the sending screen formatted it before passing it on.
     */
    private String oneTimePwdEndTime;

    @OnClick(R.id.img_clear_text)
    void clearText() {
        mPhoneEdTv.setText("");
    }

    @OnClick(R.id.tv_phone_book)
    void getPhoneBook() {
        // Request code 1 is the one onActivityResult checks for.
        ContactUtils.startContactSelectActivity(this, 1);
    }

    @OnClick(R.id.tv_send_sms)
    void sendSms() {
        if (isPhoneValid()) {
            // ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the number,
            // without sending anything itself.
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mPhoneEdTv.getText().toString()));
            // The sms_body extra prefills the message text, with the password inserted into the
            // format string.
            smsIntent.putExtra("sms_body", getString(R.string.format_one_time_pwd_share_msg, oneTimePwd));
            startActivity(smsIntent);
            // Finishing here means returning from the messaging app does not land back on this
            // form.
            finish();
        }
    }

    @Override
    public void initViews() {
        // Caps the field at 11 characters, the same length isPhoneValid requires.
        EditTextUtils.setMaxLengthNoSpace(mPhoneEdTv, 11);
        mPhoneEdTv.addTextChangedListener(phoneTextWatcher);
        mValidityTv.setText(getString(R.string.toast_one_time_pwd_with_valid_period,oneTimePwdEndTime));
    }

    @Override
    public void initParams(Bundle params) {
        setContentView(R.layout.activity_share_sms_one_time);
        loadShareArgs();
    }

    @Override
    public String getTitleText() {
        return getString(R.string.booking_sms_share);
    }

    private void loadShareArgs() {
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("shareOneTimePwd");
        if (bundle != null) {
            oneTimePwd = bundle.getString("oneTimePwd");
            oneTimePwdEndTime = bundle.getString("oneTimePwdEndTime");
        }
    }

    private TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text hides the clear icon and disables sending. Any text, even a partial
            // number, enables the button, so isPhoneValid still has to check.
            if (TextUtils.isEmpty(s)) {
                mClearTextIv.setVisibility(View.GONE);
                mSendSmsTv.setEnabled(false);
            } else {
                mClearTextIv.setVisibility(View.VISIBLE);
                mSendSmsTv.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private boolean isPhoneValid() {
        String phone = mPhoneEdTv.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            ToastUtils2.showShortResId(R.string.toast_please_enter_phone);
            return false;
        }

        // A length under 11 fails before the regex; all three checks show the same toast.
        if (phone.length() < 11) {
            ToastUtils2.showShortResId(R.string.toast_please_enter_phone);
            return false;
        }

        // The whole string must match a mobile pattern, not just contain one.
        if (!RegexUtils.isMobileExact(phone)) {
            ToastUtils2.showShortResId(R.string.toast_please_enter_phone);
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the contact picker's result is handled; a cancelled pick does nothing.
        if (1 == requestCode && Activity.RESULT_OK == resultCode) {
            try {
                String phone = ContactUtils.getContactInfo(data.getData(), 1);
                // A contact number longer than 11 characters keeps only its first 11, e.g. a
                // 13-character number loses its last 2.
                if (phone != null && phone.length() > 11) {
                    phone = phone.substring(0, 11);
                }
                LogUtils.dTag(tag, "phone = " + phone);
                // An invalid number only triggers a warning; it is still put in the field so the
                // user can correct it.
                if (!RegexUtils.isMobileExact(phone)) {
                    ToastUtils2.showShortResId(R.string.toast_please_enter_phone);
                }
                mPhoneEdTv.setText(phone);
                // Moves the cursor to the end of the filled-in number.
                mPhoneEdTv.setSelection(mPhoneEdTv.getText().toString().length());
            } catch (Exception e) {
                // Any failure reading the contact, such as missing result data, ends in the same
                // enter-phone toast.
                e.printStackTrace();
                ToastUtils2.showShortResId(R.string.toast_please_enter_phone);
            }
        }
    }

}
