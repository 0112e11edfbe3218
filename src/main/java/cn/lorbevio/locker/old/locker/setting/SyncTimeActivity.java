/*
 * Shows a ticking clock seeded from the server's time, and writes the current time to a door lock
 * over Bluetooth for the key named in the extras. A tap first asks the server for its time through
 * mCurentTimeCallback. It proceeds to syncTime only when the device clock is within 300000 ms of
 * that time; a long tap skips the server check. syncTime connects through BleInterface on a worker
 * thread, sends the set-time command and waits for a BleSetTimeAck, then reports the result in a
 * dialog. The BleService is bound in onResume and unbound in onDestroy, and the sync button
 * becomes clickable only once the service is connected.
 */
package cn.lorbevio.locker.old.locker.setting;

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

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleSetTimeAck;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.DialogUtils;
import cn.lorbevio.locker.old.utils.LockerUtils;
import cn.lorbevio.locker.old.utils.PermissionUtil;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.blankj.utilcode.util.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xutils.http.RequestParams;

public class SyncTimeActivity extends OldBaseActivity {

    private static final int REQUEST_SYNC_TIME = 1;// 请求校准时间
    /**
     * Set for each gesture: true for a tap, which fetches server time before syncing, and false
     * for a long tap, which syncs at once.
     */
    private boolean mCorrectTimeWithServer = true;
    private TextView mCurrentTime;
    private Button mSync;
    private Key mKey;
    /**
     * Read from the PARAM_KEY_ID extra. When it is missing or empty, or no key matches it, init
     * never runs, so the screen has no listeners and no clock.
     */
    private String mKeyId;
    private Dialog mProgressDialog;
    /**
     * Read from the is_new_ble extra. Together with isWifiConnected, it decides whether the
     * new-Bluetooth note is shown for locks that are not F1S.
     */
    private boolean isNewBle;
    private boolean isWifiConnected = false;
    /**
     * Stays false while the screen's own startup time request is answered, so that reply only
     * seeds the clock. Any tap or long tap sets it true, and from then on every server reply
     * either gates syncTime or reports an error.
     */
    private boolean getTimeByUser = false;
    /**
     * Milliseconds since the epoch, as shown in mCurrentTime. mUpdateRunnable adds 1000 per tick
     * rather than reading a clock again, so the display drifts from the source it was seeded from.
     */
    private long serviceTime = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_time);
        Bundle extra = getExtra();
        if (extra != null) {
            mKeyId = extra.getString("PARAM_KEY_ID", null);
            isNewBle = extra.getBoolean("is_new_ble", false);
        }
        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }
        if (mKey != null) {
            isWifiConnected = "00".equals(mKey.getLockerUserId());
            init();
            // BleCmd keeps the locker number statically. It is set from the key's dotted lock
            // number so that later commands target this lock.
            BleCmd.setLockerNo(ByteUtils.ipToInt(mKey.getLockerNo()));
        }
        setTitle(R.string.snyc_time);
    }

    private void init() {
        mCurrentTime = (TextView) findViewById(R.id.current_time);
        mSync = (Button) findViewById(R.id.bt_sync);
        // F1S locks show the et201x_select view, use the network-swipe label and hide the title
        // row. All other types hide that selector.
        if (mKey.getLockerType() == Constants.LOCKER_TYPE_F1S) {
            findViewById(R.id.et201x_select).setVisibility(View.VISIBLE);
            mSync.setText(getString(R.string.warn_net_swipe));
            findViewById(R.id.li_title).setVisibility(View.GONE);
        } else {
            findViewById(R.id.et201x_select).setVisibility(View.GONE);
            if (isNewBle && !isWifiConnected) { // 新蓝牙操作说明
                findViewById(R.id.note_new_ble_operate).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.note_new_ble_operate).setVisibility(View.GONE);
            }
        }
        mSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is set before checkInput, so the flag stays true even when the check fails
                // and no request is sent.
                getTimeByUser = true;
                StatisticUtil.onEvent(StatisticsUtils.click_syncTime, null);
                if (checkInput()) {
                    mCorrectTimeWithServer = true;
                    Logger.debug("校准门锁时间开始-key_id:" + mKey.getKeyId() + " lock_no:" + mKey.getLockerNo());
                    doSyncTime();
                }
            }
        });
        mSync.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                getTimeByUser = true;
                // On a long tap only F1S locks go through checkInput. For every other lock type
                // the network and Bluetooth checks are skipped and the sync starts straight away.
                if (mKey.getLockerType() == Constants.LOCKER_TYPE_F1S && !checkInput()) {
                    return false;
                } else {
                    mCorrectTimeWithServer = false;
                    Logger.debug("校准门锁时间开始-key_id:" + mKey.getKeyId() + " lock_no:" + mKey.getLockerNo());
                    doSyncTime();
                    return true;
                }
            }
        });
        // The button stays disabled until the Bluetooth service binds, because syncTime needs
        // mBleService. Setting the listeners above enabled it, so this comes after them.
        mSync.setClickable(false);
        mSync.setLongClickable(false);
        showProgressDialog();
        String url = Urls.CURENT_TIME;
        // Startup request, made while getTimeByUser is still false, so its reply only seeds
        // serviceTime and the clock display.
        NetworkHttps.postHttpRequest(new RequestParams(url), mCurentTimeCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connect callback is cleared and the service reset before unbinding, so the service
        // keeps no reference back to this screen.
        if (mBleService != null) {
            mBleService.setConnectCallback(null);
            mBleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            this.unbindService(mConn);
        }
    }

    private void doSyncTime() {
        showProgressDialog();
        // A tap goes through the server-time reply, which calls syncTime only if the clock check
        // passes. A long tap calls syncTime directly.
        if (mCorrectTimeWithServer) {
            String url = Urls.CURENT_TIME;
            NetworkHttps.postHttpRequest(new RequestParams(url), mCurentTimeCallback);
        } else {
            syncTime();
        }
    }

    private void syncTime() {
        // Blocks repeat taps for 1000 ms. The long-click state is left as it is.
        mSync.setClickable(false);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mSync.setClickable(true);
            }
        }, 1000);
        // Clears any earlier connection state before the worker thread connects. This needs
        // mBleService to be bound, which the button's clickable state enforces.
        mBleService.reset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Result 0 means connected. Result 1 is reported as the lock not being found.
                // Result 3 and every other value show the same connect-failure message but record
                // different statistics events.
                int result = BleInterface.connect(mKey.getLockerType(), mBleService, mKey);
                if (result == 0) {
                    // Set again on this thread right before setTime() builds the command from the
                    // static locker number.
                    BleCmd.setLockerNo(ByteUtils.ipToInt(mKey.getLockerNo()));
                    byte[] opencmd = BleCmd.setTime();
                    // The waiter blocks this worker thread until the ack callback signals it or
                    // the wait times out.
                    final SyncWaiter waitEvent = new SyncWaiter();
                    waitEvent.init();
                    // 发送校准时间命令
                    BleInterface.send(mBleService, opencmd, new BleCallback() {
                        @Override
                        public void onDataReceived(String deviceAddress, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                            // Acks of any other type are dropped, so only a BleSetTimeAck can release
                            // the wait.
                            if (!(ack instanceof BleSetTimeAck)) {
                                return;
                            }
                            int status = ack.getStatus();
                            waitEvent.setSignal(status == 0);
                        }

                        @Override
                        public void onSendFinish(int status) {
                            if (status != 0) {
                                StatisticUtil.onEvent(StatisticsUtils.syncTime_send_command_err, null);
                            }
                        }
                    });
                    // 等待结果
                    if (waitEvent.waitSignal(30000) == 0) {
                        Logger.debug("校准门锁时间成功");
                        StatisticUtil.onEvent(StatisticsUtils.click_syncTime_ok, null);
                        doHandleSucc();
                    } else {// 设置时间失败或超时
                        StatisticUtil.onEvent(StatisticsUtils.syncTime_open_lock_command_err, null);
                        doHandleFailed(getString(R.string.time_set_time_fail));
                    }
                } else if (result == 1) {
                    StatisticUtil.onEvent(StatisticsUtils.syncTime_not_side, null);
                    doHandleFailed(getString(R.string.tip_no_lock));
                    Logger.debug("校准门锁时间失败-无法找到该门锁");
                } else {
                    StatisticUtil.onEvent(result == 3 ? StatisticsUtils.syncTime_locker_setting_notice : StatisticsUtils.syncTime_not_connect_locker, null);
                    doHandleFailed(getString(R.string.lock_connect_locker_fail));
                    Logger.debug("校准门锁时间失败-设置通知失败");
                }
                // Reached on every branch, so the progress dialog from doSyncTime closes whatever
                // the connect result was.
                closeProgressDialog();
            }
        }).start();
    }

    private boolean checkInput() {
        String errString = null;
        // The network is checked before Bluetooth. When both are unavailable, only the network
        // message is shown.
        if (!NetworkUtils.isConnected()) {
            errString = getString(R.string.net);
        } else if (!PermissionUtil.isBluetoothOpened(this)) {
            errString = getString(R.string.open_bluetooth_failed);
        }
        if (errString != null) {
            showDialog(errString);
            return false;
        }
        return true;
    }

    private void doHandleSucc() {
        // Called from syncTime's worker thread, so the dialog work is handed to postDelayed rather
        // than done inline. Dismissing the success dialog finishes the activity.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // 上传同步时间的流水
                LockerUtils.uploadLockerSyncTimeInfo(mKey.getLockerId(), true, null);
                showDialog(getString(R.string.tip_sync_time_success)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }
        }, 0);
    }

    private void doHandleFailed(final String errString) {
        // Also runs from the worker thread. The dialog only reports the error, and the screen
        // stays open for another try.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showDialog(errString);
            }
        }, 0);

    }

    private void closeProgressDialog() {
        // Sets the reference to null so that a second call does nothing. Errors from dismiss are
        // printed and ignored.
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mProgressDialog = null;
        }
    }

    private void showProgressDialog() {
        // Each call builds a new dialog and replaces mProgressDialog, so closeProgressDialog
        // dismisses only the most recent one.
        DialogUtils dialogUtils = new DialogUtils(this);
        dialogUtils.setCustomizeView(R.layout.view_progress_bar);
        dialogUtils.setCanceledOnTouchOutside(false);
        dialogUtils.setCancelable(true);
        mProgressDialog = dialogUtils.build();
        TextView textView = (TextView) dialogUtils.getCustomizeView().findViewById(R.id.progress_textview);
        textView.setText(R.string.progress_msg);
        try {
            mProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mCurrentTime is null when no key was found, so the clock is started only once init has
        // run. onPause removes the runnable, which stops the ticks while the screen is hidden.
        if (mCurrentTime != null) {
            postDelayed(mUpdateRunnable, 1000);
        }
        // Binds only once. onDestroy unbinds whenever the bind was made.
        if (mBleService == null) {
            // 绑定蓝牙服务
            Intent gattServiceIntent = new Intent(this, BleService.class);
            bindService(gattServiceIntent, mConn, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeDelayed(mUpdateRunnable);
    }

    private BleService mBleService = null;
    private boolean serviceBound = false;

    private ServiceConnection mConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Scanning is stopped and the state reset before the button is enabled, so the first
            // sync starts from a clean service. mSync is null when no key was found.
            mBleService = ((BleService.LocalBinder) service).getService();
            mBleService.stopScan();
            mBleService.reset();
            if (mSync != null) {
                mSync.setClickable(true);
                mSync.setLongClickable(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the reference is cleared. serviceBound stays true, so onDestroy still unbinds.
            mBleService = null;
        }
    };
    private Runnable mUpdateRunnable = new Runnable() {

        @Override
        public void run() {
            // Advances the shown time by exactly the posting interval. For example, 12:00:00
            // becomes 12:00:01 one second later.
            serviceTime += 1000;
            updateTime(serviceTime);
            SyncTimeActivity.this.postDelayed(mUpdateRunnable, 1000);
        }
    };

    private void updateTime(long time) {
        // Formats as year-month-day and 24-hour time to the second, for example 2000-01-01
        // 13:05:09, in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
        String timeTxt = dateFormat.format(new Date(time));
        mCurrentTime.setText(timeTxt);
    }

    private HttpCallback mCurentTimeCallback = new HttpCallback() {

        @Override
        public void onFinished(String result) {
            closeProgressDialog();
            
            // For the startup request this falls back to the device clock. After a user tap it
            // shows a request-failed toast, posted with zero delay.
            if(getTimeByUser == false) {
                serviceTime = System.currentTimeMillis();
                updateTime(serviceTime);
            }else {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(R.string.request_server_time_failed));
                    }
                }, 0);
            }
        }

        @Override
        public void onSuccess(String result) {
            Response response = new Response(result);
            // Only this return code, compared without regard to case, counts as success. Any other
            // code falls through to the device-clock fallback or an error toast.
            if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                long sysTime = response.getDatas().getJSONObject("data").getLong("sys_time");
                // This is the device clock minus server time, in milliseconds. A positive value
                // means the phone is ahead.
                long newtim=System.currentTimeMillis()-sysTime;
                if(getTimeByUser == false) {
                    serviceTime = sysTime;
                    updateTime(serviceTime);
                }else {
                    // The window is ±300000 ms, which is five minutes. For example, with the
                    // device at 1,000,400,000 and the server at 1,000,000,000, the difference is
                    // 400000, so the user is asked to correct the time. The early return leaves
                    // the progress dialog for syncTime's worker thread to close.
                    if(newtim>=-300000&&newtim<=300000) {
                        syncTime();
                        return;
                    }else {
                        showDialog("请设置正确的时间");
                        Logger.debug("newtim"+newtim);
                    }
                    
                }
                closeProgressDialog();
            } else {
                closeProgressDialog();
                // A failed return code is handled like a failed request: it seeds the clock from
                // the device on startup, or shows the server's error message after a tap.
                if(getTimeByUser == false) {
                    serviceTime = System.currentTimeMillis();
                    updateTime(serviceTime);
                }else {
                    showToast(response.getErrorMsg());
                }
                
            }
        };
    };

}
