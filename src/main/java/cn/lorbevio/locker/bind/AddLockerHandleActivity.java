/*
 * Drives the BLE binding of a lock and shows its progress on a ring whose maximum is 360.
 * BleService is bound in onResume through HandleServiceConnection and unbound in onDestroy.
 * Scanning, naming, install and restart steps are split into separate listener and task classes
 * that call back into the package-visible methods and fields here. Once connected, performKeySetup
 * and its helpers block the calling thread on SyncWaiter.await for each step, and the ring moves
 * through fixed marks: 144 scan, 270 connect, 288 key fetch, 306 upload, 324 time, 342 password,
 * 360 done, and 234 on failure.
 */
package cn.lorbevio.locker.bind;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleScanCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.installer.InstallActivity;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.key.KeyState;
import cn.lorbevio.locker.setting.SettingConfig;
import cn.lorbevio.locker.utils.ErrorLog;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.widget.RoundProgressBar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Binding flow: scan, connect, fetch the key, upload the lock info, confirm the key, set the time,
 * set a password. Each step waits on a SyncWaiter with a timeout and stops at the first
 * failure.
 */
public class AddLockerHandleActivity extends BaseActivity {

    private RoundProgressBar progressBar;
    TextView percentText;
    BleService bleService = null;
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new HandleServiceConnection(this);
    BleDevice locker;
    /**
     * 扫描到的蓝牙设备的地址，避免重复处理
     */
    HashSet<String> scannedAddresses = new HashSet<String>();
    /**
     * A synchronized view, so each add or clear on the list is atomic.
     */
    Collection<BleDevice> scannedLockers = Collections.synchronizedCollection(new ArrayList<BleDevice>());
    HashMap<String, String> lockerNames = new HashMap<>();
    /**
     * 扫描超时后的处理任务
     */
    Runnable scanTimeoutTask = new Runnable() {

        @Override
        public void run() {
            stopScanning();
            LogUtils.debug("扫描超时：" + System.currentTimeMillis());
            handleFailure(getString(R.string.ble_error_failed));
            ErrorLog.record("扫描门锁超时！");
        }
    };
    /**
     * 扫描蓝牙设备的结果回调
     */
    private BleScanCallback scanCallback = new HandleScanCallback(this);
    FallbackTask fallbackTask = null;
    boolean pendingSetup = false;
    /**
     * One waiter is shared by the key fetch, upload, key confirm and time steps, and each step
     * treats 0 from await as success. Each step resets it before sending, so a completion left
     * over from the previous step can't satisfy the next await.
     */
    SyncWaiter syncWaiter = new SyncWaiter();
    /**
     * Sent to the lock as-is as the password command in setLockPassword.
     */
    byte[] secretKey = null;
    String pendingName = "";
    String lockerNo;
    byte[] lockKey;
    String lockId;
    com.afollestad.materialdialogs.MaterialDialog dialog;
    /**
     * Starts as the lock number in openInstallActivity and is sent as remark_name when the lock
     * info is uploaded.
     */
    String remarkName;

    /**
     * 初始化分数栏的view
     */
    private void initProgressViews() {
        percentText = (TextView) findViewById(R.id.progress_percent);

        progressBar = (RoundProgressBar) findViewById(R.id.progress);
        //内部圈尺寸
        ViewGroup.LayoutParams lp = progressBar.getLayoutParams();
        int screenWidth = ActivityUtils.getScreenWidth(this);
        // The ring is a square a quarter of the screen width; on a 1080 px wide screen it is 270
        // by 270.
        lp.height = screenWidth / 4;
        lp.width = lp.height;
        progressBar.setLayoutParams(lp);
        progressBar.setOnProgressChanged(new HandleProgressListener(this));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is hidden, matching onBackPressed, which does nothing.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    final void updateProgress(int current) {
        progressBar.setProgress(current);
    }

    final void openInstallActivity(BleDevice device) {
        lockerNo = device.getLockNo();
        Bundle bundle = new Bundle();
        bundle.putString("InstallActivity.PARAM_LOCKER_NO", lockerNo);
        remarkName = lockerNo;
        // Request code 257 is the one onActivityResult checks for.
        ActivityUtils.launchForResult(this, InstallActivity.class, bundle, 257);
    }

    /**
     * 记录绑定失败的原因，并返回
     */
    final void handleFailure(String msg) {
        // The BLE link is reset before the failure task is queued, and the ring drops to 234 of
        // 360.
        bleService.reset();
        updateProgress(234);
        postDelayed(new AddFailedTask(this, msg), 0);
    }

    /**
     * 停止扫描并断开连接
     */
    final void stopScanning() {
        bleService.reset();
        postDelayed(new HandleScanStopTask(this), 200);
    }

    final void showNameDialog(BleDevice device) {
        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitle(R.string.add_locker_set_name_title);
        builder.setNegativeText(R.string.cancel);
        builder.setCancelable(false);
        builder.setCancelCallback(new LockerNameCancelCallback(this));
        builder.setInputType(InputType.TYPE_CLASS_TEXT);
        // Accepted names are 2 to 20 characters, prefilled with the lock number.
        builder.setInputRange(2, 20, R.color.red_btn_bg_color);
        builder.setInput(device.getLockNo(), device.getLockNo(), new LockerNameInputCallback(this));
        builder.show();
    }

    /**
     * 开始扫描蓝牙设备
     */
    final void startScan() {
        LogUtils.debug("开始扫描门锁:" + System.currentTimeMillis());

        // Clearing both collections lets a rescan handle devices seen in an earlier scan again.
        scannedAddresses.clear();
        scannedLockers.clear();
        bleService.startScan(scanCallback);
        updateProgress(144);
        // After 15 s, scanTimeoutTask stops the scan and fails the binding with a logged error.
        postDelayed(scanTimeoutTask, 15000);
    }

    final void abortBinding() {
        progressBar.reset();
        bleService.reset();
        postDelayed(new HandleAbortTask(this), SettingConfig.ACTION_DELAY);
    }

    /**
     * 重新开始绑定流程
     */
    final void restartBinding() {
        fallbackTask = new FallbackTask(this);
        postDelayed(new RestartBindingTask(this), 0);
    }

    /**
     * 连接蓝牙，绑定流程的第一步
     */
    final void connectLocker() {
        updateProgress(270);

        // Result codes: 0 starts key setup, 1 means the lock was not found, 3 means notification
        // setup failed, and any other value, including 2, is reported as a general connection
        // failure. Each failure is also written to ErrorLog.
        int result = BleInterface.connect(locker.getLockerType(), bleService, locker);
        if (result == 0) {
            performKeySetup();
        } else {
            if (result == 1) {
                handleFailure(getString(R.string.ble_error_not_found_device));
                ErrorLog.record("添加门锁失败-没有找到门锁");
            } else if (result == 3) {
                handleFailure(getString(R.string.ble_error_init_failed));
                ErrorLog.record("添加门锁失败-设置通知失败");
            } else {
                handleFailure(getString(R.string.ble_error_failed));
                ErrorLog.record("添加门锁失败-连接失败");
            }
        }
    }

    /**
     * 向服务器上传门锁信息，成功时返回true
     */
    private boolean uploadLockInfo() {
        boolean result = false;

        // Without a login the binding fails here with error_no_auth, and no upload is attempted.
        if (AccountManager.checkLogin(false)) {
            String requestUrl = ApiUrls.BIND_LOCKER;
            com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
            params.addBodyParameter("lock_no", locker.getLockNo() + "");
            params.addBodyParameter("remark_name", remarkName);
            // Versions are cast to int so they go out as decimal numbers.
            params.addBodyParameter("hardware_version", (int) locker.getHwVersion() + "");
            params.addBodyParameter("software_version", (int) locker.getSwVersion() + "");

            if (lockKey != null) {
                // NO_WRAP keeps the Base64 text on one line; lock_key is left out entirely when
                // lockKey is null.
                params.addBodyParameter("lock_key", Base64.encodeToString(lockKey, Base64.NO_WRAP));
            }

            syncWaiter.reset();
            ApiClient.request(requestUrl, params, new BindLockCallback(this));
            // Waits up to 15 s for BindLockCallback. On a timeout or failure this method returns
            // false without showing any failure itself, and performKeySetup just stops.
            if (syncWaiter.await(15000) == 0) {
                result = true;
            }
        } else {
            handleFailure(getString(R.string.error_no_auth));
        }

        return result;
    }

    /**
     * 获取门锁的secret key，上传门锁信息，再设置门锁密钥和时间
     */
    private void performKeySetup() {
        // Steps run strictly in order and stop at the first failure: fetch key (30 s), upload (15
        // s), confirm key (30 s), set time (30 s), then setLockPassword (15 s plus 2 s). In the
        // worst case the calling thread is blocked for 30 + 15 + 30 + 30 + 15 + 2 = 122 s.
        syncWaiter.reset();
        final byte[] fetchKeyCmd = BleCmd.fetchKey();
        updateProgress(288);
        BleInterface.send(bleService, fetchKeyCmd, new FetchKeyListener(this));
        int fetchResult = syncWaiter.await(30000);
        if (fetchResult == 0) {
            updateProgress(306);
            if (!uploadLockInfo()) {
                return;
            }
            syncWaiter.reset();
            byte[] fetchKeySuccCmd = BleCmd.fetchKeySucc(true);
            BleInterface.send(bleService, fetchKeySuccCmd, new FetchKeySuccListener(this));
            if (syncWaiter.await(30000) != 0) {

                handleFailure(getString(R.string.add_locker_set_secret_failed));
                ErrorLog.record("添加门锁-设置门锁密钥失败");
                return;
            } else {
                // keyUpdated is set only after the lock has acknowledged the key confirmation.
                KeyState.keyUpdated = true;
            }

            updateProgress(324);
            syncWaiter.reset();
            byte[] timeCommand = BleCmd.setTime();
            BleInterface.send(bleService, timeCommand, new SetTimeListener(this));
            if (syncWaiter.await(30000) != 0) {
                handleFailure(getString(R.string.add_locker_set_time_failed));
                ErrorLog.record("添加门锁-设置门锁时间失败");
                return;
            }

            updateProgress(342);
            // The outcome of setLockPassword is not checked; binding goes on to 360 and success
            // either way.
            setLockPassword();
            updateProgress(360);

            postDelayed(new AddSuccessTask(this), 600);
        } else {
            // A fetch result of 2 is reported as a failure to read the key; 1 or any other
            // non-zero value is treated as no response from the lock.
            if (fetchResult == 2) {
                handleFailure(getString(R.string.add_locker_get_secret_failed));
                ErrorLog.record("添加门锁-读取门锁密钥失败");
            } else {
                handleFailure(getString(R.string.add_locker_not_response));
                ErrorLog.record("添加门锁-门锁无响应");
            }
        }
    }

    private void setLockPassword() {

        // Uses its own waiters, leaving syncWaiter untouched.
        SyncWaiter uploadWaiter = new SyncWaiter();
        uploadWaiter.reset();
        // The server gets a random 10-character password with op_type 3.
        String pwdText = StringUtils.randomString(10);
        String requestUrl = ApiUrls.LOCK_PASSWORD;
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        params.addBodyParameter("lock_id", lockId);
        params.addBodyParameter("op_type", "3");
        params.addBodyParameter("pwd_text", pwdText);
        ApiClient.request(requestUrl, params, new LockPasswordCallback(this, uploadWaiter));

        //上传成功后，给门锁发送设置密码的命令
        if (uploadWaiter.await(15000) == 0) {
            final SyncWaiter setKeyWaiter = new SyncWaiter();
            setKeyWaiter.reset();

            BleInterface.send(bleService, secretKey,
                    new LockPasswordSendListener(this, setKeyWaiter));
            setKeyWaiter.await(2000);
        }
    }

    /**
     * 成功添加门锁的提示
     */
    final void onAddSuccess() {
        // The lock number is stored as current before the success screen opens; then the BLE link
        // is reset and this screen closes.
        KeyManager.getInstance().setCurrentLockNo(locker.getLockNo());

        ActivityUtils.launch(this, AddLockerSuccActivity.class);

        disconnectAndFinish();
    }

    private void disconnectAndFinish() {
        if (bleService != null) {
            bleService.reset();
        }

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 255 shows the prepared dialog, or restarts binding when there is none.
        // Any other result finishes.
        if (requestCode == 257) {
            LogUtils.debug("back:" + resultCode);
            if (resultCode == RESULT_OK) {
                // RESULT_OK from the install screen runs InstallFinishedTask on a new thread, off
                // the UI thread.
                new Thread(new InstallFinishedTask(this)).start();
            } else if (resultCode == 255) {
                if (dialog != null) {
                    dialog.show();
                } else {
                    restartBinding();
                }
            } else {
                // Any result other than OK or 255 ends binding by closing this screen.
                finish();
            }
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
        initProgressViews();
        setSwipeBackEnable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The connect callback is cleared before unbinding. Unbinding happens when a service was
        // connected or bindService had returned true.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            unbindService(serviceConnection);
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

        // Binds only while no service is connected; serviceBound keeps the result of bindService
        // for onDestroy.
        if (bleService == null) {
            Intent bleService = new Intent(this, BleService.class);
            serviceBound = bindService(bleService, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // 360 is the scale behind every updateProgress value.
        progressBar.setMax(360);
    }
}
