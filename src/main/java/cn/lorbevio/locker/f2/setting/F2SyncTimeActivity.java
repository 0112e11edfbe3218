/*
 * Shows the phone's current time and lets the user set a lock's clock over Bluetooth LE. A tap
 * first fetches the server time and continues only if the phone clock is within five minutes of
 * it; a long press skips that check. The set-time exchange runs on a background thread that
 * connects, sends the command and waits for a matching acknowledgement. BleService is bound in
 * onResume and the sync button becomes clickable only once the service connects; onDestroy resets
 * and unbinds it.
 */
package cn.lorbevio.locker.f2.setting;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.base.utils.dialog.DialogInfo;
import cn.lorbevio.base.utils.dialog.DialogOptions;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleSetTimeAck;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.manager.LockerManager;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSONObject;
import org.xutils.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

public class F2SyncTimeActivity extends BaseActivity {

    private String keyId;
    private Key key;

    private TextView currentTimeView;
    private Button syncButton;

    private Dialog progressDialog;
    /**
     * True for a tap (server time check first), false for a long press (straight to the lock);
     * onActivityResult's startSync reuses whatever value was last set.
     */
    private boolean immediate = true;
    private BleService bleService = null;
    /**
     * Set when bindService is called, so onDestroy unbinds even if onServiceConnected never ran.
     */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Scanning is stopped and the service reset before the button is enabled, so a sync
            // always starts from a fresh service state.
            bleService = ((BleService.LocalBinder) iBinder).getService();
            bleService.stopScan();
            bleService.reset();
            syncButton.setClickable(true);
            syncButton.setLongClickable(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };
    /**
     * Refreshes the clock label every second by rescheduling itself; onResume starts it and
     * onPause removes it.
     */
    private Runnable timeTicker = new Runnable() {
        @Override
        public void run() {
            updateCurrentTime();
            postDelayed(timeTicker, 1000);
        }
    };
    private HttpCallback syncCallback = new HttpCallback() {

        @Override
        public void onSuccess(String response) {
            ApiResponse r = new ApiResponse(response);
            if ("HH0000".equalsIgnoreCase(r.getCode())) {
                JSONObject data = r.getJson();
                data = data.getJSONObject("data");
                long time = data.getLong("sys_time");
                // Phone time minus server time in milliseconds; for example, a phone 2 minutes
                // ahead gives 120000 and goes on to the lock, while one 6 minutes behind gives
                // -360000 and is rejected.
                long newtime = System.currentTimeMillis() - time;
                // phone clock must be within 5 minutes of the server clock
                if (newtime >= -300000 && newtime <= 300000) {

                    syncLockerTime();
                } else {
                    showDialog("请设置正确的时间");
                    LogUtils.debug("newtim" + newtime);
                    dismissSyncDialog();
                }
            } else {
                dismissSyncDialog();
                showToast(r.getMessage());
            }

        }

        @Override
        public void onFinished(String msg) {
            // Failure path: the sync dialog closes and a network error toast is posted.
            dismissSyncDialog();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showToast(getString(R.string.network_exception));
                }
            }, 0);
        }
    };

    private void initViews() {
        currentTimeView = (TextView) findViewById(R.id.current_time);
        syncButton = (Button) findViewById(R.id.start_sync);
        // Stays disabled until onServiceConnected enables both tap and long press.
        syncButton.setClickable(false);
        syncButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                StatisticUtil.onEvent(AnalyticsEvents.CALIBRATE_CLICK, null);
                // Network and Bluetooth are checked before syncing only for the F1S lock type.
                if (key.getLockerType() == Constants.LOCKER_TYPE_F1S) {
                    if (!checkBleReady()) {
                        return;
                    }
                }
                immediate = true;
                ToastUtils.show("校准门锁时间开始-key_id:" + key.getKeyId() + " lock_no:" + key.getLockerNo());
                startSync();
            }
        });
        syncButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (key.getLockerType() == Constants.LOCKER_TYPE_F1S) {
                    if (!checkBleReady()) {
                        return true;
                    }
                }
                immediate = false;
                ToastUtils.show("校准门锁时间开始-key_id:" + key.getKeyId() + " lock_no:" + key.getLockerNo());
                startSync();
                return true;
            }
        });
        syncButton.setClickable(false);
        syncButton.setLongClickable(false);
        updateCurrentTime();
    }

    /**
     * Posts the dialog with no delay so that callers on the background sync thread can request it.
     */
    private void showMessageDelayed(final String msg) {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                showGoPlusDialog(msg);
            }
        }, 0);
    }

    private void updateCurrentTime() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formatedStr = fmt.format(new Date(System.currentTimeMillis()));
        currentTimeView.setText(formatedStr);
    }

    private void showSyncDialog() {
        DialogBuilder2 dialog = new DialogBuilder2(this);
        dialog.setLayout(R.layout.install_locker_progress_dialog_content);
        dialog.setCancelable(false);
        // Back cannot dismiss the dialog, but a touch outside it can.
        dialog.setCanceledOnTouchOutside(true);
        this.progressDialog = dialog.create();
        TextView tv = (TextView) dialog.getContentView().findViewById(R.id.dialog_text_content);
        tv.setText(R.string.in_sync_locker_time);
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissSyncDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            progressDialog = null;
        }
    }

    /**
     * Shows the progress dialog, then either asks the server for its time (syncCallback continues
     * to syncLockerTime) or goes straight to the lock.
     */
    private void startSync() {
        showSyncDialog();
        if (immediate) {
            RequestParams params = new RequestParams(ApiUrls.SYNC_TIME_URL);
            HttpClient.send(params, syncCallback);
        } else {
            syncLockerTime();
        }
    }

    private void syncLockerTime() {
        // The button is blocked for one second to absorb a quick second tap.
        syncButton.setClickable(false);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                syncButton.setClickable(true);
            }
        }, 1000);
        bleService.reset();
        // Connecting and waiting for the acknowledgement block, so they run on a new thread; UI
        // feedback goes through postDelayed helpers.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Result 0 means connected; 1 is reported as lock not found, and any other value
                // as a setup failure, with 3 logged as a separate event.
                int result = BleInterface.connect(key.getLockerType(), bleService, key);
                if (result == 0) {
                    // The locker number in BleCmd is set again from this key before the set-time
                    // command is built.
                    BleCmd.setLockerNo(DateUtils.toBytes(key.getLockerNo()));
                    byte act[] = BleCmd.setTime();
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.start();
                    BleInterface.send(bleService, act, new BleCallback() {
                        @Override
                        public void onSendFinish(int result) {
                            if (result != 0) {
                                StatisticUtil.onEvent(AnalyticsEvents.CALIBRATE_SEND_FAIL, null);
                            }
                        }
                        @Override
                        public void onDataReceived(String addrs, byte[] data) {
                            // Only a set-time acknowledgement settles the waiter, with status 0
                            // counting as success; other incoming packets are ignored.
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                            if (ack instanceof BleSetTimeAck) {
                                waiter.notifyResult(ack.getStatus() == 0);
                            }
                        }
                    });
                    // Blocks this thread until the waiter is notified or the 30000 timeout passes;
                    // a result of 0 is treated as success.
                    int sendresult = waiter.await(30000);
                    if (sendresult == 0) {
                        ToastUtils.show("校准门锁时间成功");
                        StatisticUtil.onEvent(AnalyticsEvents.CALIBRATE_SUCCESS, null);
                        onSyncSuccess();
                    } else {
                        StatisticUtil.onEvent(AnalyticsEvents.CALIBRATE_FAIL, null);
                        showMessageDelayed(getString(R.string.sync_time_handle_failed));
                    }
                } else {
                    String tag = "";
                    if (result == 1) {
                        StatisticUtil.onEvent(AnalyticsEvents.CALIBRATE_DEVICE_NOT_FOUND, null);
                        tag = "校准门锁时间失败-无法找到该门锁";
                        showMessageDelayed(getString(R.string.ble_error_not_found_device));
                    } else {
                        String event = AnalyticsEvents.CALIBRATE_INIT_FAIL;
                        if (result == 3) {
                            event = AnalyticsEvents.CALIBRATE_INIT_FAIL_ALT;
                        }
                        StatisticUtil.onEvent(event, null);
                        tag = "校准门锁时间失败-设置通知失败";
                        showMessageDelayed(getString(R.string.ble_error_init_failed));
                    }
                    ToastUtils.show(tag);
                }
                // Runs after every outcome, so the progress dialog never outlives the attempt.
                dismissSyncDialog();
            }
        }).start();
    }

    /**
     * Marks the lock's time as synced and shows a confirmation dialog whose button closes this
     * screen.
     */
    private void onSyncSuccess() {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                LockerManager.updateSyncState(key.getLockerId(), true, null);
                showGoPlusDialog(getString(R.string.sync_time_handle_succ), "", getString(R.string.confirm), "", new DialogOptions.DialogButtonCallback() {
                    @Override
                    public boolean onButtonClick(@NonNull DialogInfo dialogInfo, @NonNull DialogAction dialog) {
                        finish();
                        return true;
                    }
                }, false);
            }
        }, 0);
    }

    /**
     * Returns true only when both network and Bluetooth are available; otherwise it shows the
     * first missing one, with the network checked first.
     */
    private boolean checkBleReady() {
        int msgId = 0;
        if (!NetworkUtils.isNetworkAvailable(this)) {
            msgId = R.string.key_detail_name_error_network_exception;
        } else if (!BleUtils.isBleEnabled(this)) {
            msgId = R.string.please_open_ble;
        } else {
            return true;
        }
        showGoPlusDialog(getString(msgId));
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sync restarts only for request code 1, result code 260 and a true verify-state extra.
        if (resultCode == 260) {
            if (data != null) {
                boolean isOk = data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false);
                if (isOk) {
                    switch (requestCode) {
                        case 1:
                            startSync();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f2_sync_time);
        Bundle b = getExtra();
        if (b != null) {
            keyId = b.getString("PARAM_KEY_ID", null);
        }
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().findKey(keyId);
        }
        // Without a matching key, no views are bound and onResume returns early, so nothing is
        // started.
        if (key != null) {
            initViews();
            BleCmd.setLockerNo(DateUtils.toBytes(key.getLockerNo()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reset the service only when it was actually connected, and unbind whenever bound.
        if (bleService != null) {
            // The connect callback is detached before reset, so it is not kept after the screen is
            // gone.
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeDelayed(timeTicker);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (key == null) {
            return;
        }
        // The first tick comes one second after resume, because initViews already filled in the
        // label.
        postDelayed(timeTicker, 1000);
        // The service is bound only when none is connected, so returning from pause does not bind
        // it again.
        if (bleService == null) {
            bindService(new Intent(this, BleService.class), serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }
}
