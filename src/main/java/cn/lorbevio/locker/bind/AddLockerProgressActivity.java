/*
 * The older binding flow, marked deprecated. After BleService is bound in onResume it scans, then
 * connectAndSetup blocks through three waits, connection (4 s), broadcast (2 s) and key (30 s),
 * moving the ring from 251 to 360. The callback and task classes complete those waiters and call
 * back in, and handleStatusResult releases the key wait and decides whether binding continues. A
 * failure opens AddLockerFailedActivity with request code 3841; an OK result from it restarts the
 * flow, while anything else disconnects and closes.
 */
package cn.lorbevio.locker.bind;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.callback.BleScanCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeyAck;
import cn.lorbevio.locker.setting.SettingConfig;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.widget.RoundProgressBar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * @deprecated 不在使用的绑定流程
 */
@Deprecated
public class AddLockerProgressActivity extends BaseActivity {

    private RoundProgressBar progressBar;
    TextView percentText;
    BleService bleService = null;
    private ServiceConnection serviceConnection = new ProgressServiceConnection(this);
    BleDevice locker;

    HashSet<String> scannedAddresses = new HashSet<String>();
    /**
     * Cleared once the lock's key status is accepted, so onDestroy leaves the BLE link open for
     * the follow-up task.
     */
    private boolean shouldDisconnect = true;
    private boolean serviceBound = false;
    /**
     * A synchronized view, so each add or clear is atomic.
     */
    Collection<BleDevice> scannedLockers = Collections.synchronizedCollection(new ArrayList<BleDevice>());
    Runnable scanTimeoutTask = new Runnable() {

        @Override
        public void run() {
            stopScanning();
            LogUtils.debug("扫描超时：" + System.currentTimeMillis());
            showAddFailed(getString(R.string.ble_error_failed));
        }
    };
    private BleScanCallback scanCallback = new ProgressScanCallback(this);
    BleCallback bleCallback = new ProgressBleCallback(this);
    SyncWaiter connectWaiter = new SyncWaiter();
    SyncWaiter broadcastWaiter = new SyncWaiter();
    private SyncWaiter keyWaiter = new SyncWaiter();
    PollTask pollTask = new PollTask(this);

    private void initViews() {
        percentText = (TextView) findViewById(R.id.progress_percent);

        progressBar = (RoundProgressBar) findViewById(R.id.progress);
        //内部圈尺寸
        ViewGroup.LayoutParams lp = progressBar.getLayoutParams();
        int screenWidth = ActivityUtils.getScreenWidth(this);
        // The ring is a square a quarter of the screen width.
        lp.height = screenWidth / 4;
        lp.width = lp.height;
        progressBar.setLayoutParams(lp);
        progressBar.setOnProgressChanged(new ProgressChangedListener(this));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    final void updateProgress(int current) {
        progressBar.setProgress(current);
    }

    final void handleStatusResult(BleFetchKeyAck response) {
        int status = response.getStatus();
        // The key wait is released before the status is checked, so connectAndSetup stops waiting
        // whether or not the status is accepted.
        keyWaiter.complete(true);
        // Both 0 and 32770 count as an accepted status; any other status shows the failure screen.
        if (status == 0
                || status == 32770) {
            shouldDisconnect = false;
            postDelayed(new KeyResultTask(this, response), SettingConfig.ACTION_DELAY);
        } else {
            showAddFailed(getString(R.string.bind_locker_secret_is_null));
        }
    }

    final void connectAndSetup(BleDevice device) {
        locker = device;
        bleService.setConnectCallback(bleCallback);
        // Each waiter is reset just before its step, so only a completion after the reset counts.
        connectWaiter.reset();
        bleService.connect(device);
        updateProgress(251);
        int connectionResult = connectWaiter.await(4000);
        String msg = "";
        if (connectionResult != 0) {
            LogUtils.debug("连接失败：" + connectionResult);
            msg = "无法连接门锁！";
        } else {
            LogUtils.debug("连接成功！");
            updateProgress(306);

            broadcastWaiter.reset();
            // No command is sent here before the wait, so it succeeds only if something completes
            // broadcastWaiter within 2 s.
            connectionResult = broadcastWaiter.await(2000);
            if (connectionResult != 0) {
                LogUtils.debug("设置广播失败！");
                msg = getString(R.string.add_locker_set_broadcast_failed);
            } else {
                LogUtils.debug("设置广播成功！");
                updateProgress(324);

                LogUtils.debug("开始获取门锁密钥！");
                keyWaiter.reset();
                sendSetupCommands();
                updateProgress(342);

                connectionResult = keyWaiter.await(30000);
                // Only a key result of 1 gets the no-response message.
                if (connectionResult == 1) {
                    LogUtils.debug("获取密钥超时！" + connectionResult);
                    msg = getString(R.string.add_locker_not_response);
                } else {
                    updateProgress(360);
                }
            }
        }

        // The stage that ran last decides; a failed stage skips the later ones and leaves its
        // message in msg.
        if (connectionResult != 0) {
            showAddFailed(msg);
        }
    }

    final void showAddFailed(String msg) {
        // msg is only logged; the failure screen is opened without it.
        LogUtils.debug("添加错误：" + msg);
        Intent intent = new Intent();
        intent.setClass(this, AddLockerFailedActivity.class);
        startActivityForResult(intent, 3841);
    }

    final void stopScanning() {
        bleService.reset();
        postDelayed(new ProgressScanStopTask(this), 200);
    }

    final void startScan() {
        LogUtils.debug("开始扫描门锁:" + System.currentTimeMillis());

        scannedAddresses.clear();
        scannedLockers.clear();
        bleService.startScan(scanCallback);
        updateProgress(144);
        postDelayed(scanTimeoutTask, 15000);
    }

    private void sendSetupCommands() {
        // BleCmd gets the lock's MAC before the key request command is built and sent.
        BleCmd.setAddress(locker.getMac());
        BleInterface.send(bleService, BleCmd.requestKey(), bleCallback);
    }

    private void disconnectAndFinish() {
        if (bleService != null) {
            bleService.reset();
        }

        finish();
    }

    final void restartBinding() {
        progressBar.reset();
        bleService.reset();
        postDelayed(new ProgressRestartTask(this), SettingConfig.ACTION_DELAY);
    }

    final void retryLater() {
        postDelayed(new ProgressRetryTask(this), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 3841 restarts; any other result or request code
        // disconnects and finishes.
        if (resultCode == RESULT_OK && requestCode == 3841) {
            restartBinding();
        } else {
            disconnectAndFinish();
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.bind_activity_title);
        setContentView(R.layout.activity_add_locker_progress);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The connect callback is cleared and the service unbound; the link is reset only if an
        // accepted key status has not cleared shouldDisconnect.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            unbindService(serviceConnection);

            if (shouldDisconnect) {
                bleService.reset();
            }
        } else if (serviceBound) {
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (bleService == null) {
            Intent bleService = new Intent(this, BleService.class);
            // serviceBound keeps the result of bindService so onDestroy can still unbind before a
            // connection arrives.
            serviceBound = bindService(bleService, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        progressBar.setMax(360);
    }
}
