/*
 * Lets the user set a lock's clock over Bluetooth, optionally after checking the phone clock
 * against server time. onCreate loads the key named by the PARAM_KEY_ID extra and builds the
 * views. onResume binds BleService and starts a once-a-second clock display, and the sync button's
 * click and long click are first enabled when the service connects. A click fetches server time
 * and goes on to the Bluetooth step only if the phone clock is within five minutes of it, while a
 * long click goes straight to the Bluetooth step. That step connects, sends a set-time command and
 * blocks a worker thread up to 30 seconds for the matching acknowledgement, posting its dialogs
 * and the progress-dialog dismissal through postDelayed with zero delay.
 */
package cn.lorbevio.locker.locker.setting;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleSetTimeAck;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.manager.LockerManager;

import org.xutils.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncTimeActivity extends BaseActivity {
    /**
     * Chooses the path in startSync: true checks server time first, false goes straight to
     * Bluetooth. Each gesture sets it before calling startSync, and onActivityResult reuses
     * whatever value was last set.
     */
    private boolean syncFromNetwork = true;
    private Dialog progressDialog;

    private TextView currentTimeView;
    private Button syncButton;

    private Key key;
    private String keyId;
    private boolean isNewBle;
    /**
     * Set in onCreate from whether the key's locker user id is "00"; together with isNewBle it
     * decides whether the sync tip layout is shown.
     */
    private boolean isOwner = false;
    private BleService bleService = null;
    /**
     * Set as soon as bindService is called in onResume, so onDestroy unbinds even if
     * onServiceConnected never ran.
     */
    private boolean serviceBound = false;

    private void initViews() {
        currentTimeView = (TextView) findViewById(R.id.current_time);
        syncButton = (Button) findViewById(R.id.start_sync);
        // F1S locks show their own layout, relabel the button and hide the divider; other lock
        // types show the sync tip only for a new-BLE key held by a non-owner.
        if (key.getLockerType() == Constants.LOCKER_TYPE_F1S) {
            findViewById(R.id.ll_f1s).setVisibility(View.VISIBLE);
            syncButton.setText(getString(R.string.sync));
            findViewById(R.id.vertical_line).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_f1s).setVisibility(View.GONE);
            if (isNewBle && !isOwner) {
                findViewById(R.id.sync_time_tip_layout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.sync_time_tip_layout).setVisibility(View.GONE);
            }
        }
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatisticUtil.onEvent(AnalyticsEvents.SYNC_START, null);
                // Only F1S locks check network and Bluetooth before syncing; other lock types go
                // on without the check.
                if (key.getLockerType() == Constants.LOCKER_TYPE_F1S) {
                    if (!checkNetworkAndBle()) {
                        return;
                    }
                }
                syncFromNetwork = true;
                ToastUtils.log("校准门锁时间开始-key_id:" + key.getKeyId() + " lock_no:" + key.getLockerNo());
                startSync();
            }
        });

        syncButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (key.getLockerType() == Constants.LOCKER_TYPE_F1S) {
                    if (!checkNetworkAndBle()) {
                        // Returning false leaves the long press unconsumed when the checks fail.
                        return false;
                    }
                }
                syncFromNetwork = false;
                ToastUtils.log("校准门锁时间开始-key_id:" + key.getKeyId() + " lock_no:" + key.getLockerNo());
                startSync();
                return true;
            }
        });
        // Both gestures stay disabled until onServiceConnected supplies bleService, which
        // syncTimeOverBle dereferences.
        syncButton.setClickable(false);
        syncButton.setLongClickable(false);
        // Fills the clock view immediately; timeRefreshTask, posted in onResume, updates it every
        // second after that.
        refreshCurrentTime();
    }

    private void showDelayedDialog(final String message) {
        // Routes the dialog through postDelayed, so callers such as the worker thread in
        // syncTimeOverBle do not show it directly.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showDialog(message);
            }
        }, 0);
    }

    private Runnable timeRefreshTask = new Runnable() {
        @Override
        public void run() {
            refreshCurrentTime();
            // Reschedules itself, so the refresh repeats every 1000 ms until onPause removes it.
            postDelayed(timeRefreshTask, 1 * 1000);
        }
    };

    private void refreshCurrentTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String time = formatter.format(curDate);
        currentTimeView.setText(time);
    }

    private void showProgressDialog() {
        DialogBuilder2 builder = new DialogBuilder2(this);
        builder.setLayout(R.layout.install_locker_progress_dialog_content);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(true);
        // The new dialog becomes the current progressDialog; syncTimeOverBle compares against this
        // field and dismissProgressDialog clears it.
        progressDialog = builder.create();

        TextView tipTextView = (TextView) builder.getContentView().findViewById(R.id.dialog_text_content);
        tipTextView.setText(R.string.in_sync_locker_time);
        // A failure to show is printed, not rethrown, and the field still holds the dialog.
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
            // Clearing the field makes repeated calls harmless and lets syncTimeOverBle tell that
            // its own dialog was already dismissed or replaced.
            progressDialog = null;
        }
    }

    private void startSync() {
        // Both paths share this one progress dialog: the network callback dismisses it when it
        // stops early, otherwise the worker in syncTimeOverBle dismisses it.
        showProgressDialog();
        if (syncFromNetwork) {
            String url = ApiUrls.SYNC_TIME_URL;
            RequestParams params = new RequestParams(url);
            HttpClient.send(params, serverTimeCallback);
        } else {
            syncTimeOverBle();
        }
    }

    private void syncTimeOverBle() {
        // Debounce: the button ignores clicks for one second and is then re-enabled whatever the
        // sync result.
        syncButton.setClickable(false);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                syncButton.setClickable(true);
            }
        }, 1000);

        bleService.reset();
        // Captures the dialog shown for this sync, so the final dismissal closes it only if no
        // newer sync has replaced progressDialog in the meantime.
        final Dialog syncDialog = progressDialog;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Connect blocks this worker thread. 0 means ready, 1 is reported as device not
                // found, 3 is counted as a notification failure, and any other non-zero value is
                // counted as an init failure.
                int initResult = BleInterface.connect(key.getLockerType(), bleService, key);
                if (initResult == 1) {
                    StatisticUtil.onEvent(AnalyticsEvents.DEVICE_NOT_FOUND, null);
                    ToastUtils.log("校准门锁时间失败-无法找到该门锁");
                    showDelayedDialog(getString(R.string.ble_error_not_found_device));
                } else if (initResult != 0) {
                    if (initResult == 3) {
                        StatisticUtil.onEvent(AnalyticsEvents.NOTIFY_FAILED, null);
                    } else {
                        StatisticUtil.onEvent(AnalyticsEvents.INIT_FAILED, null);
                    }
                    ToastUtils.log("校准门锁时间失败-设置通知失败");
                    showDelayedDialog(getString(R.string.ble_error_init_failed));
                } else {
                    // Sets the lock number again, as onCreate did, before the command is built.
                    BleCmd.setLockerNo(DateUtils.toBytes(key.getLockerNo()));
                    byte[] command = BleCmd.setTime();
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.prepare();
                    BleInterface.send(bleService, command, new BleCallback() {
                        @Override
                        public void onDataReceived(String macAddress, byte[] data) {
                            BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
                            if (ack instanceof BleSetTimeAck) {
                                // Only a BleSetTimeAck settles the wait; status 0 is success,
                                // anything else is failure.
                                waiter.setResult(ack.getStatus() == 0);
                            }
                        }

                        @Override
                        public void onSendFinish(int result) {
                            // A failed send is only counted; the wait below still runs to its own
                            // end.
                            if (result != 0) {
                                StatisticUtil.onEvent(AnalyticsEvents.SYNC_SEND_FAILED, null);
                            }
                        }
                    });
                    // Blocks up to 30000 ms. Only a return of 0 counts as success, and any other
                    // value shows the handle-failed dialog.
                    int waitResult = waiter.await(30000);
                    if (waitResult == 0) {
                        ToastUtils.log("校准门锁时间成功");
                        StatisticUtil.onEvent(AnalyticsEvents.SYNC_SUCCESS, null);
                        onSyncSuccess();
                    } else {
                        StatisticUtil.onEvent(AnalyticsEvents.SYNC_FAILED_HANDLE, null);
                        showDelayedDialog(getString(R.string.sync_time_handle_failed));
                    }
                }
                // Runs after every outcome, including the connect failures above.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog == syncDialog) {
                            dismissProgressDialog();
                        }
                    }
                }, 0);
            }
        }).start();
    }

    private void onSyncSuccess() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Updates the lock status through LockerManager, then shows the success dialog;
                // dismissing that dialog closes the activity.
                LockerManager.updateLockStatus(key.getLockerId(), true, null);
                showDialog(getString(R.string.sync_time_handle_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }
        }, 0);
    }

    private HttpCallback serverTimeCallback = new HttpCallback() {
        @Override
        public void onFinished(String response) {
            dismissProgressDialog();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog(getString(R.string.network_exception));
                }
            }, 0);
        }

        @Override
        public void onSuccess(String response) {
            ApiResponse apiResponse = new ApiResponse(response);
            if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                // Reads data.sys_time and subtracts it from the local clock, both taken as
                // milliseconds. For example, a phone two minutes ahead gives 120000, which is
                // inside the inclusive ±300000 window, so the Bluetooth step runs. Six minutes
                // ahead gives 360000, and the user is asked to set the correct time.
                long serverTime = apiResponse.getJson().getJSONObject("data").getLong("sys_time");
                long endTime = System.currentTimeMillis();
                long newendtime = endTime - serverTime;
                if (newendtime >= -(1000 * 60 * 5) && newendtime <= (1000 * 60 * 5)) {
                    // The progress dialog from startSync stays open and is taken over by
                    // syncTimeOverBle.
                    syncTimeOverBle();
                } else {
                    showDialog("请设置正确的时间");
                    LogUtils.log("newtim" + newendtime);
                    dismissProgressDialog();
                }
            } else {
                dismissProgressDialog();
                showDialog(apiResponse.getMessage());
            }
        }
    };

    /**
     * Checks the network first, then Bluetooth, and shows a dialog for the first one that is
     * missing; returns true only when both are available.
     */
    private boolean checkNetworkAndBle() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showDialog(getString(R.string.key_detail_name_error_network_exception));
            return false;
        }
        if (!BleUtils.isBleEnabled(this)) {
            showDialog(getString(R.string.please_open_ble));
            return false;
        }
        return true;
    }

    private ServiceConnection bleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            bleService = ((BleService.LocalBinder) iBinder).getService();
            // Stops any scan and resets the service before the gestures are enabled.
            bleService.stopScan();
            bleService.reset();
            // Without a key initViews did not run and there is no button to enable.
            if (syncButton != null) {
                syncButton.setClickable(true);
                syncButton.setLongClickable(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Nulling the field makes the next onResume bind again.
            bleService = null;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 260 with the verify-state extra set to true, and only for request
        // code 1, restarts the sync.
        if (resultCode == 260 &&
                data != null && data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false)) {
            switch (requestCode) {
                case 1: {
                    startSync();
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_locker_sync_time);

        Bundle bundle = getExtra();
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID", null);
            isNewBle = bundle.getBoolean("is_new_ble", false);
        }
        // Without a key id or a matching key, initViews is skipped, so the view fields stay null
        // and onResume does not start the clock.
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().findKey(keyId);
        }
        if (key != null) {
            if ("00".equals(key.getLockerUserId())) {
                isOwner = true;
            } else {
                isOwner = false;
            }
            initViews();
            BleCmd.setLockerNo(DateUtils.toBytes(key.getLockerNo()));
        }
        setTitle(R.string.sync_time_activity_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds whenever a bind was made, even if the service has not connected yet.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            this.unbindService(bleServiceConnection);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the repeating clock refresh; onResume posts it again.
        removeDelayed(timeRefreshTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // currentTimeView is null when no key was found, so the refresh is only scheduled when
        // initViews ran.
        if (currentTimeView != null) {
            postDelayed(timeRefreshTask, 1000);
        }
        // Binds only while no service is held; serviceBound is set before the connection arrives.
        if (bleService == null) {
            Intent bleIntent = new Intent(this, BleService.class);
            bindService(bleIntent, bleServiceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }
}
