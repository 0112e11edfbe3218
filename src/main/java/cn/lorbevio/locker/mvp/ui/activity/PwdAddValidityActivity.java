/*
 * Collects a phone number, a contact name and a validity range, then asks the server through
 * PwdRequest.addTimedPwd to create a time-limited password for the current lock, and closes on
 * success. The phone can be typed or picked from contacts with request code 1, which
 * onActivityResult handles. The range comes from TimeRangePicker, which sets timeSelected,
 * startTime and endTime. isFormFilled drives the generate button from the fields and the picker,
 * while validateForm does the stricter checks only when the button is tapped.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.SetPwdCommandResult;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.net.api.PwdRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.old.utils.ContactUtils;
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.locker.utils.RegexUtils;
import cn.lorbevio.locker.utils.TimeRangePicker;
import cn.lorbevio.locker.utils.ToastUtils2;


/**
 * 添加有效期密码
 */

public class PwdAddValidityActivity extends BaseActivity {
    @BindView(R.id.get_phone_iv)
    TextView mGetPhoneIv;

    @BindView(R.id.clear_phone_text_iv)
    ImageView mClearPhoneTextIv;
    @BindView(R.id.phone_ed_tv)
    EditText mPhoneEdTv;
    @BindView(R.id.clear_name_text_iv)
    ImageView mClearNameTextIv;
    @BindView(R.id.name_ed_tv)
    EditText mNameEdTv;
    @BindView(R.id.select_validity_layout)
    RelativeLayout mSelectValidityLayout;
    @BindView(R.id.validity_tv)
    TextView mValidityTv;
    @BindView(R.id.generate_pwd_tv)
    TextView mGeneratePwdTv;
    private Lock lock;

    /**
     * Stays false until the picker returns a range, and nothing sets it back; isFormFilled and
     * validateForm both refuse to go on while it is false.
     */
    private boolean timeSelected = false;

    /**
     * Taken unchanged from TimeRangePicker and passed unchanged to addTimedPwd.
     */
    private long startTime;
    private long endTime;
    /**
     * phone and contactName are filled by validateForm just before the request is sent.
     */
    private String phone;
    private String contactName;

    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s)) {
                mClearPhoneTextIv.setVisibility(View.GONE);
            } else {
                mClearPhoneTextIv.setVisibility(View.VISIBLE);
            }
            // Re-checked on every edit, so clearing the phone disables the button at once.
            mGeneratePwdTv.setEnabled(isFormFilled());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s)) {
                mClearNameTextIv.setVisibility(View.GONE);
            } else {
                mClearNameTextIv.setVisibility(View.VISIBLE);
            }

            // The warning does not block input; validateForm rejects the name on submit.
            if (!TextUtils.isEmpty(s) && !RegexUtils.isPrintableOrChinese(s)) {
                ToastUtils2.showShortToast(getString(R.string.notice_name));
            }

            mGeneratePwdTv.setEnabled(isFormFilled());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private boolean validateForm() {
        phone = mPhoneEdTv.getText().toString().trim();
        // The phone is trimmed but the name is not, so spaces around the name are sent as typed
        // and are judged by isPrintableOrChinese.
        contactName = mNameEdTv.getText().toString();

        // isMobileExact checks the whole string as a mobile number; initViews caps the field at 11
        // characters.
        if (!com.blankj.utilcode.util.RegexUtils.isMobileExact(phone)) {
            ToastUtils2.showShortResId(R.string.wrong_phone);
            return false;
        }

        if (!RegexUtils.isPrintableOrChinese(contactName)) {
            ToastUtils2.showShortResId(R.string.pwd_set_pwd_name_error);
            return false;
        }

        // Returns false with no message; isFormFilled keeps the generate button disabled in the
        // same case.
        if (!timeSelected) {
            return false;
        }

        return true;
    }

    //用来检查表格部分是否都填写完毕啦
    private boolean isFormFilled() {
        // Only emptiness of the untrimmed text is checked, so a field holding spaces counts as
        // filled; format checks wait for validateForm.
        if (TextUtils.isEmpty(mPhoneEdTv.getText().toString())) {
            return false;
        }

        if (TextUtils.isEmpty(mNameEdTv.getText().toString())) {
            return false;
        }

        if (!timeSelected) {
            return false;
        }

        return true;
    }

    @OnClick(R.id.clear_name_text_iv)
    void clearNameText() {
        mNameEdTv.setText("");
    }

    @OnClick(R.id.clear_phone_text_iv)
    void clearPhoneText() {
        mPhoneEdTv.setText("");
    }

    /**
     * 生成有效期密码
     */

    @OnClick(R.id.generate_pwd_tv)
    void generatePwd() {
        if (validateForm()) {
            // Only onSuccess is overridden, so errors go to DefaultHttpRequest's default handling
            // and the screen stays open.
            PwdRequest.addTimedPwd(lock.getLockId(), contactName, startTime, endTime, phone, new DefaultHttpRequest<SetPwdCommandResult>(SetPwdCommandResult.class, this) {
                @Override
                public void onSuccess(SetPwdCommandResult entity) {
                    finish();
                }
            });
        }
    }

    @OnClick(R.id.get_phone_iv)
    void getPhoneBook() {
        // Request code 1 is the value onActivityResult matches.
        ContactUtils.startContactSelectActivity(this, 1);
    }

    @Override
    public void initViews() {
        lock = LockManager.getCurrentLock();
        EditTextUtils.setMaxLengthNoSpace(mPhoneEdTv, 11);
        EditTextUtils.setMaxLengthNoSpace(mNameEdTv, 20);
        mPhoneEdTv.addTextChangedListener(phoneWatcher);
        mNameEdTv.addTextChangedListener(nameWatcher);


        mNameEdTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mNameEdTv.setCursorVisible(true);
                    mClearNameTextIv.setVisibility(TextUtils.isEmpty(mNameEdTv.getText().toString()) ? View.GONE : View.VISIBLE);
                } else {
                    mNameEdTv.setCursorVisible(false);
                    mClearNameTextIv.setVisibility(View.GONE);
                }
            }
        });

        mPhoneEdTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mPhoneEdTv.setCursorVisible(true);
                    mClearPhoneTextIv.setVisibility(TextUtils.isEmpty(mPhoneEdTv.getText().toString()) ? View.GONE : View.VISIBLE);
                } else {
                    mPhoneEdTv.setCursorVisible(false);
                    mClearPhoneTextIv.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void initParams(Bundle parms) {
        setContentView(R.layout.activity_pwd_add_validity);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.set_timed_pwd);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with request code 1 is handled; a cancelled pick leaves the field
        // as it was.
        if (1 == requestCode && RESULT_OK == resultCode) {
            try {
                // Any exception here, including one from a null data intent, ends in the
                // wrong_phone toast without changing the field.
                String phoneNum = ContactUtils.getContactInfo(data.getData(), 1);
                // An invalid number gets a toast but is still written into the field, where
                // validateForm rejects it on submit.
                if (!com.blankj.utilcode.util.RegexUtils.isMobileExact(phoneNum)) {
                    ToastUtils2.showShortResId(R.string.wrong_phone);
                }
                mPhoneEdTv.setText(phoneNum);
                mPhoneEdTv.setSelection(mPhoneEdTv.getText().toString().length());
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils2.showShortResId(R.string.wrong_phone);
            }
        }
    }

    @OnClick({R.id.select_validity_layout, R.id.validity_tv})
    void selectTime() {
        TimeRangePicker.showTimeRangePicker(this, new TimeRangePicker.TimeRangeCallback() {
            @Override
            public void onTimeRangeSelected(long fromTime, long toTime, String timeRangeShow) {
                // Once a range is chosen, the validity text takes the color_353535 colour.
                mValidityTv.setTextColor(getResources().getColor(R.color.color_353535));
                startTime = fromTime;
                endTime = toTime;
                mValidityTv.setText(timeRangeShow);
                timeSelected = true;
                // Picking a range does not trigger the text watchers, so the button state is
                // re-checked here.
                mGeneratePwdTv.setEnabled(isFormFilled());
            }
        });
    }
}
