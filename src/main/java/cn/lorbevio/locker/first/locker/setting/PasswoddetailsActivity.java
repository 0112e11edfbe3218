/*
 * Lets the user request a one-time SMS password for the key's locker. onCreate resolves the Key
 * from the "extra" bundle and wires the views only if a key was found. The contact picker fills
 * the phone and comment fields through onActivityResult. Submitting validates the phone, shows a
 * progress dialog and posts the request, and the shared callback hides the dialog and reports the
 * outcome.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.utils.ErrorLog;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.newble.manager.NewBleAddUserActivity;
import cn.lorbevio.locker.utils.ContactUtils;

public class PasswoddetailsActivity extends BaseActivity {

    EditText phoneEdit;
    private EditText commentEdit;
    private View submitButton, selectPhoneButton;

    private Key key;
    private String keyId;
    private String lockerName;

    /**
     * Returns false when StringUtils.isMobileNumber rejects the current phone text. The error
     * dialog appears only if showErrorDialog is true, so the same check can also run silently.
     */
    private boolean validatePhone(boolean showErrorDialog) {
        String hintString = null;
        String phoneString = phoneEdit.getText().toString();
        boolean valid = true;
        if (!StringUtils.isMobileNumber(phoneString)) {
            hintString = getString(R.string.phone_number_invalidation_hint);
            valid = false;
        }
        if (!valid && showErrorDialog) {
            showDialog(hintString);
        }
        return valid;
    }

    /**
     * Inserts dashes after the third and seventh characters, so "12345678901" becomes
     * "123-4567-8901". Input shorter than 7 characters throws StringIndexOutOfBoundsException.
     */
    static String formatPhoneNumber(String phone) {
        return phone.substring(0, 3) + "-" + phone.substring(3, 7) + "-" + phone.substring(7);
    }

    /**
     * 读取这些子view
     */
    public void initViews() {
        selectPhoneButton = findViewById(R.id.select_phone);
        phoneEdit = (EditText) findViewById(R.id.phone);
        commentEdit = (EditText) findViewById(R.id.locker_comment);
        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });
        selectPhoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 从通讯录选择联系人，结果在onActivityResult中处理
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // Request code 1 is the code onActivityResult matches to read the picked contact.
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Shared by every submit; both branches dismiss the progress dialog that submitPassword
     * opened.
     */
    private ResponseCallback callback = new ResponseCallback() {

        @Override
        public void onFailure(String msg) {
            dismissProgressDialog();
            ErrorLog.record("获取单次密码失败-获取单次密码接口" + msg);
            showToast("短信一次密码获取失败");
        }

        @Override
        public void onSuccess(String response) {
            dismissProgressDialog();
            // Reads the phone field when the response arrives, not the value that was sent.
            showDialog(getString(R.string.hint_fetch_passwd_success, formatPhoneNumber(phoneEdit.getText().toString())));
        }

    };

    public void submitPassword() {
        if (!validatePhone(true)) {
            return;
        }

        showProgressDialogIntederminate(false);
        String url = ApiUrls.FETCH_SMS_PASSWORD;
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        // The request carries the locker id, op_type "0", the mobile number and the comment text
        // as pwd_user_name. key is non-null here because the submit button is only wired when
        // onCreate found a key.
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "0");
        params.addBodyParameter("mobile", phoneEdit.getText().toString());
        params.addBodyParameter("pwd_user_name", commentEdit.getText().toString());
        ApiClient.post(url, params, callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // Queries the contact URI returned by the picker and moves to its first row
                    // before ContactUtils reads the phone and name from that cursor.
                    Cursor cursor = managedQuery(data.getData(), null, null, null, null);
                    cursor.moveToFirst();
                    String phone = ContactUtils.getPhoneNumber(PasswoddetailsActivity.this, cursor);
                    String name = ContactUtils.getContactName(this, cursor);
                    commentEdit.setText(name);
                    // Strips characters with NewBleAddUserActivity.removeAllInvalidChar before the
                    // number reaches the field that validatePhone checks.
                    phoneEdit.setText(NewBleAddUserActivity.removeAllInvalidChar(phone));
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_details);
        setTitle(getString(R.string.fetch_sms_one_passwd));

        Bundle extras = getIntent().getBundleExtra("extra");
        if (extras != null) {
            keyId = extras.getString("KEY_ID");
            lockerName = extras.getString("LOCKER_NAME");
        }
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKey(keyId);
        }

        // Without a key the views are never wired, so the submit and pick buttons do nothing.
        if (key != null) {
            initViews();
        }
    }

}
