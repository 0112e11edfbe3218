/*
 * Runs one Bluetooth unlock or password-delete attempt for a single stored key. onCreate resolves
 * the key and locker number from the launch extras, and onResume binds the BLE service. A button
 * click then starts a worker thread that connects, sends the key's unlock command and blocks on
 * SyncWaiter objects until callbacks report a result. The callbacks and posted runnables are
 * separate helper classes that take this activity and use its package-visible fields (waiters,
 * unlockResult, connectState, progressDialog), so those fields are state shared between the UI
 * thread and the worker thread. On success it updates the key's unlock time, may query battery
 * power, posts an unlock log and syncs history, and it saves each finished attempt through
 * TestSaveUnlockHistory.
 */
package cn.lorbevio.locker.locker;

import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.utils.ErrorLog;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.first.locker.LockerListActivity;
import cn.lorbevio.locker.first.locker.LockerListActivityN;
import cn.lorbevio.locker.setting.PersonalSettingActivity;
import cn.lorbevio.locker.first.setting.SystemSettingActivity;
import cn.lorbevio.locker.history.UnlockHistory;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.manager.LockerManager;
import cn.lorbevio.locker.setting.SettingConfig;
import cn.lorbevio.locker.test.TestSaveUnlockHistory;
import cn.lorbevio.locker.test.TestSaveUnlockHistory.UnlockStatus;

import com.lidroid.xutils.http.RequestParams;

public class UnlockActivity extends BaseActivity {

    /**
     * Static, so it is shared by every instance. onResume reads and clears it, then finishes the
     * activity; in launcher mode it opens the locker list first.
     */
    public static boolean shouldFinish = false;

    String action;
    Key key;
    private BleDevice device;
    private String lockerComment;

    View unlockButton = null;
    private View lockerDetailView = null;
    private String keyId; // 钥匙ID，用于获取钥匙
    private boolean wasLocked = false;

    boolean paused = false;
    BleService bleService = null;
    private ServiceConnection serviceConnection = new ServiceConnectionListener(this);
    private boolean serviceBound = false;

    /**
     * The worker thread in doUnlock blocks on this for up to 45 s while UnlockResultCallback
     * reports. deletePasswordOnLocker also reads its fail message.
     */
    SyncWaiter responseWaiter = new SyncWaiter();
    /**
     * Written on the worker thread by doUnlock and deletePasswordOnLocker, so it holds the outcome
     * of the latest attempt.
     */
    UnlockStatus unlockResult = UnlockStatus.UNKNOWN;
    int pendingCount = 0;

    Dialog progressDialog = null;
    long progressStartTime = 0;
    Runnable dismissProgressTask = new DismissProgressTask(this);
    /**
     * onCreate overwrites this initial value: 1 normally, or the redo-test count (at least 1) when
     * redo testing is on.
     */
    int retryLimit = 300;
    /**
     * connectLocker drives the transitions and onPause forces it back to -1. doDeletePassword only
     * talks to the locker when this is 0 or 1.
     */
    int connectState = -1; // 0: connected, 1: 连接中，-1: 未连接
    Runnable connectTimeoutTask = new ConnectTimeoutTask(this);

    private BleCallback bleCallback = new UnlockBleCallback(this);
    /**
     * connectLocker releases it with true only when the connect result is 0. doDeletePassword
     * waits on it when a connection is still in progress.
     */
    SyncWaiter connectWaiter = new SyncWaiter();
    /**
     * deletePasswordOnLocker waits on it for up to 60 s after sending the command with
     * bleCallback.
     */
    SyncWaiter unlockWaiter = new SyncWaiter();

    /**
     * updatePower waits on it for up to 30 s after sending the power query.
     */
    SyncWaiter powerWaiter = new SyncWaiter();
    //是否是普通模式
    private boolean normalMode = true;

    @Override
    protected boolean isLaunchActivity() {
        // Launcher mode (normalMode false) reports itself to BaseActivity as the launch activity.
        return !normalMode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtils.debug("requestCode:" + requestCode);

        if (data != null) {
            // Only request code 1 with non-null returned data closes this screen; a cancelled
            // result with no data keeps it open.
            if (requestCode == 1) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the mode before super.onCreate because setTheme must run before the base class and
        // setContentView build the window.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            normalMode = bundle.getBoolean("PARAM_NORMAL_MODE", true);
            keyId = bundle.getString("PARAM_KEY_ID");
        }
        if (!normalMode) {
            setTheme(R.style.BleAppTheme_Main);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock);

        action = getIntent().getAction();

        Bundle extra = getExtra();

        if (extra == null) {
            showErrorDialog(getString(R.string.param_error_hint));
        } else {
            // Replaces any key id read from the "extra" bundle above; it becomes null when
            // getExtra() has no such entry.
            keyId = extra.getString("PARAM_KEY_ID", null);
            device = extra.getParcelable("UnlockActivity.PARAM_DEVICE");

            // Only the manual-unlock action needs a key id. Other actions bind views with key left
            // null, so the locker-number and title steps below are skipped.
            if ("UnlockActivity.ACTION_MANUAL_UNLOCK".equalsIgnoreCase(action)) {
                if (TextUtils.isEmpty(keyId)) {
                    showErrorDialog(getString(R.string.unlock_activity_param_error));
                } else {
                    key = KeyManager.getInstance().getKey(keyId);
                    if (key != null) {
                        lockerComment = key.getLockerComment();
                    }

                    bindViews();
                }
            } else {
                bindViews();
            }
        }

        if (key != null) {
            // Stores the decoded locker number globally in BleCmd, so commands built later, such
            // as the power query, target this locker.
            BleCmd.setLockerNo(DateUtils.decodeLockerNo(key.getLockerNo()));
            setTitle(lockerComment);
        }

        if (SettingConfig.ENABLE_REDO_TEST) {
            // For example, a configured count of 0 becomes 1.
            retryLimit = Math.max(SettingConfig.REDO_TEST_UNLOCK_COUNT, 1); // 至少尝试一次
        } else {
            retryLimit = 1; // 只尝试一次
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!normalMode) {
            getMenuInflater().inflate(R.menu.activity_first_menu, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the pending reconnect first so it can't fire after destroy, and clears the
        // connect callback so the service stops calling into this finished activity.
        removeDelayed(connectTimeoutTask);

        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            // The flag is cleared before unbinding so a second pass through here won't unbind
            // again.
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.locker_list:
                Bundle bundle = new Bundle();
                bundle.putBoolean("PARAM_NORMAL_MODE", true);
                ActivityUtils.startActivity(this, LockerListActivityN.class, bundle);
                break;
            case R.id.personal_setting:
                ActivityUtils.startActivity(this, PersonalSettingActivity.class);
                break;
            case R.id.app_setting:
                ActivityUtils.startActivity(this, SystemSettingActivity.class);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Re-enables the lock screen only if it was enabled before onResume turned it off.
        if (wasLocked) {
            LockScreenHelper.enable(this);
        }

        connectState = -1;

        removeDelayed(connectTimeoutTask);

        if (bleService != null) {
            bleService.reset();
        }

        // While paused, connectLocker does not schedule a reconnect after a failed connect.
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Remembers the lock-screen state so onPause can restore it, then keeps it disabled while
        // this screen is visible.
        wasLocked = LockScreenHelper.isEnabled();
        LockScreenHelper.disable(this);

        if (bleService == null) {
            Intent bleService = new Intent(this, BleService.class);
            bindService(bleService, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }

        // The title prefers the locker comment and falls back to the locker name when the comment
        // is empty.
        if (key != null && TextUtils.isEmpty(key.getLockerComment())) {
            setTitle(key.getLockerName());
        } else if (key != null) {
            setTitle(key.getLockerComment());
        }
        paused = false;
        if (shouldFinish) {
            shouldFinish = false;
            if (!normalMode) {
                ActivityUtils.startActivity(this, LockerListActivity.class);
            }
            finish();
        }
    }

    private void bindViews() {
        unlockButton = findViewById(R.id.unlock);
        // The button starts unclickable; the listeners get this activity so they can call
        // checkAuthorization and startUnlock.
        unlockButton.setClickable(false);
        unlockButton.setOnClickListener(new UnlockClickListener(this));

        lockerDetailView = findViewById(R.id.locker_detail);
        lockerDetailView.setOnClickListener(new LockerDetailClickListener(this));
    }

    private void recordUnlock(Key key, BleService bleService) {
        // Stores the unlock time in seconds, not milliseconds; for example 1,700,000,000,123 ms
        // becomes 1,700,000,000.
        UnlockHistory.addAppUnlockHistory(this.key.getLockerId(),
                (int) (System.currentTimeMillis() / 1000L));
        UnlockHistory.syncUnlockHistory(this.key.getLockerType(), this.bleService, this.key.getLockerId());
        UnlockHistory.requestHistoryUpload(key, bleService);
    }

    private void showDelayedMessage(String msg) {
        // Posts the message instead of showing it directly, because the callers run on the worker
        // thread.
        postDelayed(new DelayedMessageRunnable(this, msg), 0);
    }

    final boolean checkAuthorization() {
        long startTime = key.getStartTime();
        long endTime = key.getEndTime();
        long now = System.currentTimeMillis();

        // The window is inclusive at both ends, and the key's start and end are compared as
        // millisecond epoch times.
        boolean result = now >= startTime && now <= endTime;

        if (!result) {
            showErrorDialog(getString(R.string.unlock_activity_no_auth_to_unlock));
        }

        return result;
    }

    final void startUnlock() {
        if (!isFinishing()) {
            // 测试数据初始化
            TestSaveUnlockHistory.init();

            unlockButton.setClickable(false);
            // The posted runnable runs after 1 s, which blocks double taps from starting two
            // threads.
            postDelayed(new ReenableUnlockRunnable(this), 1000);

            // If the key was unlocked less than 7 s ago, this shows a dialog instead of
            // reconnecting. For example, last unlock at t and a tap at t+5000 gives the dialog,
            // while a tap at t+8000 starts a new attempt.
            if (System.currentTimeMillis() - key.getUnlockTime() < 7 * 1000) {
                showDialog(getString(R.string.unlock_already_succ));
            } else {
                showProgressDialogIntederminate(false);
                if (SettingConfig.ENABLE_REDO_TEST) {
                    bleService.reset();
                }
                // doUnlock blocks on waiters for up to 45 s, so it must run off the UI thread.
                new Thread(new UnlockRunnable(this)).start();
            }
        }
    }

    final void doUnlock() {
        long initTime = System.currentTimeMillis();

        // Refreshes keys when the stored time plus 2 h (7,200,000 ms) is in the past. The default
        // of 1 makes a missing value count as stale.
        if (PreferenceUtils.getLong("KEYMANAGER_TWO", 1L) + 7200000L < initTime) {
            LockerManager.refreshKeys(key.getLockerNo(), null);
        }

        byte[] unlockCommand = KeyManager.getInstance().getUnlockCommand(key.getKeyId());

        // A missing or empty command ends the attempt before connecting and saves FETCH_CMD_FAILED
        // with zero times.
        if (unlockCommand == null || unlockCommand.length == 0) {
            ErrorLog.write("开锁失败-无法获取开门指令");
            dismissProgressDialog();
            showDelayedMessage(getString(R.string.ble_error_can_not_get_unlock_command));
            // 测试数据保存
            TestSaveUnlockHistory.save(0, 0, 0, UnlockStatus.FETCH_CMD_FAILED);
            return;
        }

        long startTime = System.currentTimeMillis();
        // connectedTime and endTime stay equal to startTime unless the connect or the command
        // succeeds, which the saved test record reflects.
        long connectedTime = startTime;
        long endTime = startTime;

        unlockResult = UnlockStatus.UNKNOWN;

        boolean succeed = false;

        // The code treats the result as: 0 connected, 1 locker not found, 3 notification setup
        // failed, and any other value a connect failure.
        int result = BleInterface.connect(key.getLockerType(), bleService, key);


        if (result == 0) {
            connectedTime = System.currentTimeMillis();

            // 开门指令只发送一次
            for (int i = 0; i < 1; i++) {
                LogUtils.debug("发送开门指令：" + i);

                responseWaiter.reset();
                responseWaiter.setFailMessage(getString(R.string.unlock_failed));

                BleInterface.send(bleService, unlockCommand, new UnlockResultCallback(this));

                result = responseWaiter.waitForResult(45 * 1000);

                // Result 1 is taken as no response and also triggers a key refresh. Result 2 is a
                // reported failure shown with the waiter's message, and any other value counts as
                // success.
                if (result == 1) {
                    showDelayedMessage(getString(R.string.locker_not_response));
                    unlockResult = UnlockStatus.LOCKER_NO_RESPONSE;
                    ErrorLog.write("开锁失败-门锁无响应");
                    LockerManager.refreshKeys(key.getLockerNo(), null);
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (result != 2) {
                    succeed = true;
                    endTime = System.currentTimeMillis();
                    break;
                } else {
                    showDelayedMessage(responseWaiter.getFailMessage());
                    ErrorLog.write("开锁失败-" + responseWaiter.getFailMessage());
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (succeed) {
                unlockResult = UnlockStatus.SUCC;
                onUnlockSuccess();
                // In redo-test mode, power, server log and history are skipped, so repeated runs
                // only exercise connect and command.
                if (!SettingConfig.ENABLE_REDO_TEST) {
                    updatePower();
                    uploadUnlockLog();
                    recordUnlock(key, bleService);
                }
                dismissProgressAfterDelay();
            }
        } else if (result == 1) {
            StatisticUtil.onEvent(AnalyticsEvents.UNLOCK_DEVICE_NOT_FOUND, null);
            showDelayedMessage(getString(R.string.ble_error_not_found_device));
            ErrorLog.write("开锁失败-无法找到门锁");
            unlockResult = UnlockStatus.NOT_FOUND_DEVICE;
        } else if (result == 3) {
            StatisticUtil.onEvent(AnalyticsEvents.UNLOCK_INIT_FAILED, null);
            showDelayedMessage(getString(R.string.ble_error_init_failed));
            ErrorLog.write("开锁失败-设置通知失败");
            unlockResult = UnlockStatus.INIT_FAILED;
        } else {
            showDelayedMessage(getString(R.string.ble_error_failed));
            ErrorLog.write("开锁失败-连接失败");
            unlockResult = UnlockStatus.CONNECT_FAILED;
        }

        if (succeed) {
            // Updating the unlock time makes startUnlock's 7 s already-unlocked check apply to the
            // next tap.
            KeyManager.getInstance().updateUnlockTime(key, endTime);
        } else {
            endTime = System.currentTimeMillis();
        }

        // Runs for every outcome, so each attempt ends with the callback cleared and the
        // connection reset.
        bleService.setConnectCallback(null);
        bleService.reset();

        // 测试数据保存
        TestSaveUnlockHistory.save(startTime, endTime, connectedTime, unlockResult);

        dismissProgressDialog();

        if (SettingConfig.ENABLE_REDO_TEST) {
            // Redo-test mode schedules the next run 2 s later.
            scheduleRefresh();
        }
    }

    private void uploadUnlockLog() {
        String url = ApiUrls.UNLOCK_RECORD;

        RequestParams requestParams = new RequestParams();

        requestParams.addBodyParameter("lock_id", key.getLockerId());

        SyncWaiter waiter = new SyncWaiter();

        // The worker thread blocks up to 15 s for the server reply; the reply does not change
        // unlockResult.
        ApiClient.post(url, requestParams, new ApiResponseCallback(this, waiter));

        waiter.waitForResult(15 * 1000);
    }

    private void dismissProgressAfterDelay() {
        try {
            if (progressDialog != null) {
                long fiftStepDuration = 2 * 1000;
                long current = System.currentTimeMillis();
                long duration = current - progressStartTime;

                if (duration >= fiftStepDuration) {
                    duration = 0;
                } else {
                    duration = fiftStepDuration - duration;
                }

                // Always ends at 2000 ms or more. For example, 500 ms elapsed gives 1500, raised
                // to 2000; 3000 ms elapsed gives 0, also raised to 2000.
                duration = Math.max(2 * 1000, duration);

                // Any pending dismiss task is cancelled so only this delayed dismissal closes the
                // dialog.
                removeDelayed(dismissProgressTask);
                postDelayed(new DismissProgressRunnable(this), duration);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onUnlockSuccess() {
        StatisticUtil.onEvent(AnalyticsEvents.UNLOCK_SUCCESS, null);
        unlockButton.setClickable(true);
        postDelayed(new EnableUnlockRunnable(this));
    }

    private void scheduleRefresh() {
        postDelayed(new RefreshRunnable(this), 2 * 1000);
    }

    /**
     * Only acts when idle (-1), so calls made while connecting or connected are ignored. Result 5
     * keeps the connecting state. Other failures reset the service and retry through the timeout
     * task after 100 ms, unless the activity is finishing or paused.
     */
    final void connectLocker() {
        if (connectState == -1) {
            connectWaiter.reset();

            connectState = 1;
            int result = BleInterface.connect(key.getLockerType(), bleService, key);

            if (result == 0) {
                connectState = 0;

                bleService.setConnectCallback(bleCallback);

            } else if (result == 5) {
                connectState = 1;
            } else {
                connectState = -1;
                bleService.reset();

                removeDelayed(connectTimeoutTask);
                if (!isFinishing() && !paused) {
                    postDelayed(connectTimeoutTask, 100);
                }
            }
            // Wakes a doDeletePassword call that may be waiting in the connecting state; only
            // result 0 counts as connected.
            connectWaiter.setResult(result == 0);
        }
    }

    final void startDeletePassword() {
        if (!isFinishing()) {
            unlockButton.setClickable(false);
            postDelayed(new ReenableDeleteRunnable(this), 1000);

            // Uses the same 1 s button lock and 7 s already-unlocked check as startUnlock, but
            // runs the delete thread instead.
            if (System.currentTimeMillis() - key.getUnlockTime() < 7 * 1000) {
                showDialog(getString(R.string.unlock_already_succ));
                ErrorLog.write("删除密码成功");
            } else {
                showProgressDialogIntederminate(false);
                new Thread(new DeleteRunnable(this)).start();
            }
        }
    }

    final void doDeletePassword() {
        long initTime = System.currentTimeMillis();
        UnlockStatus unlockStatus = UnlockStatus.UNKNOWN;
        // With connectState -1 nothing is sent and the saved status stays UNKNOWN. With 1 it waits
        // up to 30 s and proceeds only on a 0 result.
        if (connectState == 0) {
            unlockStatus = deletePasswordOnLocker();
        } else if (connectState == 1) {
            if (connectWaiter.waitForResult(30 * 1000) == 0) {
                unlockStatus = deletePasswordOnLocker();
            } else {
                showDelayedMessage("连接门锁失败！");
                ErrorLog.write("删除密码失败-门锁连接失败");
            }
        }
        long failedTime = System.currentTimeMillis();
        if (unlockStatus == UnlockStatus.SUCC) {
            KeyManager.getInstance().updateUnlockTime(key, failedTime);
        }
        // initTime is saved as both the start and the connected time, since the connection was
        // made elsewhere.
        TestSaveUnlockHistory.save(initTime, failedTime, initTime, unlockStatus);
        dismissProgressDialog();
    }

    private UnlockStatus deletePasswordOnLocker() {
        byte[] unlockCommand = KeyManager.getInstance().getUnlockCommand(key.getKeyId());

        if (unlockCommand == null || unlockCommand.length == 0) {
            dismissProgressDialog();
            showDelayedMessage(getString(R.string.ble_error_can_not_get_unlock_command));
            ErrorLog.write("删除密码失败-获取开门指令失败");
            TestSaveUnlockHistory.save(0, 0, 0, UnlockStatus.FETCH_CMD_FAILED);
            return UnlockStatus.UNKNOWN;
        } else {
            unlockWaiter.reset();
            BleInterface.send(bleService, unlockCommand, bleCallback);
            // Waits up to 60 s. Result 1 means no response, and 2 means failure with
            // responseWaiter's message. Any other value is success and runs the same follow-ups as
            // a successful unlock.
            int result = unlockWaiter.waitForResult(60 * 1000);

            if (result == 1) {
                showDelayedMessage(getString(R.string.locker_not_response));
                ErrorLog.write("删除密码失败-门锁无响应");
                unlockResult = UnlockStatus.LOCKER_NO_RESPONSE;
            } else if (result == 2) {
                unlockResult = UnlockStatus.UNKNOWN;
                showDelayedMessage(responseWaiter.getFailMessage());
                ErrorLog.write("删除密码失败-" + responseWaiter.getFailMessage());
            } else {
                unlockResult = UnlockStatus.SUCC;
                updatePower();
                uploadUnlockLog();
                recordUnlock(key, bleService);
                onUnlockSuccess();
            }
            return unlockResult;
        }
    }

    private void updatePower() {
        // Uses a per-locker preference key, and the default of 0 means a locker with no stored
        // time is always queried.
        long lastUpdatePowerTime = PreferenceUtils.getLong("lastUpdatePowerTime." + key.getLockerId(), 0L);

        // Queries battery power only when more than 2 h (7,200,000 ms) have passed, blocking up to
        // 30 s for the reply.
        if (System.currentTimeMillis() - lastUpdatePowerTime > 2 * 3600 * 1000) {
            byte[] powerCommand = BleCmd.getPower();
            powerWaiter.reset();

            BleInterface.send(bleService, powerCommand, bleCallback);
            powerWaiter.waitForResult(30 * 1000);
        }
    }
}
