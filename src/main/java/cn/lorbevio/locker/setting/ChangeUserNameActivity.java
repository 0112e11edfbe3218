/*
 * Lets the user change the display name through one text field and a submit button that stays
 * disabled while the field is empty. Submitting posts the new name through ApiService. On the
 * success code, requestCallback saves the name locally through AccountManager and finishes the
 * screen after the dialog is dismissed; otherwise it shows the server's message. initViews runs
 * from onCreate right after setContentView, so the views exist before any listener fires.
 */
package cn.lorbevio.locker.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiService;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.EditTextUtil;

/**
 * 更改昵称
 */

public class ChangeUserNameActivity extends BaseActivity {
    private View submitButton;
    private View nameLine;
    private EditText nameInput;
    //输入框的实时监听---》布局edittext
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditTextUtil.updateLine(s,nameLine);
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Only emptiness is checked, so any non-empty text, even spaces, enables the button.
            if (s.length() > 0){
                submitButton.setEnabled(true);
                submitButton.setBackgroundResource(R.drawable.button_gradient_red_bg);
            } else {
                submitButton.setEnabled(false);
                submitButton.setBackgroundResource(R.drawable.button_grey_bg);
            }
        }
    };
    //初始化界面
    public void initViews(){
        nameInput = (EditText) findViewById(R.id.user_name);
        nameInput.addTextChangedListener(nameWatcher);

        nameLine = findViewById(R.id.line_change_name);
        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(submitClickListener);
        // The button starts disabled and grey because the field is empty and the watcher reacts
        // only to later edits.
        submitButton.setEnabled(false);
        submitButton.setBackgroundResource(R.drawable.button_grey_bg);
    }
    //提交按钮的监听器
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StatisticUtil.onEvent(AnalyticsEvents.CHANGE_USER_NAME,null);
            showProgressDialogIntederminate(false);
            String url = ApiUrls.CHANGE_USER_NAME;
            com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
            // The name is read again at submit time and sent as the single body field name, with
            // no local trimming or length check.
            params.addBodyParameter("name",nameInput.getText().toString());
            ApiService.post(url, params, requestCallback);
        }
    };
    //请求结果监听器
    private ApiService.DownloadListener requestCallback = new ApiService.DownloadListener() {

        @Override
        public void onSuccess(String responseJson) {
            dismissProgressDialog();
            ApiResponse response = new ApiResponse(responseJson);
            // Success means a response code equal to "HH0000", compared case-insensitively.
            if ("HH0000".equalsIgnoreCase(response.getCode())){
                showDialog(getString(R.string.personal_setting_change_nickname_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // finish is postponed by SettingConfig.DISMISS_DELAY after the dialog
                        // closes instead of running inside the dismiss callback.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();

                            }
                        }, SettingConfig.DISMISS_DELAY);
                    }
                });
                // The local name is updated from the field at once, while the success dialog is
                // still showing, not when it is dismissed.
                AccountManager.setUserName((nameInput.getText().toString()));
            }else{
                dismissProgressDialog();
                showDialog(response.getMessage());
            }
        }

        @Override
        public void onFailure(String error) {
            dismissProgressDialog();
            // The failure dialog is queued through postDelayed with zero delay after the progress
            // dialog is dismissed.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog(getString(R.string.key_detail_name_error_network_exception));
                }
            }, 0);
        }


    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_user_name_first_activity);
        initViews();
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }
}
