/*
 * Lets the user rename the fingerprint that was just enrolled. It reads FINGER_ID and FINGER_NAME
 * from the "extra" bundle of its Intent and prefills the name field with the default name. On save
 * it sends the non-empty name with the device id to the rename endpoint. A successful reply flags
 * the fingerprint list for refresh and closes the screen; an error shows a dialog and keeps the
 * user here. The back key and swipe-back are both disabled, so a successful save is the only exit
 * this class provides.
 */
package cn.lorbevio.locker.f1s.fingerprint;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.widget.SafeClickListener;

import org.xutils.http.RequestParams;

public class F1sAddFingerSuccessActivity extends BaseActivity {
    private Button saveButton;
    private EditText nameEditText;
    private String fingerId;
    private String fingerName;
    /**
     * True only until onCreate passes super.onCreate, so isLaunchActivity reports true during the
     * base class's creation and false afterwards.
     */
    private boolean launchActivityEnabled = true;

    @Override
    protected boolean isLaunchActivity() {
        return launchActivityEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchActivityEnabled = false;
        setTitle(R.string.input_fingerprint_success);
        setSwipeBackEnable(false);
        loadExtras();
        setContentView(R.layout.activity_f1s_input_finger_success);
        initViews();
    }

    private void loadExtras() {
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("extra");
        if (bundle != null) {
            fingerId = bundle.getString("FINGER_ID");
            fingerName = bundle.getString("FINGER_NAME");
        }
    }

    public void initViews() {
        saveButton = (Button) findViewById(R.id.btn_save);
        nameEditText = (EditText) findViewById(R.id.et_finger_name);
        // The name is capped at 10 characters, and the generated default is set after the cap.
        EditTextUtil.setMaxLength(nameEditText, 10);
        nameEditText.setText(fingerName);
        saveButton.setOnClickListener(new SafeClickListener() {

            @Override
            public void onNoMoreClick(View v) {
                if (validateName()) {
                    submitFingerName();
                }
            }
        });
    }

    private void submitFingerName() {
        showProgressDialogIntederminate(false);
        String url = ApiUrls.RENAME_FINGERPRINT;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("device_id", fingerId);
        params.addBodyParameter("name", nameEditText.getText().toString());
        HttpClient.request(params, new HttpCallback() {

            // onFinished is treated as the network-failure path and keeps the user on the screen.
            @Override
            public void onFinished(String response) {
                dismissProgressDialog();
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String response) {
                dismissProgressDialog();
                ApiResponse apiResponse = new ApiResponse(response);
                if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                    // Only a successful rename marks the list for refresh and closes this screen.
                    F1sFingerListActivity.needRefresh = true;
                    finish();
                } else {
                    showDialog(apiResponse.getMessage());
                }
            }
        });
    }

    private boolean validateName() {
        boolean result = true;
        // Only an empty name is rejected; the dialog explains why, and no request is sent.
        if (StringUtils.isEmpty(nameEditText.getText().toString())) {
            result = false;
            showDialog(getString(R.string.no_finger_name_tip));
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the user here until the name is saved.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
