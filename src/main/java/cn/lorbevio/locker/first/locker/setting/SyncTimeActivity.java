/*
 * Synchronizes a locker's clock over Bluetooth while showing a live clock on screen. A tap runs
 * startSync, which shows a progress dialog and, when verifyRequired is set, asks the server for
 * permission before calling syncTimeDirect; a long press calls syncTimeDirect straight away.
 * syncTimeDirect connects and sends the time command on a worker thread, records success in
 * syncOk, and always ends in finishSync, which posts the dialog dismissal, BLE reset and success
 * toast. The BleService is bound in onResume and unbound in onDestroy, and every BLE step uses the
 * bleService that binding delivered.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.Builder;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.utils.ErrorLog;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncTimeActivity extends BaseActivity {

    /**
     * 初始化视图
     */
    private void initViews() {
        timeText = (TextView) findViewById(R.id.current_time);
        syncButton = findViewById(R.id.start_sync);
        // The tip layout is shown only for new-Bluetooth keys whose user is not the admin, as
        // decided from the locker user id in onCreate.
        if (isNewBle && !isAdminUser) {
            findViewById(R.id.sync_time_tip_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sync_time_tip_layout).setVisibility(View.GONE);
        }
        syncButton.setClickable(false);
        syncButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startSync();
            }
        });
        // A long press skips the server verification in startSync and syncs at once.
        syncButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                syncTimeDirect();
                return true;
            }
        });
        updateTimeText();
    }

    private Dialog progressDialog;
    BleService bleService = null;
    Key key;
    private String keyId;
    private boolean isNewBle; // 是否为新蓝牙
    private boolean isAdminUser = false;
    boolean verifyRequired = true;
    /**
     * Written by the worker thread in syncTimeDirect and read by the runnable that finishSync
     * posts, hence volatile.
     */
    private volatile boolean syncOk = false;
    /**
     * Set when bindService is called, so onDestroy unbinds only after a bind and only once.
     */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            BleService.LocalBinder bleBinder = (BleService.LocalBinder) service;
            bleService = bleBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bleService = null;
        }
    };

    /**
     * Refreshes the clock text and reposts itself every 1000 ms. onResume starts the loop and
     * onPause removes it.
     */
    Runnable timeUpdater = new Runnable() {

        @Override
        public void run() {
            updateTimeText();
            postDelayed(timeUpdater, 1000);
        }

    };

    /**
     * Hands the toast to postDelayed with zero delay, so the worker thread in syncTimeDirect never
     * calls showToast itself.
     */
    final void showMessage(final String message) {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                showToast(message);
            }
        }, 0);
    }

    View syncButton;

    private TextView timeText;

    final void updateTimeText() {
        // Uses a 24-hour pattern, and a new formatter is built on every tick.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = format.format(new Date(System.currentTimeMillis()));
        timeText.setText(now);
    }

    private void showProgressDialog() {
        Builder builder = new Builder(this);
        builder.setContentLayout(R.layout.install_locker_progress_dialog_content);
        // Not cancelable and with its buttons hidden, so the dialog goes away only through
        // dismissProgressDialog.
        builder.setCancelable(false);
        builder.setButtonsHidden(true);
        progressDialog = builder.create();
        TextView textView = (TextView) builder.getContentView().findViewById(R.id.dialog_text_content);
        textView.setText(R.string.in_sync_locker_time);
        progressDialog.show();
    }

    /**
     * Swallows exceptions from dismiss and nulls the field, so later calls from the timer, worker
     * or error paths do nothing.
     */
    public final void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            progressDialog = null;
        }
    }

    /**
     * Handles the server permission check. Failure records the error, hides the dialog and stops;
     * success continues with the Bluetooth sync.
     */
    private ResponseCallback responseCallback = new ResponseCallback() {

        @Override
        public void onFailure(String msg) {
            ErrorLog.record("同步门锁时间失败-" + msg);
            dismissProgressDialog();
            showToast(getString(R.string.sync_time_verify_failed));
        }

        @Override
        public void onSuccess(String response) {
            // 权限验证成功，可以同步门锁时间
            syncTimeDirect();
        }

    };

    final void startSync() {
        showProgressDialog();
        if (verifyRequired) {
            String url = ApiUrls.VERIFY_SYNC_TIME;
            com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
            // Posts with no body parameters and a 20000 ms timeout. The dialog stays up until
            // responseCallback or syncTimeDirect dismisses it.
            ApiClient.postWithTimeout(url, params, responseCallback, 20000);
        } else {
            syncTimeDirect();
        }
    }

    final void syncTimeDirect() {
        syncButton.setClickable(false);
        // Dismisses the progress dialog one second after the sync begins, whether or not the
        // locker has answered. finishSync dismisses it again if it is still showing.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                dismissProgressDialog();
            }
        }, 1000);
        // Clears any previous BLE session before the worker thread connects.
        bleService.reset();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Reset first so that a previous run's success cannot carry into this run's
                    // finishSync.
                    syncOk = false;

                    if (key == null) {
                        // Returning here still runs the finally block, so finishSync cleans up on
                        // every path.
                        return;
                    }

                    // 连接门锁
                    int code = BleInterface.connect(key.getLockerType(), bleService, key);
                    // Code 0 proceeds to send the command, 1 shows the offline message, and any
                    // other code shows the generic Bluetooth error.
                    if (code == 0) {
                        // 修改门锁时间
                        final SyncWaiter waiter = new SyncWaiter();
                        byte[] cmd = BleCmd.modifyLockerTime(true);
                        waiter.reset();
                        BleInterface.send(bleService, cmd, new BleCallback() {

                            public void onSendFinish(int result) {
                                waiter.setResult(result == 0);
                            }

                            public void onReceive(byte[] packet) {

                            }

                            public void onConnectionChange(boolean connected) {

                            }
                        });

                        // Blocks the worker for up to 5000 ms waiting for onSendFinish. Any result
                        // other than 0 shows the no-response message and leaves syncOk false.
                        int res = waiter.await(5000);
                        if (res != 0) {
                            // 门锁回复结果未收到
                            showMessage(getString(R.string.locker_not_response));
                        } else {
                            syncOk = true;
                        }
                    } else if (code == 1) {
                        showMessage(getString(R.string.locker_off_line));
                        return;
                    } else {
                        showMessage(getString(R.string.ble_error_failed));
                        return;
                    }

                } finally {
                    finishSync();
                }
            }
        }).start();
    }

    /**
     * Posted so that the dialog, BLE reset and toast go through the posting helper rather than
     * running on the worker. The success toast appears only when syncOk was set.
     */
    final void finishSync() {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                dismissProgressDialog();
                bleService.setConnectCallback(null);
                bleService.reset();
                if (syncOk) {
                    showToast(getString(R.string.sync_done));
                }
            }
        }, 0);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only result code 260 with data. Only a true GestureActivity.REQUEST_VERIFY_STATE
        // extra for request code 1 restarts startSync.
        if (resultCode == 260 && data != null) {
            boolean verifyPassed = data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false);
            if (verifyPassed) {
                switch (requestCode) {
                    case 1:
                        startSync();
                        break;

                    default:
                        break;
                }// switch
            }// else DO NOTHING
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_locker_sync_time);

        Bundle extra = getExtra();
        if (extra != null) {
            keyId = extra.getString("PARAM_KEY_ID", null);
            isNewBle = extra.getBoolean("is_new_ble", false);
        }

        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKey(keyId);
        }
        if (key != null) {
            // A locker user id of "00" sets isAdminUser, which hides the tip layout in initViews.
            if ("00".equals(key.getLockerUserId())) {
                isAdminUser = true;
            } else {
                isAdminUser = false;
            }
            initViews();
            // Passes the key's locker number, converted to bytes, to BleCmd before any command is
            // built.
            BleCmd.setLockerNo(DateUtils.toBytes(key.getLockerNo()));

        }

        setTitle(R.string.sync_time_activity_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the callback and resets BLE only when the service is connected, then unbinds if a
        // bind was made.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    protected void onPause() {
        super.onPause();
        removeDelayed(timeUpdater);
    }

    protected void onResume() {
        super.onResume();
        // timeText is null when no key was found and initViews never ran, so the clock loop starts
        // only when the views exist.
        if (timeText != null) {
            postDelayed(timeUpdater, 1000);
        }
        // Binds on each resume while the service is not yet connected; onServiceConnected then
        // fills bleService.
        if (bleService == null) {
            Intent bindServiceIntent = new Intent(this, BleService.class);
            bindService(bindServiceIntent, serviceConnection, Service.BIND_AUTO_CREATE);
            serviceBound = true;
        }

    }
}
