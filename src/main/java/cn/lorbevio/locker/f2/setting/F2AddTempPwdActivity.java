/*
 * Collects a mobile number, asks the server to create a temporary password for the lock named by
 * the "PARAM_KEY_ID" extra, and hands that password to the SMS composer addressed to the same
 * number. onCreate looks up the key through KeyManager and builds the views only when it exists.
 * The number can be typed or picked from contacts, and a picked contact comes back through
 * onActivityResult under request code 1. The confirm button stays disabled while the field is
 * empty. When pressed, it checks the number's format before sending.
 */
package cn.lorbevio.locker.f2.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.f1s.password.temppwd.TempPwdFragment;
import cn.lorbevio.locker.inputs.ContactPicker;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

public class F2AddTempPwdActivity extends BaseActivity {

    private String lockId;
    private Key key;

    private EditText phoneInput;
    private ImageView selectPhoneImage;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f2_add_temp_pwd);

        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            lockId = bundle.getString("PARAM_KEY_ID");
        }

        if (!TextUtils.isEmpty(lockId)) {
            key = KeyManager.getInstance().getKeyById(lockId);
        }

        // With no matching key the views stay unbound, so neither the input field nor the button
        // gets any behaviour.
        if (key != null) {
            initViews();
        }
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    private void initViews() {
        phoneInput = (EditText) findViewById(R.id.et_phone_no);
        // The watcher uses confirmButton, which is assigned further down in this method. It relies
        // on no text change arriving before then.
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The button is enabled with the red style as soon as one character is present and
                // disabled with the grey style when the field is empty again. Format checking
                // waits until the button is pressed.
                if (s.length() > 0) {
                    confirmButton.setEnabled(true);
                    confirmButton.setBackgroundResource(R.drawable.button_gradient_red_bg);
                } else {
                    confirmButton.setBackgroundResource(R.drawable.button_grey_bg);
                    confirmButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Input is capped at 11 characters.
        EditTextUtil.setMaxLength(phoneInput, 11);


        selectPhoneImage = (ImageView) findViewById(R.id.btn_select_phone);
        selectPhoneImage.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                // The request code 1 passed here is the one that onActivityResult matches.
                ContactPicker.pickContact(F2AddTempPwdActivity.this, 1);
            }
        });

        confirmButton = (Button) findViewById(R.id.btn_confirm);
        // Starts disabled and grey, because the field is empty when the screen opens.
        confirmButton.setBackgroundResource(R.drawable.button_grey_bg);
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new SafeClickListener() {

            @Override
            public void onNoMoreClick(View v) {
                if (checkPhoneNumber()) {
                    sendTempPassword();
                }
            }
        });
    }

    //发送临时密码
    private void sendTempPassword() {
        showProgressDialogIntederminate(false);
        final String url = ApiUrls.TEMP_PWD_CREATE_URL;
        RequestParams params = new RequestParams(url);
        // The lock id sent here comes from the stored key's getLockerId, not from the extra.
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "0");
        params.addBodyParameter("mobile", phoneInput.getText().toString());

        HttpClient.send(params, new HttpCallback() {


            @Override
            public void onSuccess(String data) {
                dismissProgressDialog();
                ApiResponse apiResponse = new ApiResponse(data);
                // Success means the return code "HH0000", compared without regard to case. With a
                // null JSON object nothing more happens, and the screen stays open with the
                // progress dialog already dismissed.
                if ("HH0000".equalsIgnoreCase(apiResponse.getReturnCode())) {
                    JSONObject jsonObject = apiResponse.getJsonObject();
                    if (jsonObject != null) {
                        String a8String;
                        try {
                            // The password is read from data.pwd_text and formatted before it goes
                            // into the message. A missing field or a parse error shows an error toast,
                            // and the screen stays open.
                            a8String = jsonObject.getJSONObject("data").getString("pwd_text");
                            a8String = TempPwdFragment.formatPassword(a8String);

                            // The smsto: URI carries the number exactly as typed. The sms_body
                            // extra fills the message with the formatted password through a string
                            // resource. The activity finishes once the composer has been started.
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneInput.getText().toString()));
                            intent.putExtra("sms_body", getString(R.string.key_distribute_passwd, a8String));
                            startActivity(intent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast(getString(R.string.key_detail_name_error_network_exception));
                        }

                    }
                } else {
                    showToast(apiResponse.getErrorMsg());
                }
            }

            @Override
            public void onFinished(String data) {
                // This callback dismisses the progress dialog and shows the network-exception
                // toast.
                dismissProgressDialog();
                showToast(getString(R.string.key_detail_name_error_network_exception));
            }
        });
    }


    //验证手机号的合法性
    private boolean checkPhoneNumber() {
        // Format checking is left to StringUtils.isPhoneNumber. A rejected number shows a toast,
        // and no request is sent.
        if (!StringUtils.isPhoneNumber(phoneInput.getText().toString())) {
            showToast(getString(R.string.false_phone_no_style));
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    try {
                        // A failed lookup, including a null result intent, is caught and printed.
                        // The field then keeps its previous text.
                        String phoneNo = ContactPicker.queryContact(data.getData(), 1);
                        phoneInput.setText(phoneNo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }
    }
}
