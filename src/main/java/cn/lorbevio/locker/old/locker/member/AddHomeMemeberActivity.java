/*
 * Lets the user add a family member to a stored key. onCreate reads a key id from the "extra"
 * bundle and looks up the Key, and init wires the views only when that key is found. The phonebook
 * button opens a contact picker whose result fills the phone and remark fields. Submit checks both
 * fields, then posts a distribution request whose window runs from this activity's creation time
 * to the key's end time. The callback closes the screen after a success dialog, or shows the
 * server's error text.
 */
package cn.lorbevio.locker.old.locker.member;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.locker.old.utils.ContactUtils;
import cn.lorbevio.base.utils.StringUtils;

import org.xutils.http.RequestParams;

/**
 * 家庭成员模式添加
 */
public class AddHomeMemeberActivity extends OldBaseActivity {
    private Key mKey;
    private String mKeyId;
    private EditText mLockerComment;
    private View mSubmit;
    private EditText mPhone;
    private View mSelectPhone;
    /**
     * Set once when the activity instance is built, so auth_time_start is the screen's opening
     * time in milliseconds, not the moment Submit is pressed.
     */
    long startTime = System.currentTimeMillis();

    /**
     * Only the phone number is checked here. msgRes keeps its -1 placeholder only when the number
     * is valid, so getString is reached only with a real string id.
     */
    private boolean checkInput(boolean tip) {
        int msgRes = -1;
        boolean valid = true;
        if (!StringUtils.isValidPhone(mPhone.getText().toString())) {
            msgRes = R.string.phone_error;
            valid = false;
        }
        if (!valid && tip) {
            showDialog(getString(msgRes));
        }
        return valid;
    }

    /**
     * onCreate calls this only after mKey resolves, so without a key the views get no listeners
     * and the buttons do nothing.
     */
    public void init() {
        setTitle(getString(R.string.add_home_member));
        mSubmit = findViewById(R.id.button_ok);
        mLockerComment = (EditText) findViewById(R.id.locker_comment);
        mSubmit.setOnClickListener(mSubmitOneClickListener);
        mSelectPhone = findViewById(R.id.phonebook);
        mPhone = (EditText) findViewById(R.id.phone_number);
        mSelectPhone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 1 has to match the check in onActivityResult, or the picked contact
                // is ignored.
                ContactUtils.startContactSelectActivity(AddHomeMemeberActivity.this, 1);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes fall through untouched.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Null data or a failed contact lookup is caught and reported, and both fields keep
            // their previous text.
            try {
                Uri uri = data.getData();
                // Contact field 0 goes into the remark box and field 1 into the phone box.
                String name = ContactUtils.getContactInfo(uri, 0);
                String phonenumber = ContactUtils.getContactInfo(uri, 1);
                mPhone.setText(phonenumber);
                mLockerComment.setText(name);
            } catch (Exception e) {
                e.printStackTrace();
                showDialog(getString(R.string.phone_number_invalidation_hint));
            }
        }
    }

    private View.OnClickListener mSubmitOneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Phone is checked before the remark, and each failure shows a single dialog and stops
            // before any request or progress dialog.
            if (!checkInput(true)) {
                return;
            }
            if (mLockerComment.getText().toString().isEmpty()) {
                showDialog(getString(R.string.input_locker_comment_null));
                return;
            }
            showProgressDialogIntederminate(false);
            RequestParams params = new RequestParams(Urls.DISTRIBUTION_KEY);
            params.addQueryStringParameter("lock_id", mKey.getLockerId());// 锁ID
            params.addQueryStringParameter("op_type", "0");// 0添加
            params.addQueryStringParameter("mobile", mPhone.getText().toString());// 手机号
            params.addQueryStringParameter("allow_auth", "N");// 是否允许授权
            params.addQueryStringParameter("remark_user_name", mLockerComment.getText().toString());// 备注信息
            params.addQueryStringParameter("auth_time_start", "" + startTime);// 授权开始时间
            // Reuses the key's own end time, so the new member's window closes when the key's
            // does.
            params.addQueryStringParameter("auth_time_end", mKey.getEndTime() + "");// 授权结束时间
            NetworkHttps.postHttpRequest(params, mDistributeCallback);
        }
    };

    private HttpCallback mDistributeCallback = new HttpCallback() {

        @Override
        public void onSuccess(String result) {
            dismissProgressDialog();
            Response response = new Response(result);
            // Only return code HH0000, in any letter case, counts as success. finish runs when the
            // success dialog is dismissed, so the user reads the message before the screen closes.
            if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                showDialog("添加成功").setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else {
                dismissProgressDialog();
                showDialog(response.getErrorMsg());
            }
        }

        @Override
        public void onFinished(String result) {
            dismissProgressDialog();
            showDialog("添加失败，请检查网络是否畅通");
        }
    };
    private boolean mEnableTimeLimit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing bundle, an empty id or an unknown key leaves mKey null, so the layout still
        // shows but init is skipped.
        Bundle extra = getIntent().getBundleExtra("extra");
        if (extra != null) {
            mKeyId = extra.getString("PARAM_KEY_ID");
        }
        // The content view must be set before init, because init looks up its views by id.
        setContentView(R.layout.add_home_member);
        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }
        if (mKey != null) {
            init();
        }
    }
}
