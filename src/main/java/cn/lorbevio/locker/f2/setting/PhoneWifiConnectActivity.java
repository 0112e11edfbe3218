/*
 * Sends the phone's current Wi-Fi SSID and a typed password to a lock over BLE, then polls the
 * lock until it reports a link or a deadline passes. onCreate reads the lock id and list flag from
 * the extras and shows the SSID, and onResume looks up the Key again and binds BleService. Submit
 * shows a progress dialog and calls sendWifiPassword on a worker thread. That thread connects,
 * sends the "SSID,password\r\n" payload and, on a zero-status ack, stores a deadline 15 s ahead in
 * preferences and starts pollWifiStatus. Polling repeats every 3 s until the lock reports link
 * status 0 or 1, and then sendWifiResult(0) ends the exchange with a success or failure dialog.
 */
package cn.lorbevio.locker.f2.setting;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.utils.NetworkUtils2;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.SetWifiResultAck;
import cn.lorbevio.locker.ble.cmd.ack.WifiLinkStatusAck;
import cn.lorbevio.locker.ble.cmd.ack.SetWifiPasswordAck;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.manager.LockerListActivity;

public class PhoneWifiConnectActivity extends BaseActivity implements View.OnClickListener {
    private TextView wifiSsidText;
    private EditText passwordEdit;
    private View submitButton;
    private View selectWifiButton;
    /**
     * Read once in loadWifiSsid and placed in front of the comma in the payload that is sent.
     */
    private String wifiSsid;
    /**
     * Holds the bytes of the whole "SSID,password\r\n" payload, not just the password; it is
     * filled on the worker thread just before sending.
     */
    private byte[] wifiPassword = null;
    private Key key;
    private String lockerId;
    /**
     * Set in onServiceConnected and cleared on disconnect; onResume binds only while this is null.
     */
    private BleService bleService = null;
    /**
     * Deadline in ms, set to 15 s after the password ack; it is also saved under "startTime", and
     * pollWifiStatus reads the saved copy rather than this field.
     */
    private long startTime;
    /**
     * Value of the WIFI_TAG_LOCKER_LIST extra (0 when absent); 1 makes a successful setup also
     * open LockerListActivity.
     */
    private int listTag;
    /**
     * True only after bindService returned true, so onDestroy calls unbindService at most once and
     * only for a real bind.
     */
    private boolean serviceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_wifi_connect);
        readExtras();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding happens whenever a bind succeeded. When a service is connected, the listener
        // is cleared and the service reset first.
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
    protected void onResume() {
        super.onResume();
        //获取锁对象
        if (lockerId != null) {
            key = KeyManager.getInstance().getKey(lockerId);
            if (key == null) {
                finish();
                return;
            }
        }
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(this, BleService.class);
            // BIND_AUTO_CREATE starts the service if needed; only a true result is recorded for
            // the unbind in onDestroy.
            if (bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE)) {
                serviceBound = true;
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bleService = ((BleService.LocalBinder) iBinder).getService();
            // Stops scanning and resets the service so it is idle before sendWifiPassword
            // connects.
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    private void readExtras() {
        // PARAM_KEY_ID names the lock; the same lookup is repeated in onResume.
        Bundle extras = getExtra();
        if (extras != null) {
            lockerId = extras.getString("PARAM_KEY_ID");
            listTag = extras.getInt("WIFI_TAG_LOCKER_LIST");
            if (lockerId != null) {
                key = KeyManager.getInstance().getKey(lockerId);
            }
        }
    }

    public void initViews() {
        wifiSsidText = (TextView) findViewById(R.id.phone_get_wifi_ssid);
        passwordEdit = (EditText) findViewById(R.id.phone_wifi_password);
        submitButton = findViewById(R.id.submit);
        selectWifiButton = findViewById(R.id.select_wifi);
        passwordEdit.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        selectWifiButton.setOnClickListener(this);
        loadWifiSsid();
    }

    private void sendWifiPassword(final String wifiStr) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the calling thread because the SyncWaiter below blocks for up to 30 s;
                // connect returns 0 on success, 1 when the device is not found, and anything else
                // counts as an init failure.
                int ret = BleInterface.connect(key.getLockerType(), bleService, key);
                if (ret == 0) {
                    // Sets the lock number on BleCmd at class level before the command is built;
                    // pollWifiStatus repeats this for its own command.
                    BleCmd.setLockerNo(DateUtils.convertLockerNo(key.getLockerNo()));
                    // The length is the byte count in the default charset: "Home,abc\r\n" gives 4
                    // + 1 + 3 + 2 = 10 bytes.
                    int wifiLength = wifiStr.getBytes().length;
                    wifiPassword = wifiStr.getBytes();
                    byte[] cmd = BleCmd.setWifiPwd(wifiLength, wifiPassword);
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.start();
                    BleInterface.send(bleService, cmd, new BleCallback() {
                        @Override
                        public void onDataReceived(String bleAddress, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                            if (ack instanceof SetWifiPasswordAck) {
                                if (ack.getStatus() == 0) {
                                    LogUtils.d("setWiFiPwd(final String statusAll)：设置 WiFi 密码成功");
                                    // An ack at time t lets polling continue until t + 15000 ms,
                                    // which is about five 3 s rounds; the value is stored because
                                    // the poll reads it back from preferences.
                                    startTime = System.currentTimeMillis() + 15000;
                                    PreferenceUtils.put("startTime", startTime);
                                    // Starts on its own thread, so this callback returns and
                                    // releases the waiter right after.
                                    pollWifiStatus();
                                } else {
                                    dismissProgressDialog();
                                    showErrorDialog(getString(R.string.set_fail_dialog));
                                    LogUtils.d("setWiFiPwd(final String statusAll)：设置 WiFi 密码失败");
                                }
                                // Only a SetWifiPasswordAck releases the waiter. Any other ack leaves it
                                // waiting until the 30 s timeout.
                                waiter.done(ack.getStatus() == 0);
                            }
                        }
                    });
                    // 1 means the wait timed out
                    int waiterRet = waiter.waitFor(30000);
                    // Any return other than 1 means a SetWifiPasswordAck arrived and its branch
                    // has already handled success or failure.
                    if (waiterRet != 1) {
                        return;
                    }
                    dismissProgressDialog();
                    showErrorDialog(getString(R.string.set_fail_dialog));
                    LogUtils.d("setWiFiPwd(final String statusAll): 超时");
                } else if (ret == 1) {
                    dismissProgressDialog();
                    // Uses the variant that discards exceptions from showing the dialog.
                    showErrorDialogSafely(getString(R.string.ble_error_not_found_device));
                    LogUtils.d("设置 WiFi 失败 - 无法找到该门锁");
                } else {
                    dismissProgressDialog();
                    showErrorDialogSafely(getString(R.string.ble_error_init_failed));
                    LogUtils.d("设置 WiFi 失败 - 其它异常");
                }
            }
        }).start();
    }

    /**
     * Sends the result code to the lock; pollWifiStatus calls it with 0 once a link is reported.
     * There is no waiter, so a missing reply leaves the progress dialog up.
     */
    public void sendWifiResult(int result) {
        byte[] cmd = BleCmd.setWifiResult(result);
        BleInterface.send(bleService, cmd, new BleCallback() {
            @Override
            public void onDataReceived(String bleAddress, byte[] data) {
                BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                // Dismisses before any dialog, whatever kind of ack arrived; a null or different
                // ack type counts as a failure.
                dismissProgressDialog();
                if (ack != null && ack instanceof SetWifiResultAck) {
                    if (ack.getStatus() == 0) {
                        showSuccessDialog();
                    } else {
                        showErrorDialog(getString(R.string.set_fail_dialog));
                    }
                } else {
                    showErrorDialog(getString(R.string.set_fail_dialog));
                }
            }
        });
    }

    public void loadWifiSsid() {
        // Read only here, so a network change after the screen opens is not shown until the
        // activity is created again.
        wifiSsid = NetworkUtils2.getWifiSsid(this);
        wifiSsidText.setText(wifiSsid);
    }

    public void goToInstallWifi() {
        Bundle bundle = new Bundle();
        // Forwards only the lock id; listTag is not passed on.
        bundle.putString("PARAM_KEY_ID", lockerId);
        ActivityUtils.startActivity(this, F2InstallWiFiActivity.class, bundle);
    }

    public void submitWifi() {
        String password = passwordEdit.getText().toString();
        // Joins SSID and password with a comma and ends with CRLF: SSID "Home" and password "abc"
        // become "Home,abc\r\n".
        sendWifiPassword(wifiSsid + "," + password + "\r\n");
    }

    /**
     * Each round uses a new thread and waiter: link status 0 or 1 leads to sendWifiResult(0), any
     * other status retries 3 s later until the stored deadline, and a missing ack, wrong type or
     * non-zero status ends with a failure dialog.
     */
    public void pollWifiStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BleCmd.setLockerNo(DateUtils.convertLockerNo(key.getLockerNo()));
                final byte[] cmd = BleCmd.queryWifiLinkStatus();
                final SyncWaiter waiter = new SyncWaiter();
                waiter.start();
                BleInterface.send(bleService, cmd, new BleCallback() {
                    @Override
                    public void onDataReceived(String bleAddress, byte[] data) {
                        BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                        LogUtils.d("ack = " + ack + ", ack.getStatus() = " + (ack != null ? String.valueOf(ack.getStatus()) : "null"));
                        if (ack != null && ack instanceof WifiLinkStatusAck && ack.getStatus() == 0) {
                            LogUtils.d("ack = " + ack + ", ack.getStep_status() = " + ((WifiLinkStatusAck) ack).getLinkStatus());
                            long step_status = ((WifiLinkStatusAck) ack).getLinkStatus();
                            if (step_status == 0 || ((WifiLinkStatusAck) ack).getLinkStatus() == 1) {
                                LogUtils.d("setWifiPwdStatus()：设置 WiFi 密码成功");
                                sendWifiResult(0);
                            } else {
                                long currentTime = System.currentTimeMillis();
                                // The default of 1L makes currentTime < startTime false, so a
                                // missing stored deadline stops polling at once.
                                long startTime = PreferenceUtils.get("startTime", 1L);
                                // keep polling until the deadline stored after the password was sent
                                if (currentTime < startTime) {
                                    // Schedules the next round after 3 s; that round starts its
                                    // own thread and waiter.
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            pollWifiStatus();
                                        }
                                    }, 3000);
                                } else {
                                    showErrorDialog(getString(R.string.set_fail_dialog));
                                    dismissProgressDialog();
                                }
                            }
                            // Releases this round's waiter even when a retry is scheduled, so
                            // threads do not pile up waiting.
                            waiter.done(ack.getStatus() == 0);
                        } else {
                            // The same toast text is shown for any failed or unexpected ack, not
                            // only a missing lock.
                            ToastUtils.show("设置WIFI密码失败-无法找到该门锁");
                            showErrorDialog(getString(R.string.set_fail_dialog));
                            dismissProgressDialog();
                            waiter.done(false);
                        }
                    }
                });
                // Each round gets its own 30 s timeout; a timeout also ends polling, because no
                // retry is scheduled.
                int waiterRet = waiter.waitFor(30000);
                if (waiterRet == 1) {
                    dismissProgressDialog();
                    showErrorDialog(getString(R.string.set_fail_dialog));
                    LogUtils.d("setWifiPwdStatus(): 超时");
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // passwordEdit is registered with this listener but has no case, so clicks on it do
        // nothing here.
        switch (v.getId()) {
            case R.id.select_wifi:
                goToInstallWifi();
                break;
            case R.id.submit:
                // The progress dialog is shown before submitting, and every later outcome path
                // calls dismissProgressDialog.
                showProgressDialogIntederminate(false);
                submitWifi();
                break;
        }
    }

    protected void showErrorDialog(final String msg) {
        // Queued through postDelayed with zero delay rather than shown directly, because callers
        // run on worker threads or in BLE callbacks.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showGoPlusDialog(msg);
            }
        }, 0);
    }

    private void showErrorDialogSafely(final String msg) {
        // Differs from showErrorDialog only in catching and discarding exceptions thrown by
        // showGoPlusDialog.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showGoPlusDialog(msg);
                } catch (Exception e) {
                }
            }
        }, 0);
    }

    private void showSuccessDialog() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // With listTag 1 the success dialog is shown and LockerListActivity is started
                    // as well; otherwise only the dialog appears.
                    if (listTag == 1) {
                        showGoPlusDialog(getString(R.string.set_succ_dialog));
                        ActivityUtils.startActivity(PhoneWifiConnectActivity.this, LockerListActivity.class);
                    } else {
                        showGoPlusDialog(getString(R.string.set_succ_dialog));
                    }
                } catch (Exception e) {
                }
            }
        }, 0);
    }
}
