/*
 * Collects a phone number and a remark to add a family member to the lock of one stored key. The
 * number is typed in or picked from contacts; a result for request code 1 fills the phone and
 * remark fields. validatePhone checks the number. AddHomeMemberSubmitListener and
 * AddHomeMemberCallback both receive this activity and work on its fields.
 */
package cn.lorbevio.locker.first.member;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.utils.ContactUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.newble.manager.NewBleAddUserActivity;

public class AddHomeMemeberActivity extends BaseActivity {

    private View submitButton;
    TextView phoneInput;
    private TextView secondRemarkView;

    private View selectPhoneButton;
    /**
     * Created with this activity at construction time, before any view exists; initView attaches
     * it to the submit button.
     */
    private View.OnClickListener submitListener = new AddHomeMemberSubmitListener(this);

    TextView remarkView;
    private String keyId;

    Key key;
    /**
     * Captured once at construction and not refreshed when the form is submitted later.
     */
    long startTime = System.currentTimeMillis();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
        }
        setContentView(R.layout.activity_add_home_memeber);
        // Without a resolvable key the views stay unwired, so neither submitting nor contact
        // picking is available.
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKeyById(keyId);
        }
        if (key != null) {
            initView();
        }
    }

    public void initView() {
        setTitle(getString(R.string.add_home_memeber_title));

        submitButton = findViewById(R.id.submit);
        remarkView = (TextView) findViewById(R.id.locker_comment);
        submitButton.setOnClickListener(submitListener);

        // This reads the same locker_comment view as remarkView, so a contact name written through
        // it appears in the remark field.
        secondRemarkView = (TextView) findViewById(R.id.locker_comment);
        selectPhoneButton = findViewById(R.id.select_phone);
        phoneInput = (TextView) findViewById(R.id.phone);

        selectPhoneButton.setOnClickListener(new SelectPhoneListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only request code 1 is handled. A pick that does not return RESULT_OK leaves both
            // inputs unchanged.
            case 1:

                if (resultCode == Activity.RESULT_OK) {
                    // Any exception while reading the contact is caught and reported. The fields
                    // are set only after both phone and name have been read.
                    try {
                        Uri uri = data.getData();
                        // A null intent, a null cursor or a failed contact read throws here or
                        // below, and the catch shows the invalid-number dialog instead.
                        Cursor cursor = managedQuery(uri, null, null, null, null);
                        cursor.moveToFirst();
                        String phone = ContactUtils.getPhoneNumber(this, cursor);
                        // The number is filtered through the helper from NewBleAddUserActivity
                        // before display, so the field holds the cleaned form.
                        phone = NewBleAddUserActivity.removeAllInvalidChar(phone);
                        String name = ContactUtils.getContactName(this, cursor);
                        phoneInput.setText(phone);
                        secondRemarkView.setText(name);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDialog(getString(R.string.phone_number_invalidation_hint));
                    }
                }
                break;
        }

    }


    private boolean enabled = true;

    /**
     * Returns whether the typed phone passes StringUtils. With toast true, an invalid number
     * also shows a dialog. toastResId keeps -1 only on the valid path, so getString never receives
     * -1.
     */
    final boolean validatePhone(boolean toast) {
        int toastResId = -1;
        boolean valid = true;
        if (!StringUtils.isMobileNumber(phoneInput.getText().toString())) {
            valid = false;
            toastResId = R.string.phone_number_invalidation_hint;
        }
        if (!valid && toast) {
            showDialog(getString(toastResId));
        }

        return valid;
    }


    ResponseCallback addCallback = new AddHomeMemberCallback(this);

}
