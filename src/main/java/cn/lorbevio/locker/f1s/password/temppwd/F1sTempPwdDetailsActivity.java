/*
 * Shows one temporary password of a lock, with its name editable, its value masked and its valid
 * time range. onCreate reads the key id, the PwdBean and the start and end times from the extras,
 * then looks up the Key through KeyManager; the views are built only when that Key is found. The
 * show button alternates between fetching the plain text from the server (loadPassword) and
 * masking it again locally. Confirm posts the edited name (saveTempPwdName); after the success
 * dialog is closed, the activity returns RESULT_OK and finishes.
 */
package cn.lorbevio.locker.f1s.password.temppwd;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.newble.locker.password.PwdBean;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

public class F1sTempPwdDetailsActivity extends BaseActivity {

    private String keyId;
    private Key key;

    private EditText nameEdit;
    private TextView pwdText, validTimeText;
    private Button showPwdButton;
    private Button confirmButton;

    private PwdBean pwdBean;
    private String startTime;
    private String endTime;

    /**
     * True while pwdText shows the mask. It becomes false only after a successful fetch in
     * loadPassword, and true again when the user hides the value.
     */
    private boolean pwdHidden = true;
    /**
     * The mask is always these ten characters, whatever the real password's length.
     */
    private final String maskText = "**********";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f1s_temp_pwd_details);
        setTitle(getString(R.string.temp_pwd_detail));
        Bundle extra = getExtra();
        if (extra != null) {
            keyId = extra.getString("PARAM_KEY_ID");
            pwdBean = (PwdBean) extra.getSerializable("PWDBEAN");
            startTime = extra.getString("START_TIME");
            endTime = extra.getString("END_TIME");
        }

        // With no key id the Key stays null, no views are set up and the screen stays blank.
        if(keyId!=null){
            key = KeyManager.getInstance().getKey(keyId);
        }

        if (key != null){
            initViews();
        }
    }

    private void initViews() {
        nameEdit = (EditText) findViewById(R.id.et_pwd_name);
        pwdText = (TextView) findViewById(R.id.tv_pwd_text);
        showPwdButton = (Button) findViewById(R.id.btn_show_pwd);
        validTimeText = (TextView) findViewById(R.id.tv_pwd_valid_time);
        confirmButton = (Button) findViewById(R.id.btn_temp_pwd_confirm);

        nameEdit.setText(pwdBean.getPwd_user_name());
        // Passes 10 as the length limit for the name field.
        EditTextUtil.setMaxLength(nameEdit, 10);
        pwdText.setText(maskText);
        showPwdButton.setText(R.string.show_pwd);
        showPwdButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                // Revealing always makes a new request, because hiding drops the value from
                // pwdText and keeps no copy.
                if(pwdHidden){
                    loadPassword();
                }else{
                    pwdText.setText(maskText);
                    showPwdButton.setText(R.string.show_pwd);
                    pwdHidden = true;
                }
            }
        });
        validTimeText.setText(startTime+" - "+endTime);
        confirmButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                // Only a zero-length name is refused; a name of spaces passes this check and is
                // sent.
                if(nameEdit.getText().toString().isEmpty()){
                    showDialog(getString(R.string.no_customized_pwd_name_dialog));
                } else {
                    saveTempPwdName();
                }
            }
        });
    }

    /**
     * Posts the lock id and pwd_no with a progress dialog showing. A code of "HH0000", compared
     * ignoring case, counts as success.
     */
    private void loadPassword() {
        String url = ApiUrls.PWD_TEXT_URL;
        showProgressDialogIntederminate(true);
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("pwd_no", pwdBean.getPwd_no());
        HttpClient.post(params, new HttpCallback() {
            @Override
            public void onFinished(String result) {
                dismissProgressDialog();
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                try {
                    ApiResponse response = new ApiResponse(result);
                    // The pwdHidden flag and the button label change only here, so any other code
                    // or a parse error leaves the password masked and the button still offering to
                    // show it.
                    if ("HH0000".equalsIgnoreCase(response.getCode())) {
                        JSONObject json = response.getJson().getJSONObject("data");
                        pwdText.setText(json.getString("pwd_text"));
                        pwdHidden = false;
                        showPwdButton.setText(R.string.hide_pwd);
                    } else {
                        showDialog(response.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the field's current text together with pwd_type "1", the same type value the list
     * screen uses to search for temporary passwords.
     */
    private void saveTempPwdName() {
        showProgressDialogIntederminate(true);
        String url = ApiUrls.UPDATE_PWD_NAME_URL;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("pwd_type", "1");
        params.addBodyParameter("pwd_user_name", nameEdit.getText().toString());
        params.addBodyParameter("pwd_no", pwdBean.getPwd_no());
        HttpClient.post(params, new HttpCallback() {
            @Override
            public void onFinished(String result) {
                dismissProgressDialog();
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(response.getCode())) {
                    // RESULT_OK is set in the dismiss listener, so the activity finishes only
                    // after the user closes the success dialog; on any other code it stays open.
                    showDialog(getString(R.string.personal_setting_change_lock_name_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Intent intent = new Intent();
                            setResult(RESULT_OK,intent);
                            finish();
                        }
                    });
                } else {
                    showDialog(response.getMessage());
                }

            }
        });
    }

}
