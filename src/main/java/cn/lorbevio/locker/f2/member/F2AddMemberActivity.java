/*
 * Collects a phone number and a name for a new member of the key's lock and sends them to the
 * ADD_MEMBER endpoint. Two text watchers keep a validity flag for each field and enable the
 * confirm button only while both fields are non-empty. On click, the phone format and the name are
 * checked again before the request goes out. The fields can also be filled from a picked contact.
 * After a successful request, the returned rcv_id is kept and a popup offers either to finish with
 * RESULT_OK or to open F2MemberEditActivity for that member. Views are set up only when the key id
 * from the extras resolves to a key.
 */
package cn.lorbevio.locker.f2.member;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.http.ApiCallback;
import cn.lorbevio.locker.api.http.ApiResult;
import cn.lorbevio.locker.api.http.HttpClient;
import cn.lorbevio.locker.inputs.ContactPicker;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.inputs.JsonUtils;
import cn.lorbevio.locker.bean.OperateAuthIdBean;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.widget.WheelViewWidget.CustomPopupWindow;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class F2AddMemberActivity extends BaseActivity {
    /**
     * Key id from the extras; it is also handed to the edit screen as BUNDLE_KEY_ID.
     */
    private String keyId;
    /**
     * Null until an ADD_MEMBER request succeeds; it is then passed to the edit screen as
     * BUNDLE_USER_ID.
     */
    private String rcvId;

    private Key key;

    private View nameLine;
    private View phoneLine;
    private ImageView selectPhoneView;
    private EditText phoneEdit;
    private EditText nameEdit;
    private Button confirmButton;

    /**
     * Each flag is true while its field holds at least one character, and updateConfirmButton
     * needs both to be true.
     */
    private boolean phoneValid = false;
    private boolean nameValid = false;

    /*监听文本内容的改变事件*/
    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Runs on every change, before afterTextChanged updates the flag for the same text.
            EditTextUtil.updateLine(charSequence, phoneLine);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // For example, typing one digit sets phoneValid to true and deleting it sets it back
            // to false; the button state is recomputed either way.
            if (editable.length() > 0) {
                phoneValid = true;
            } else {
                phoneValid = false;
            }
            updateConfirmButton();
        }
    };

    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            EditTextUtil.updateLine(charSequence, nameLine);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                nameValid = true;
            } else {
                nameValid = false;
            }
            updateConfirmButton();
        }
    };

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    private void initViews() {
        phoneEdit = (EditText) findViewById(R.id.et_phone_no);
        nameLine = findViewById(R.id.name_line);
        phoneLine = findViewById(R.id.phone_line);
        phoneEdit.addTextChangedListener(phoneWatcher);
        // Both fields are capped at 11 characters, the name as well as the phone.
        EditTextUtil.setMaxLength(phoneEdit, 11);  //设置phoneEdit长度
        nameEdit = (EditText) findViewById(R.id.et_member_name);
        nameEdit.addTextChangedListener(nameWatcher);
        EditTextUtil.setMaxLength(nameEdit, 11);
        selectPhoneView = (ImageView) findViewById(R.id.btn_select_phone);
        selectPhoneView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View view) {
                // Request code 1 routes the picker's result to the case handled in
                // onActivityResult.
                ContactPicker.pickContact(F2AddMemberActivity.this, 1);
            }
        });

        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View view) {
                // An enabled button only proves that both fields are non-empty, so the phone
                // format is checked here before sending.
                if (validateInput()) {
                    submitAddMember();
                }
            }
        });
        // Starts disabled and grey because both flags start false; the watchers change it from the
        // first edit onward.
        confirmButton.setEnabled(false);  //暂不可用
        confirmButton.setBackgroundResource(R.drawable.button_grey_bg);
    }

    private void updateConfirmButton() {
        if (phoneValid && nameValid) {
            confirmButton.setEnabled(true);
            confirmButton.setBackgroundResource(R.drawable.button_gradient_red_bg);
        } else {
            confirmButton.setEnabled(false);
            confirmButton.setBackgroundResource(R.drawable.button_grey_bg);
        }
    }

    /*增加成员按键*/
    private void submitAddMember() {
        // The grant runs from the moment of submission until the key's own end time, and both
        // values are sent as text.
        long startTime = System.currentTimeMillis();

        showProgressDialogIntederminate(false);   //显示忙碌进程条
        Map<String, String> params = new HashMap<>();
        params.put("lock_id", key.getLockerId());   //锁ID
        params.put("op_type", "0");    //操作类型
        params.put("mobile", phoneEdit.getText().toString());  //手机号
        params.put("allow_auth", "N");   //是否允许授权,N-不允许
        params.put("allow_custom_pwd", "N");   //不允许自定义密码
        params.put("remark_user_name", nameEdit.getText().toString());  //用户名称
        params.put("auth_time_start", startTime + "");   //有效的开始时间
        params.put("auth_time_end", key.getEndTime() + "");  //有效的结束时间

        HttpClient.request(ApiUrls.ADD_MEMBER, params, new ApiCallback<ApiResult>() {
            @Override
            public void onFailure(String msg) {
                // The progress dialog is dismissed on failure as well as on success, so the busy
                // indicator ends with the request.
                dismissProgressDialog();
                showToast(msg);
            }

            @Override
            public void onSuccess(Response<ApiResult> response) {
                dismissProgressDialog();
                Gson gson = JsonUtils.getGson();
                // The untyped data object is serialized back to JSON and read again as
                // OperateAuthIdBean, so that fields such as rcv_id can be taken from it.
                OperateAuthIdBean operateAuthIdBean = gson.fromJson(gson.toJson(response.body().getData()), OperateAuthIdBean.class);
                rcvId = operateAuthIdBean.getRcv_id();
                LogUtils.d("mAut ds hId = " + rcvId);
                showSuccessDialog();
            }
        });
    }

    /*显示成功对话框*/
    private void showSuccessDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.f2_add_memeber_success_dialog, null);
        CustomPopupWindow settingPopup = new CustomPopupWindow(this);
        // The popup takes the display width minus a margin dimension; for example, 1080 px minus a
        // 64 px margin gives 1016 px.
        settingPopup.setWidth((int) (getWindowManager().getDefaultDisplay().getWidth() - getResources().getDimension(R.dimen.popup_window_margin)));
        settingPopup.setContentView(view);
        settingPopup.showAtLocation((View) findViewById(R.id.et_phone_no), Gravity.CENTER, 0, 0);
        view.findViewById(R.id.btn_not_need).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // RESULT_OK with an empty intent tells the caller that the member was added
                // without going on to the edit screen.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        /*点击成功按键*/
        view.findViewById(R.id.btn_go_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_KEY_ID", keyId);
                bundle.putString("BUNDLE_USER_ID", rcvId);
                // The edit screen gets the key id and the new member's rcv_id; this screen then
                // finishes without setting a result.
                ActivityUtils.startActivityWithExtra(F2AddMemberActivity.this, F2MemberEditActivity.class, bundle);
                finish();
            }
        });
    }

    /*检测输入框*/
    private boolean validateInput() {
        /*获取电话号码和授权用户名称*/
        String phoneno = phoneEdit.getText().toString();
        String nikeName = nameEdit.getText().toString();
        // The phone format is checked first, so a wrong number is reported even when the name is
        // also empty.
        if (!StringUtils.isPhoneNumber(phoneno)) {
            showToast(getString(R.string.false_phone_no_style));
            return false;
        } else if (TextUtils.isEmpty(nikeName)) {
            showToast(getString(R.string.nick_name_isempty));
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    try {
                        Uri contactUri = intent.getData();
                        // The second argument picks what is read: 0 for the name and 1 for the
                        // phone. Setting the text fires the watchers, so the confirm button
                        // updates as if the user had typed.
                        String nickName = ContactPicker.queryContact(contactUri, 0);
                        String phone = ContactPicker.queryContact(contactUri, 1);
                        phoneEdit.setText(phone);
                        nameEdit.setText(nickName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_f2_add_member);

        Bundle extras = getIntent().getBundleExtra("extra");
        if (extras != null) {
            keyId = extras.getString("PARAM_KEY_ID");
        }

        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKey(keyId);
        }
        // Without a key no views are bound, the confirm button never gets a listener, and no
        // request can be sent.
        if (key != null) {
            initViews();
        }
    }
}
