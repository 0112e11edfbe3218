/*
 * Edits the remark name of a key's lock and posts it to the lock-setting endpoint with op_type
 * "0". onCreate resolves the Key from the "PARAM_KEY_ID" extra and wires the views only if it
 * exists. On an "HH0000" reply the new comment is stored in the Key, persisted through KeyManager,
 * and the preference "LockerListActivity.KEY_UPDATE" is set to 1. The screen then finishes
 * SettingConfig.FINISH_DELAY after the success dialog is dismissed.
 */
package cn.lorbevio.locker.locker.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.setting.SettingConfig;

import org.xutils.http.RequestParams;

/**
 * 设置昵称
 */
public class LockerSetCommentActivity extends BaseActivity {
    /**
     * Holds the "PARAM_KEY_ID" extra; it is used both to look up the Key and as the lock_id
     * request value.
     */
    private String lockerId;
    private Key key;

    EditText commentEdit;
    View saveView;

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same one-second tap guard as the address screen; the button is re-enabled whatever
            // the request's outcome.
            saveView.setClickable(false);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    saveView.setClickable(true);
                }
            }, 1000);
            StatisticUtil.onEvent(AnalyticsEvents.LOCKER_SET_COMMENT, null);
            // The comment is sent as typed, without trimming, and may be empty.
            String comment = commentEdit.getText().toString();
            showProgressDialogIntederminate(false);
            String url = ApiUrls.LOCK_SETTING_URL;
            RequestParams params = new RequestParams(url);
            params.addBodyParameter("remark_name", comment);
            params.addBodyParameter("lock_id", lockerId);
            params.addBodyParameter("op_type", "0");
            HttpClient.send(params, requestCallback);
        }
    };

    /**
     * 请求回调
     */
    private HttpCallback requestCallback = new HttpCallback() {
        @Override
        public void onFinished(String ex) {
            dismissProgressDialog();
            showErrorDialog(getString(R.string.key_detail_name_error_network_exception));
        }

        @Override
        public void onSuccess(String data) {
            dismissProgressDialog();
            ApiResponse response = new ApiResponse(data);
            // The success code is compared case-insensitively here.
            if("HH0000".equalsIgnoreCase(response.getCode())){
                showDialog(getString(R.string.personal_setting_change_lock_name_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, SettingConfig.FINISH_DELAY);
                    }
                });
                // The text is read again at reply time, so any edit made while the request was
                // pending is what gets stored locally.
                key.setLockerComment(commentEdit.getText().toString());
                KeyManager.getInstance().update(key);
                // Sets a preference value of 1 under the "LockerListActivity.KEY_UPDATE" key after
                // a successful change.
                PreferenceUtils.put("LockerListActivity.KEY_UPDATE", 1);
            } else {
                dismissProgressDialog();
                showErrorDialog(response.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_locker_set_comment);
        setTitle(R.string.locker_title_set_comment);
        Bundle bundle = getExtra();
        if(null != bundle) {
            lockerId = bundle.getString("PARAM_KEY_ID", null);
        }
        if(!TextUtils.isEmpty(lockerId)) {
            key = KeyManager.getInstance().getKey(lockerId);
        }
        // Without a matching Key the views stay unwired and the save button does nothing.
        if(key != null) {
            initViews();
        }
    }

    private void initViews() {
        commentEdit = (EditText)findViewById(R.id.lock_comment);
        saveView = findViewById(R.id.save);
        saveView.setOnClickListener(saveClickListener);
        if(null != key) {
            commentEdit.setText(key.getLockerComment());
        }
    }
}
