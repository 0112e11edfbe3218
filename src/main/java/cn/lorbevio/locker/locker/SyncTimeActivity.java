/*
 * Shows the phone's current time, refreshed by refreshTask, and asks the server to sync time once
 * verification succeeds. onCreate inflates the layout only when extras exist. onResume schedules
 * the refresh after 1000 ms and binds BleService, and onPause cancels the refresh. startSync
 * resets the service and runs SyncThread, syncTime sends the server request with a 20-second
 * timeout, and onDestroy detaches and unbinds the service.
 */
package cn.lorbevio.locker.locker;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.utils.HeaderUtils;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.lidroid.xutils.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncTimeActivity extends BaseActivity {

    Key key;
    private String keyId;
    private TextView currentTimeView;
    View syncButton;

    BleService bleService = null;
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new SyncServiceConnection(this);
    Runnable refreshTask = new TimeRefreshTask(this);
    private ResponseCallback syncCallback = new SyncCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getExtra();
        // Without extras the layout is never inflated, so currentTimeView stays null and onResume
        // skips the refresh.
        if (b == null) {
            showDialog(getString(R.string.param_error_hint));
        } else {
            keyId = b.getString("SyncTimeActivity.PARAM_KEY_ID", null);
            key = KeyManager.getInstance().getKey(keyId);

            setContentView(R.layout.activity_sync_time);
            currentTimeView = (TextView) findViewById(R.id.current_time);
            refreshTimeText();
            syncButton = findViewById(R.id.sync_time);
            syncButton.setOnClickListener(new SyncClickListener(this));
            syncButton.setClickable(false);
            HeaderUtils.applyHeader(findViewById(R.id.locker_info_header_bg), key);
        }
        setTitle(R.string.sync_time_activity_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the refresh while the activity is hidden; onResume posts it again.
        removeDelayed(refreshTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (currentTimeView != null) {
            postDelayed(refreshTask, 1000);
        }
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(this, BleService.class);
            bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    final void showResult(String result) {
        postDelayed(new ShowResultSyncRunnable(this,result), 0);
    }

    final void refreshTimeText() {
        // Uses the device's default time zone, and the pattern always gives 19 characters.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        currentTimeView.setText(sdf.format(new Date(System.currentTimeMillis())));
    }

    final void startSync() {
        syncButton.setClickable(false);
        // The service state is reset before the worker thread starts.
        bleService.reset();
        new Thread(new SyncThread(this)).start();
    }

    final void finishDelayed() {
        postDelayed(new FinishDelayedRunnable(this), 0);
    }

    public void syncTime() {
        showProgressDialogIntederminate(false);
        String url = ApiUrls.SYNC_TIME_URL;
        RequestParams params = new RequestParams();
        // The request carries no parameters and waits 20 seconds instead of the client's default
        // timeout.
        ApiClient.requestWithTimeout(url, params, syncCallback, 20000L);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 260 with a true verify extra and request code 1 starts the sync.
        if (resultCode == 260 && data != null) {
            boolean verified = data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false);
            if (verified) {
                switch (requestCode) {
                    case 1:
                        syncTime();
                        break;
                }
            }
        }
    }
}
