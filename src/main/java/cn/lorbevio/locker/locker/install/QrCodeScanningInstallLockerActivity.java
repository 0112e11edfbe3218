/*
 * Installs a lock from a scanned QR code. Each new scan result is cut at its last '&', and the
 * JSON after that cut gives the lock id, a hex lock type and an install code. The server is then
 * asked whether that lock is already installed. For an uninstalled lock, a Bluetooth scan looks
 * for a device advertising the same lock number; the first match stops the scan and, depending on
 * the QR lock type, either installs at once or first asks the lock whether an install code is
 * needed and writes it. Blocking Bluetooth steps run on worker threads and report back through
 * dialogs, toasts and activity switches, while scanResult, lockId, lockType, installCode and
 * bleDevice carry state between steps; the Bluetooth service bound in onResume must be connected
 * when the scan starts, or no device is searched for.
 */
package cn.lorbevio.locker.locker.install;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.http.ApiCallback;
import cn.lorbevio.locker.api.http.ApiResult;
import cn.lorbevio.locker.api.http.HttpClient;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.JsonUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.bean.LockInstallStatusBean;
import cn.lorbevio.locker.bean.QrCodeInstallLockBean;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.callback.BleScanCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.QueryProjectPwdAck;
import cn.lorbevio.locker.ble.cmd.ack.SetLockInstallPwdAck;
import cn.lorbevio.locker.first.wifi.LockerWifiPageActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.locker.manager.LockerManager;
import cn.lorbevio.locker.locker.manager.LockerManager.LockerManagerCallback;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.widget.qrcode.CaptureManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import retrofit2.Response;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class QrCodeScanningInstallLockerActivity extends BaseActivity {

    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;
    private boolean flashOn = false;
    /**
     * Last scan result that was handled, used to skip repeated decodes of the same code. It is set
     * back to null after a network error, a failed server request or a Bluetooth scan timeout, so
     * the same QR code can be processed again.
     */
    String scanResult;
    /**
     * Every lock number seen during the Bluetooth scan. It is written by the scan callback and
     * read by BleScanWaitThread, so both access it only while synchronized on the set itself.
     */
    HashSet<String> scannedLockIds = new HashSet<>();
    private String lockId;
    /**
     * Lock type parsed as hex from the QR payload; it chooses between direct install and the
     * install-code check once the lock is found.
     */
    private int lockType;
    private BleService bleService = null;
    /**
     * Set as soon as bindService is called, so onDestroy unbinds only when a bind was requested,
     * and at most once.
     */
    private boolean serviceBound = false;
    /**
     * First scanned device whose lock number equals lockId. Once it is non-null, later matches are
     * ignored and the scan timeout no longer fires.
     */
    private BleDevice bleDevice;
    private String installCode;
    /**
     * Written by the Bluetooth ack callback and read on the worker thread after the waiter returns
     * success.
     */
    private boolean needInstallCode = false;

    @Override
    protected boolean notDisplayToolbar() {
        return true;
    }

    /**
     * Holds the bound BleService. On disconnect the connect callback is cleared and the field
     * nulled, so the next onResume binds again.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((BleService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService.setConnectCallback(null);
            bleService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initScanner(savedInstanceState);
        initFlashLight();
    }

    /**
     * Maps F0, F1S and F2 devices to F1 for ack parsing and returns every other type unchanged;
     * for example, an F2 lock has its replies parsed as if it were an F1.
     */
    private short normalizeLockType(BleDevice bleDevice) {
        short type = bleDevice.getLockerType();
        if(type == Constants.LOCKER_TYPE_F0 || type == Constants.LOCKER_TYPE_F1S || type == Constants.LOCKER_TYPE_F2) {
            return Constants.LOCKER_TYPE_F1;
        }
        return type;
    }

    private void initScanner(Bundle savedInstanceState) {
        // initBarcodeView sets the content view, so it must run before the findViewById calls
        // below.
        barcodeView = initBarcodeView();
        captureManager = new CaptureManager(this, barcodeView);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();

        // After every result, decode is called again so the scanner keeps looking for codes
        // instead of stopping after one.
        captureManager.setResultListener(new CaptureManager.ResultListener() {
            @Override
            public void onResult(Intent intent) {
                String result = intent.getStringExtra("SCAN_RESULT");
                // A result equal to the last handled one is ignored, so a code that stays in front
                // of the camera does not start repeated server checks.
                if (result != null && result.equals(scanResult)) {
                    captureManager.decode();
                    return;
                }
                scanResult = result;
                LogUtils.d("扫描到的二维码是：" + scanResult);
                parseQrCode(scanResult);
                captureManager.decode();
            }
        });

        // 30秒还没扫描就提示
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fires after 30 * 1000 ms only if nothing has been scanned yet and this activity
                // is not the top activity; it then falls back to InstallLockerActivity.
                if (StringUtils.isEmpty(scanResult)
                    && !ActivityUtils.isTopActivity(QrCodeScanningInstallLockerActivity.this, QrCodeScanningInstallLockerActivity.class)) {
                    showToast(R.string.scan_lock_time_out);
                    ActivityUtils.openActivity(QrCodeScanningInstallLockerActivity.this, InstallLockerActivity.class);
                }
            }
        }, 30 * 1000);
        findViewById(R.id.iv_add_lock_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        // Switches to InstallLockerActivity, the alternative to scanning the QR code.
        findViewById(R.id.tv_add_lock_go_to_scan)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityUtils.openActivity(QrCodeScanningInstallLockerActivity.this, InstallLockerActivity.class);
                }
            });
    }

    /**
     * This is the only place the layout is set; it returns the ZXing scanner view from that
     * layout.
     */
    protected DecoratedBarcodeView initBarcodeView() {
        setContentView(R.layout.activity_qr_code_scanning_install_locker);
        return (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
    }

    /**
     * flashOn mirrors the torch state, which starts off, so each tap switches it to the opposite
     * state.
     */
    private void initFlashLight() {
        findViewById(R.id.iv_flash_light).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!flashOn) {
                    barcodeView.setTorchOn();
                    flashOn = true;
                } else {
                    barcodeView.setTorchOff();
                    flashOn = false;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The connect callback is cleared before unbinding so the service keeps no callback into
        // this destroyed activity; the flag is reset first so a second call skips unbindService.
        super.onDestroy();
        captureManager.onDestroy();
        if(bleService != null) {
            bleService.setConnectCallback(null);
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the key first; the default handling runs only if it did not
        // consume the key.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        captureManager.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
        // Binding is requested on each resume while no service is held; bleService itself is
        // filled in later, asynchronously, by onServiceConnected.
        if(bleService == null) {
            // 绑定蓝牙服务;
            Intent bleServiceIntent = new Intent(this, BleService.class);
            bindService(bleServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    /**
     * An empty result sends the user to InstallLockerActivity, and a missing network only shows a
     * toast and clears scanResult so the code can be rescanned.
     */
    private void parseQrCode(String rawResult) {
        if (StringUtils.isEmpty(rawResult)) {
            Toast.makeText(GoPlusApplication.getContext(),
                R.string.cannot_recognize_qr_code, Toast.LENGTH_SHORT).show();
            ActivityUtils.openActivity(this, InstallLockerActivity.class);
            return;
        }

        if(!NetworkUtils.isNetworkAvailable(this)) {
            showToast("网络连接异常，请稍后再试");
            scanResult = null;
            return;
        }

        String json = null;
        // Each '&' overwrites json, so it ends up as the text after the last '&': "a&b&{...}"
        // gives "{...}". Without any '&', json stays null, Gson returns null, and the
        // unrecognized-code branch runs.
        for (int i = 0; i < rawResult.length(); i++) {
            if (rawResult.charAt(i) == '&') {
                json = rawResult.substring(i + 1, rawResult.length());
                LogUtils.d("json = " + json);
            }
        }

        QrCodeInstallLockBean qrCodeInstallLockBean = null;
        try {
            qrCodeInstallLockBean =
                JsonUtils.getGson().fromJson(json, QrCodeInstallLockBean.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (qrCodeInstallLockBean != null) {
            lockId = qrCodeInstallLockBean.getLock_id();
            installCode = qrCodeInstallLockBean.getInstallCode();
            String lockType = qrCodeInstallLockBean.getLock_type();
            try {
                // The first two characters of the type are dropped and the rest is parsed as hex;
                // for example, "0x1A" becomes "1A", which is 26. A null, too short or non-hex
                // value throws a RuntimeException and is reported as an unrecognized code.
                this.lockType =  Integer.parseInt(lockType.substring(2, lockType.length()), 16);
            } catch (RuntimeException e) {
                Toast.makeText(GoPlusApplication.getContext(),
                    R.string.cannot_recognize_qr_code, Toast.LENGTH_SHORT).show();
                ActivityUtils.openActivity(this, InstallLockerActivity.class);
                return;
            }
            LogUtils.d("lockId = " + lockId + "\nlockType = " + this.lockType
                + "\ninstallCode = " + installCode);
            // A QR payload without a lock id stops here with no message, and scanResult stays set,
            // so the same code is not handled again.
            if (lockId != null) {
                checkLockInstalled();
            }
        } else {
            Toast.makeText(GoPlusApplication.getContext(),
                R.string.cannot_recognize_qr_code, Toast.LENGTH_SHORT).show();
            ActivityUtils.openActivity(this, InstallLockerActivity.class);
        }
    }

    /**
     * Sends the single lock number as "lock_nos". On success the progress dialog stays open
     * through the Bluetooth steps and is dismissed later by their error or completion paths.
     */
    private void checkLockInstalled() {
        showLoadProgressDialog(false);
        Map<String, String> map = new HashMap<>();
        map.put("lock_nos", lockId);
        HttpClient.post(ApiUrls.lockInstallStatus, map, new ApiCallback<ApiResult>() {
            @Override
            public void onFailed(String reason) {
                dismissProgressDialog();
                showToast(reason);
                scanResult = null;
            }

            @Override
            public void onSucc(Response<ApiResult> response) {
                Gson gson = JsonUtils.getGson();
                // The response data is serialized back to JSON and parsed again as a list, because
                // its type is only known here.
                Type listType = new TypeToken<List<LockInstallStatusBean>>() {}.getType();
                ArrayList<LockInstallStatusBean> lockInstallStatusBeanList = gson
                    .fromJson(gson.toJson(response.body().getData()), listType);

                // Only the first entry is read, since exactly one lock number was sent. Status
                // "00" means not installed and starts the scan; any other status reports the lock
                // as already installed.
                String status = lockInstallStatusBeanList.get(0).getStatus();
                if ("00".equals(status)) {
                    LogUtils.d("二维码上的门锁没有被安装");
                    startBleScan();
                } else {
                    Toast.makeText(GoPlusApplication.getContext(),
                        R.string.lock_is_installed, Toast.LENGTH_SHORT).show();
                    ActivityUtils.openActivity(QrCodeScanningInstallLockerActivity.this,
                        InstallLockerActivity.class);
                }
            }
        });
    }

    /**
     * Three things run in parallel: the polling thread that stops the scan, a 30 * 1000 ms
     * fallback to InstallLockerActivity if no matching device was found, and the scan itself,
     * which starts only if the service is bound.
     */
    private void startBleScan() {
        new BleScanWaitThread().start();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ActivityUtils.isTopActivity(QrCodeScanningInstallLockerActivity.this,
                    QrCodeScanningInstallLockerActivity.class) && bleDevice == null) {
                    showToast(R.string.scan_lock_time_out);
                    ActivityUtils.openActivity(QrCodeScanningInstallLockerActivity.this,
                        InstallLockerActivity.class);
                }
            }
        }, 30 * 1000);

        if(bleService != null) {
            bleService.startScan(new BleScanCallback() {
                @Override
                public void onLeScan(
                    BluetoothDevice bluetoothDevice, int rssi, BleDevice deviceInfo) {
                    final String scanedLockId = deviceInfo.getLockNo();
                    // Only the first device whose lock number equals lockId is taken. The scan is
                    // stopped before installing, and lockType values not listed in the switch do
                    // nothing.
                    if(lockId.equals(scanedLockId) && bleDevice == null) {
                        bleDevice = deviceInfo;
                        LogUtils.d("Ok, 扫描到了这个门锁" + ", mBleDevice = " + bleDevice);

                        stopBleService();
                        // 开启线程开始安装蓝牙门锁
                        switch (lockType) {
                            case Constants.LOCKER_TYPE_BLE:
                            case Constants.LOCKER_TYPE_BLE_INSIDE:
                            case Constants.LOCKER_TYPE_F1:
                            case Constants.LOCKER_TYPE_F0:
                                LogUtils.d("开始安装蓝牙锁F1F0");
                                installLock();
                                break;
                            case Constants.LOCKER_TYPE_F1S:
                            case Constants.LOCKER_TYPE_F2:
                                LogUtils.d("开始安装蓝牙锁F1SF2");
                                checkInstallCodeRequired(installCode);
                                break;
                        }
                    }

                    // Every advertised lock number is recorded, matching or not; BleScanWaitThread
                    // polls this set to stop the scan early.
                    synchronized (scannedLockIds) {
                        if(!scannedLockIds.contains(scanedLockId)) {
                            scannedLockIds.add(scanedLockId);
                        }
                    }
                }
            });
        }
    }

    /**
     * 扫描时间超过了 30 秒,关闭蓝牙服务;
     */
    class BleScanWaitThread extends Thread {
        @Override
        public void run() {
            // Checks once a second, for up to 30 ticks. If lockId appears in scannedLockIds the
            // scan stops and the thread returns. Otherwise, after the last tick it stops the scan
            // and clears scanResult so the same QR code can start a new attempt. An interrupted
            // sleep is logged and still counted as a tick.
            int scanTime = 0;
            while(scanTime != 30) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                scanTime ++;
                synchronized (scannedLockIds) {
                    for(String it: scannedLockIds) {
                        if(it.equals(lockId)) {
                            stopBleService();
                            return;
                        }
                    }
                }
            }
            stopBleService();
            scanResult = null;
        }
    }

    /**
     * Does nothing while the service is not bound.
     */
    private void stopBleService() {
        if (bleService != null) {
            bleService.stopScan();
        }
    }

    /**
     * Runs on a new thread because connect and waitFor block. A connect result of 0 goes on to the
     * query, 1 shows the device-not-found dialog, and any other value shows the init-failed
     * dialog.
     */
    private void checkInstallCodeRequired(final String installCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = BleInterface.connect(bleDevice.getLockerType(), bleService, bleDevice);
                if(code == 0) {
                    // 查询需要安装密码的状态
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.reset();
                    // The encoded lock number is set on BleCmd before the command is built, so the
                    // command targets this lock.
                    BleCmd.setLockId(DateUtils.encodeLockId(bleDevice.getLockNo()));
                    byte[] queryCmd = BleCmd.queryProjectPwd();
                    BleInterface.send(bleService, queryCmd, new BleCallback() {
                        @Override
                        public void onDataReceived(String addr, byte[] data) {
                            // The raw device type is used to connect, but acks are parsed with the
                            // normalized type.
                            BleCmdAck ack =
                                BleCmd.parseAck(normalizeLockType(bleDevice), data);
                            if(ack instanceof QueryProjectPwdAck) {
                                if(ack.getStatus() == 1) {
                                    needInstallCode = true;
                                } else if(ack.getStatus()  == 0) {
                                    needInstallCode = false;
                                }
                                // A status of 1 means an install code is required and 0 means it
                                // is not; only these two statuses are reported as success to the
                                // waiter.
                                waiter.setResult(ack.getStatus() == 0 || ack.getStatus() == 1);
                            }
                        }
                    });
                    // A return of 0 is treated as success and picks the next step from
                    // needInstallCode; any other return shows the project-password error dialog.
                    int ret = waiter.waitFor(5 * 1000);
                    if(ret == 0) {
                        if(needInstallCode) {
                            setInstallCode(installCode);
                        } else {
                            installLock();
                        }
                    } else {
                        LogUtils.d("检查是否需要安装码 - 查询门锁工程密码错误");
                        dismissProgressDialog();
                        showErrorDialog(getString(R.string.get_project_pwd_error));
                    }
                } else if(code == 1) {
                    dismissProgressDialog();
                    showErrorDialog(getString(R.string.ble_error_not_found_device));
                    LogUtils.d("检查是否需要安装码 - 无法找到该门锁");
                } else {
                    dismissProgressDialog();
                    showErrorDialog(getString(R.string.ble_error_init_failed));
                    LogUtils.d("检查是否需要安装码 - 其它异常");
                }
            }
        }).start();
    }

    /**
     * Connects again on its own thread and writes installCode as bytes, in the platform default
     * charset, along with their count. Only an ack status of 0 leads on to installLock; any other
     * outcome shows the password error dialog.
     */
    private void setInstallCode(final String installCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = BleInterface.connect(bleDevice.getLockerType(), bleService, bleDevice);
                if(code == 0) {
                    // 设置门锁安装码
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.reset();
                    BleCmd.setLockId(DateUtils.encodeLockId(bleDevice.getLockNo()));
                    byte[] pwd = installCode.getBytes();
                    byte[] queryCmd = BleCmd.setLockInstallPwd(pwd.length, pwd);
                    BleInterface.send(bleService, queryCmd, new BleCallback() {
                        @Override
                        public void onDataReceived(String addr, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(normalizeLockType(bleDevice), data);
                            if(ack instanceof SetLockInstallPwdAck) {
                                waiter.setResult(ack.getStatus() == 0);
                            }
                        }
                    });
                    int ret = waiter.waitFor(5 * 1000);
                    if(ret == 0) {
                        installLock();
                    } else {

                        dismissProgressDialog();
                        LogUtils.d("设置门锁安装码 - 密码错误");
                        showErrorDialog(getString(R.string.input_project_pwd_error));
                    }
                } else if(code == 1) {
                    dismissProgressDialog();
                    showErrorDialog(getString(R.string.ble_error_not_found_device));
                    LogUtils.d("设置门锁安装码 - 无法找到该门锁");
                } else {
                    dismissProgressDialog();
                    showErrorDialog(getString(R.string.ble_error_init_failed));
                    LogUtils.d("设置门锁安装码 - 其它异常");
                }
            }
        }).start();
    }

    /**
     * The dialog is posted instead of built directly, because callers run on worker threads.
     * Pressing confirm opens a fresh scanning activity and finishes this one, and any exception
     * while building or showing the dialog is ignored.
     */
    protected void showErrorDialog(final String message) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    DialogBuilder2 builder =
                        new DialogBuilder2(QrCodeScanningInstallLockerActivity.this);
                    builder.setMessage(message);
                    builder.setPositiveText(getString(R.string.confirm));
                    builder.setPositiveListener(new DialogBuilder2.DialogClickListener() {
                        @Override
                        public boolean onClick(@NonNull Dialog dialog,
                            @NonNull com.afollestad.materialdialogs.DialogAction which) {
                            ActivityUtils.openActivity(QrCodeScanningInstallLockerActivity.this,
                                QrCodeScanningInstallLockerActivity.class);
                            finish();
                            return true;
                        }
                    });
                    builder.show();
                } catch (Exception e) {
                    //ignore
                }
            }
        }, 0);
    }

    // 安装失败后提示原因并重新打开扫描页面
    private void finishWithError(final String message) {
        // The toast is posted and the service reset before this instance finishes and a new
        // scanning activity opens, so the retry starts from an empty state.
        dismissProgressDialog();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showToast(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0);
        bleService.reset();
        finish();
        ActivityUtils.openActivity(this, QrCodeScanningInstallLockerActivity.class);
    }

    /**
     * Uses runOnUiThread, so it can be called from the install worker thread.
     */
    private void hideProgressOnUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        });
    }

    /**
     * LockerManager.installLocker runs on a new thread with the device's own type. Failure goes
     * through finishWithError, and success goes to handleInstalledKey, each after the progress
     * dialog is hidden.
     */
    private void installLock() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LockerManager.
                    installLocker(bleDevice.getLockerType(), bleService, bleDevice,
                        new LockerManagerCallback() {
                            @Override
                            public void onFailed(final String message) {
                                hideProgressOnUi();
                                LogUtils.d("安装失败");
                                finishWithError(message);
                            }

                            @Override
                            public void onSucc(final Key key) {
                                hideProgressOnUi();
                                LogUtils.d("安装成功");
                                handleInstalledKey(key);
                            }
                        });
            }
        }).start();
    }

    /**
     * 安装成功后根据锁类型显示备注对话框或安装成功页面
     *
     * @param key
     */
    private void handleInstalledKey(final Key key) {
        // The branch uses the found device's type, not the QR lockType. BLE, BLE_INSIDE, F1, F0
        // and F1S show the comment dialog, while F2 opens the success page with the key id and
        // then the hint screen. Unknown types return before the list-update preference is set.
        dismissProgressDialog();
        switch (bleDevice.getLockerType()) {
            case Constants.LOCKER_TYPE_BLE:
            case Constants.LOCKER_TYPE_BLE_INSIDE:
            case Constants.LOCKER_TYPE_F1:
            case Constants.LOCKER_TYPE_F0:
                showSetCommentDialog(key);
                break;
            case Constants.LOCKER_TYPE_F1S:
                showSetCommentDialog(key);
                break;

            case Constants.LOCKER_TYPE_F2:
                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_KEY_ID", key.getKeyId());
                ActivityUtils.openActivity(this, InstallLockSuccessActivity.class, bundle);
                finish();
                ActivityUtils.openActivity(InstallLockerHintActivity.class);
                break;

            default:
                return;
        }
        PreferenceUtils.setInt("LockerListActivity.KEY_UPDATE", 1);
    }

    /**
     * Builds the comment dialog, with the lock number as the hint. The dialog is shown only if the
     * activity is not finishing.
     */
    private void showSetCommentDialog(final Key key) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogBuilder2 builder =
                    new DialogBuilder2(QrCodeScanningInstallLockerActivity.this);
                builder.setLayout(R.layout.install_locker_set_comment_dialog_content);
                builder.setPositiveText(R.string.save);
                final Dialog dialog = builder.build();
                final TextView view = (TextView) dialog.findViewById(R.id.locker_comment);
                view.setHint(key.getLockerNo());
                builder.setPositiveListener(new DialogBuilder2.DialogClickListener() {
                    @Override
                    public boolean onClick(@NonNull final Dialog confirmDialog,
                        @NonNull com.afollestad.materialdialogs.DialogAction which) {
                        if (view != null) {
                            // Empty input falls back to the lock number, so the emptiness check
                            // below only fails when that number is empty too.
                            final String comment =
                                view.getText().toString().isEmpty() ? key.getLockerNo()
                                    : view.getText().toString();
                            if (!TextUtils.isEmpty(comment)) {
                                LockerManager.setComment(key, comment,
                                    new LockerManagerCallback() {
                                        @Override
                                        public void onFailed(String message) {
                                            // On failure a toast is shown and the dialog's
                                            // progressBar is hidden; the dialog is dismissed only
                                            // in the success callback.
                                            showToast("设置门锁备注失败：" + message);
                                            confirmDialog.findViewById(R.id.progressBar).
                                                setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onSucc(Key key) {
                                            confirmDialog.dismiss();
                                            // The key passed to this callback shadows the outer
                                            // one. Types other than F1 and F1S go to the lock
                                            // list, while F1 and F1S go to the Wi-Fi setup page
                                            // with the key id and type and then the hint screen;
                                            // both paths set KEY_LISTS to 1 and finish.
                                            if(key.getLockerType() != Constants.LOCKER_TYPE_F1 && key.getLockerType() != Constants.LOCKER_TYPE_F1S) {
                                                ActivityUtils.openActivity(LockerListActivity.class);
                                                ActivityUtils.openActivity(
                                                    QrCodeScanningInstallLockerActivity.this,
                                                    LockerListActivity.class);
                                                PreferenceUtils.setInt("KEY_LISTS",
                                                    1);
                                                finish();
                                            } else {
                                                Bundle bundle = new Bundle();
                                                bundle.putString(
                                                    "LockerWifiPageActivity.PARAM_KEY_ID",
                                                    key.getKeyId());
                                                bundle.putInt("LockerWifiPageActivity.PARAM_KEY_TYPE",
                                                    key.getLockerType());
                                                ActivityUtils.
                                                    openActivity(
                                                        QrCodeScanningInstallLockerActivity.this,
                                                        LockerWifiPageActivity.class, bundle);
                                                PreferenceUtils.setInt("KEY_LISTS", 1);
                                                finish();
                                                ActivityUtils.
                                                    openActivity(InstallLockerHintActivity.class);
                                            }
                                        }
                                    });
                            } else {
                                showToast("门锁备注不能为空！");
                            }
                        }
                        return false;
                    }
                });

                if (!isFinishing()) {
                    dialog.show();
                }
            }
        });
    }
}
