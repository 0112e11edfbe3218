/*
 * Lists the test tools for one key and starts each tool with that key's id. onCreate reads the id
 * from the extras and wires the five buttons only once the id is present. onClick then puts the id
 * into a new bundle under the name written in each case and starts the matching activity.
 */
package cn.lorbevio.locker.test;

import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.locker.R;

/**
 * The test tools for one key: each button opens a tool with the key id under the name that
 * tool reads it by.
 */
public class TestCmdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set only in onCreate, and null when the extras lack it.
     */
    private String keyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_cmd);
        Bundle extra = getExtra();
        // Missing extras and extras without the id both lead to the error dialog below.
        keyId = extra == null ? null : extra.getString("TestCmdActivity.PARAM_KEY_ID", null);
        if (keyId == null) {
            showDialog(getString(R.string.param_error_hint));
            // Returning here leaves every button without a listener, so taps do nothing while the
            // dialog shows.
            return;
        }
        findViewById(R.id.test_connect).setOnClickListener(this);
        findViewById(R.id.test_delete_pw).setOnClickListener(this);
        findViewById(R.id.test_sync_time).setOnClickListener(this);
        findViewById(R.id.test_sync_history).setOnClickListener(this);
        findViewById(R.id.test_unlock_statistic).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A fresh bundle per tap, so no value from an earlier tap reaches the next tool.
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.test_connect:
                bundle.putString("TestConncectActivity.PARAM_KEY_ID", keyId);
                PlatformUtils.startActivity(this, TestConncectActivity.class, bundle);
                break;
            case R.id.test_delete_pw:
                bundle.putString("SyncTimeActivity.PARAM_KEY_ID", keyId);
                PlatformUtils.startActivity(this, TestDeletePWActivity.class, bundle);
                break;
            case R.id.test_sync_time:
                bundle.putString("SyncTimeActivity.PARAM_KEY_ID", keyId);
                PlatformUtils.startActivity(this, SyncTimeActivity.class, bundle);
                break;
            case R.id.test_sync_history:
                bundle.putString("TestUnlockHistoryActivity.PARAM_KEY_ID", keyId);
                PlatformUtils.startActivity(this, SyncUnlockHistoryActivity.class, bundle);
                break;
            case R.id.test_unlock_statistic:
                // The statistic tool is started without a bundle and gets no key id.
                PlatformUtils.startActivity(this, TestUnlockHistoryActivity.class);
                break;
        }
    }
}
