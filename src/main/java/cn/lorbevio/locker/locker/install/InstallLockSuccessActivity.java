/*
 * Final step of installing a lock: lets the user give the new lock a remark name and registers it
 * with the server. onCreate reads the key id from the intent extras and resolves the Key, then
 * builds the views, then refreshes the key list so the input can be prefilled with the locker
 * number. The next-step button submits the name. On success the screen passes the same key id to
 * SelectWorkWifiActivity and closes itself.
 */
package cn.lorbevio.locker.locker.install;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.http.ApiCallback;
import cn.lorbevio.locker.api.http.ApiResult;
import cn.lorbevio.locker.api.http.HttpClient;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.f2.setting.SelectWorkWifiActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.manager.LockerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class InstallLockSuccessActivity extends BaseActivity {

    /**
     * 钥匙id
     */
    private String keyId;
    /**
     * 钥匙对象
     */
    private Key key;
    /**
     * 输入对象
     */
    private EditText passwordEditText;
    /**
     * 下一步按钮
     */
    private Button nextStepButton;
    /**
     * 输入框下的分割线
     */
    private View passwordLine;
    /**
     * 加载钥匙列表
     */
    private void loadLockerList() {

        // Passes an empty string as the first argument. On success the supplied list is ignored
        // and the key is looked up again by keyId, replacing the one found in readIntentExtras.
        LockerManager.loadKeyList("", new LockerManager.KeyListCallback() {
            @Override
            public void onSuccess(ArrayList<Key> goodsList) {
                key = KeyManager.getInstance().getKey(keyId);
                // Prefills the input with the locker number, overwriting anything typed before the
                // callback ran.
                passwordEditText.setText(key.getLockerNo());
            }

            @Override
            public void onFailure(String error) {
                showToast(error);
            }
        });
    }

    /**
     * 提交名称到服务器
     */
    private void submitRemarkName(String remarkName) {
        // Example body: lock_id from the key, op_type 0, and remark_name as typed, or the locker
        // number when the input was left blank.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("lock_id", key.getLockerId());
        parameters.put("op_type", "0");
        parameters.put("remark_name", remarkName);

        HttpClient.request(ApiUrls.LOCK_REMARK_NAME, parameters, new ApiCallback<ApiResult>() {
            @Override
            public void onFailure(String error) {
                showToast(error);
            }
            @Override
            public void onSuccess(Response<ApiResult> response) {

                // Stores 1 under KEY_LISTS; this preference is written only when the submit
                // succeeds.
                PreferenceUtils.save("KEY_LISTS",1);

                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_KEY_ID", keyId);
                ActivityUtils.startActivityWithBundle(InstallLockSuccessActivity.this, SelectWorkWifiActivity.class, bundle);
                // Finishing removes this screen from the back stack, so going back from the Wi-Fi
                // step does not return here.
                InstallLockSuccessActivity.this.finish();
            }
        });

    }

    /**
     * 读取钥匙id
     */
    private void readIntentExtras() {
        // A missing bundle or a missing id leaves both keyId and key null.
        Bundle bundle = getExtra();
        if (bundle != null) {
            keyId = bundle.getString("BUNDLE_KEY_ID");
            if (keyId != null) {
                key = KeyManager.getInstance().getKey(keyId);
            }
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        passwordEditText = (EditText) findViewById(R.id.et_add_lock_password);
        nextStepButton = (Button) findViewById(R.id.btn_add_lock_next_step);
        passwordLine = findViewById(R.id.line_add_lock_password);

        EditTextUtil.setMaxLength(passwordEditText, 16);
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every edit, so the divider under the input follows the current text.
                EditTextUtil.updateLine(charSequence, passwordLine);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards the submit, because submitRemarkName reads the lock id from key.
                if (key == null) {
                    return;
                }
                String remarkName = passwordEditText.getText().toString();
                if (StringUtils.isEmpty(remarkName)) {
                    // 如果为空提交名称为锁号
                    remarkName = key.getLockerNo();
                }
                submitRemarkName(remarkName);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locker_install_lock_success);

        // Order matters: keyId must be read before loadLockerList uses it, and the views must
        // exist before its callback sets the text.
        readIntentExtras();
        initViews();

        // 钥匙列表更新
        loadLockerList();
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }
}
