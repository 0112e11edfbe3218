/*
 * Lets the user pick one of the Wi-Fi networks a lock can see and send it that network's name and
 * password over BLE, or tell the lock to drop its current network. The activity binds BleService
 * in onResume, and a scan asked for before the binding connects is held in scanPending and run
 * from onServiceConnected. Each BLE exchange runs on a worker thread: it connects to the lock,
 * sets the lock number, sends one command and blocks on a SyncWaiter that the reply callback
 * signals, where an await result of 1 means no reply in time. A scan chains scanWifi into
 * queryConnectedWifi, and a password chains sendWifiPassword into queryWifiLinkStatus, which polls
 * every 3 seconds until a stored deadline, and then into sendWifiResult.
 */
package cn.lorbevio.locker.f1s.setting;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckWifiConnect;
import cn.lorbevio.locker.ble.cmd.ack.SetWifiResultAck;
import cn.lorbevio.locker.ble.cmd.ack.WifiLinkStatusAck;
import cn.lorbevio.locker.ble.cmd.ack.WifiListAck;
import cn.lorbevio.locker.ble.cmd.ack.SetWifiPasswordAck;
import cn.lorbevio.locker.first.wifi.WiFiInfo;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.widget.WheelViewWidget.CustomDialog;

import java.util.ArrayList;

public class F1sInstallWiFiActivity extends BaseActivity {
    /**
     * Read from "PARAM_KEY_ID" in the "extra" bundle; onResume looks the key up again with it and
     * finishes the screen if the key is gone.
     */
    private String keyId;
    /**
     * Lock whose type and number address every BLE command; while it is null, initViews never
     * runs, so no scan starts and no listeners are set.
     */
    private Key key;
    /**
     * Bytes of the "ssid,password\r\n" payload last sent, written on the worker thread in
     * sendWifiPassword.
     */
    private byte[] wifiPwdBytes = null;
    /**
     * Deadline for link-status polling, 15 seconds after the lock accepts the password; it is also
     * stored in preferences under "startTime", which is where queryWifiLinkStatus reads it.
     */
    private long     startTime;
    /**
     * Replaced by the list in each scan reply, then edited by queryConnectedWifi before it is
     * handed to the adapter.
     */
    ArrayList<WiFiInfo> wifiList = new ArrayList<>();
    /**
     * True while the password field masks its input; the eye icon flips it, and each new password
     * dialog resets it to true.
     */
    private  boolean pwdVisible=true;

    private Button scanButton;
    /**
     * SSID of the row last tapped for connecting; the password payload is built from it, not from
     * the dialog's text.
     */
    private String selectedSsid;
    private ListView wifiListView;
    private WifiListAdapter wifiAdapter;
    /**
     * Row last tapped, or the connected network when that row was tapped; the success dialogs mark
     * it connected or disconnected once they are dismissed.
     */
    private WiFiInfo selectedWifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f1s_install_wi_fi);
        setTitle(getString(R.string.connect_wifi));
        // Without the bundle or a matching key, the screen stays empty: no views are wired and no
        // scan is queued.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
        }
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().findKey(keyId);
        }
        if (key != null) {
            //初始化扫描，设置wifi监听
            initViews();
        }

    }

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; worker threads read it
     * when they start.
     */
    private BleService bleService = null;
    /**
     * Result of bindService, so that onDestroy can still unbind a binding whose service never
     * connected.
     */
    private boolean serviceBound = false;
    /**
     * Set by scanWifi when no service is bound yet; onServiceConnected clears it and runs the
     * scan.
     */
    private boolean scanPending = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connect callback is detached before the reset and unbind below.
        if (bleService != null) {
            bleService.setConnectCallback(null);
        }

        // A binding is released in both cases: the service connected, or bindService reported
        // success without a connection yet. If bindService returned false and nothing connected,
        // there is nothing to unbind.
        if (bleService != null) {
            bleService.reset();
            unbindService(serviceConnection);
        } else if (serviceBound) {
            unbindService(serviceConnection);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This stops any running scan and resets the service, so that this screen starts from
            // a clean BLE state. A Wi-Fi scan asked for before the connection runs here.
            bleService = ((BleService.LocalBinder) service).getService();
            bleService.stopScan();
            bleService.reset();
            if (scanPending) {
                scanPending = false;
                scanWifi();
            }
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so a key deleted elsewhere closes this activity
        // before any BLE work.
        if (keyId != null) {
            key = KeyManager.getInstance().findKey(keyId);
            if (key == null) {
                finish();
                return;
            }
        }

        // bleService stays null until the binding connects, so a Wi-Fi scan asked for before that
        // point waits for it.
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(this, BleService.class);
            // Binding is attempted again only while bleService is null, so resuming with a live
            // service does not bind twice.
            serviceBound = bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * 显示输入 WiFi 密码的弹框
     */
    private void showPasswordDialog(WiFiInfo wiFiInfo) {

        // Dialog for one network: it shows the SSID, a masked password field, an eye icon to
        // toggle masking and a confirm button.
        View layout = getLayoutInflater().inflate(R.layout.connect_wifi_name_pwd_layout, null);
        layout.setBackgroundResource(R.drawable.corner_4_popupwindow_shape);
        final CustomDialog dialog = new CustomDialog(this, layout, R.style.customDialogStyle);
        dialog.show();

        Button confirmBtn = (Button) layout.findViewById(R.id.btn_f1s_set_wifi_confirm);
        EditText wifiPwdName = (EditText) layout.findViewById(R.id.et_f1s_wifi_pwd_name);
        wifiPwdName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Resets the toggle state to match the freshly masked field, since the field is new but
        // the flag is shared.
        pwdVisible = true;

        TextView wifiName = (TextView) layout.findViewById(R.id.tv_wifi_name);
        wifiName.setText(wiFiInfo.getSsId());
        //输入密码是否可见
        ImageView img_hide_pwd = (ImageView) layout.findViewById(R.id.img_hide_pwd);

        confirmBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                // The progress dialog stays up until the set/poll/result chain or an error
                // dismisses it.
                showProgressDialogIntederminate(false);
                // This thread only builds the payload; sendWifiPassword starts its own thread for
                // the BLE work.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String wifiPwd = wifiPwdName.getText().toString();
                        String[] ssidName = selectedSsid.split("\r");
                        // Payload format is "name,password\r\n". For example, selectedSsid "Home"
                        // splits to one piece, giving "Home,abc\r\n"; "x\rHome" splits to two and
                        // the second piece "Home" is used. Any piece after the second is ignored.
                        String ssidInfo = (ssidName.length == 1 ? ssidName[0] : ssidName[1]) + "," + wifiPwd + "\r\n";
                        sendWifiPassword(ssidInfo);
                        LogUtils.d("添加WIFi-密码 = ***");
                    }
                }).start();
                // The dialog closes right away; the password text is read later on the worker
                // thread.
                dialog.dismiss();
            }
        });

        img_hide_pwd.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                // The flag and the input type flip together, so each tap alternates masked and
                // visible text.
                if (pwdVisible) {
                    wifiPwdName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    pwdVisible = false;
                } else {
                    wifiPwdName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    pwdVisible = true;
                }
                //将光标移到末尾
                wifiPwdName.setSelection(wifiPwdName.getText().toString().length());

            }
        });

    }

    /**
     * 启动线程向门锁发送 WiFi 名称和密码
     */
    private void sendWifiPassword(final String statusAll) {
        // Sends the Wi-Fi name and password and, once the lock accepts them, hands off to
        // queryWifiLinkStatus to wait for the lock to join the network.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // 0 means the lock is connected, 1 means the lock was not found, and any other
                // value is treated as a general BLE failure.
                int errorCode = BleInterface.connect(key.getLockerType(), bleService, key);
                String secondCmd;
                if (errorCode == 0) {
                    // The lock number must be set before the command bytes are built, as in every
                    // exchange here.
                    BleCmd.setLockNo(DateUtils.toBytes(key.getLockerNo()));

                    wifiPwdBytes = statusAll.getBytes();
                    // The command carries the payload length followed by its bytes, using the
                    // platform default charset from getBytes.
                    byte[] ack = BleCmd.setWifiPwd(wifiPwdBytes.length, wifiPwdBytes);
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.start();
                    BleInterface.send(bleService, ack, new BleCallback() {

                        @Override
                        public void onDataReceived(String mac, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                            // Replies of any other type are ignored, so they leave the waiter
                            // waiting until its timeout.
                            if (ack instanceof SetWifiPasswordAck) {
                                if (ack.getStatus() == 0) {
                                    LogUtils.d("setWiFiPwd(final String statusAll)：设置 WiFi 密码成功");
                                    // Example: accepted at t = 100000 ms gives a deadline of
                                    // 115000 ms, leaving room for a few 3-second link-status
                                    // polls.
                                    startTime = System.currentTimeMillis() + 15 * 1000;
                                    PreferenceUtils.put("startTime", startTime);

                                    // queryWifiLinkStatus starts its own thread, so this callback
                                    // returns at once and the BLE connection stays open for the
                                    // poll.
                                    queryWifiLinkStatus();
                                } else {
                                    dismissProgressDialog();
                                    showMessage(getString(R.string.set_fail_dialog));
                                    LogUtils.d("setWiFiPwd(final String statusAll)：设置 WiFi 密码失败");
                                }
                                waiter.signal(ack.getStatus() == 0 ? true : false);
                            }

                        }
                    });

                    // Waits up to 30 seconds for the password reply.
                    int waitResult = waiter.await(30000);
                    // Any signalled result returns here, because the callback has already updated
                    // the UI; only a timeout falls through to the failure message.
                    if (waitResult != 1) {
                        return;
                    }
                    dismissProgressDialog();
                    showMessage(getString(R.string.set_fail_dialog));
                    secondCmd = "setWiFiPwd(final String statusAll): 超时";
                } else if (errorCode == 1) {
                    dismissProgressDialog();
                    // Not finding the lock gets its own message; every other connect failure
                    // shares ble_error_init_failed.
                    showMessageDialogSafely(getString(R.string.ble_error_not_found_device));
                    secondCmd = "设置 WiFi 失败 - 无法找到该门锁";
                } else {
                    dismissProgressDialog();
                    showMessageDialogSafely(getString(R.string.ble_error_init_failed));
                    secondCmd = "设置 WiFi 失败 - 其它异常";
                }
                // Only the connect-failure and timeout paths reach this log line.
                LogUtils.d(secondCmd);
            }
        }).start();
    }

    /**
     * 显示是否断开wifi连接弹框
     */
    private void showDisconnectDialog(WiFiInfo wiFiInfo) {
        // Confirmation dialog for the network currently shown as connected; confirming starts
        // disconnectWifi with a progress dialog.
        View layout = getLayoutInflater().inflate(R.layout.disconnect_wifi_layout, null);
        layout.setBackgroundResource(R.drawable.corner_4_popupwindow_shape);
        final CustomDialog dialog = new CustomDialog(this, layout, R.style.customDialogStyle);
        dialog.show();

        TextView disWifiName = (TextView) layout.findViewById(R.id.tv_dis_wifi_name);
        disWifiName.setText(wiFiInfo.getSsId());
        Button confirmBtn = (Button) layout.findViewById(R.id.btn_f1s_disconnect_wifi_confirm);
        confirmBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                dialog.dismiss();
                showProgressDialogIntederminate(false);
                disconnectWifi();
            }
        });
    }

    /**
     * 通过 postDelayed 弹出消息对话框，忽略弹框时的异常
     */
    private void showMessageDialogSafely(final String message) {
        // Posts with zero delay so that worker threads can call this, and drops any exception from
        // showDialog, in which case no message appears.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showDialog(message);
                } catch (Exception e) {
                }
            }
        }, 0);
    }

    /**
     * 初始化视图控件
     */
    private void initViews() {
        // Wires the list and scan button and queues the first scan; it runs only when a key was
        // found.
        scanButton = (Button) findViewById(R.id.btn_f1s_wifi_scan);
        wifiListView = (ListView) findViewById(R.id.lv_f1s_wifi_list);

        wifiAdapter = new WifiListAdapter();
        wifiListView.setAdapter(wifiAdapter);

        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row whose SSID equals the adapter's connected network offers to
                // disconnect, and any other row asks for a password.
                selectedWifi = wifiAdapter.getConnectedWifi();
                if (selectedWifi != null && (selectedWifi.getSsId().equals(wifiAdapter.getWifiInfo(position).getSsId()))) {
                    showDisconnectDialog(selectedWifi);
                    return;
                }
                selectedWifi = wifiAdapter.getWifiInfo(position);

                selectedSsid = selectedWifi.getSsId();
                showPasswordDialog(selectedWifi);

            }
        });

        // The first scan starts 1 second after setup; if the service has not bound by then,
        // scanWifi only sets scanPending.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showProgressDialogIntederminate(false);
                scanWifi();
            }
        }, 1000);

        scanButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                // A rescan is started only when BLE is on; otherwise the user is asked to turn it
                // on.
                boolean hasBle = BleUtils.isBleEnabled(F1sInstallWiFiActivity.this);
                if (hasBle) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Clears the old rows first, so a failed scan leaves the list empty.
                            wifiAdapter.clearWifiList();
                            showProgressDialogIntederminate(false);

                            scanWifi();
                        }
                    }, 0);
                } else {
                    showDialog(getString(R.string.please_open_ble));
                }
            }
        });

    }

    /**
     * 设置 WiFi 结果时 - 出错时的弹框
     */
    private void showMessage(final String message) {
        // Same posting as showMessageDialogSafely, but exceptions from showDialog are not caught
        // here.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showDialog(message);
            }
        }, 0);
    }

    /**
     * 断开wifi连接
     */
    private void disconnectWifi() {
        // Connects to the lock and asks it to drop its Wi-Fi network, reporting success or failure
        // in a dialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int errorCode = BleInterface.connect(key.getLockerType(), bleService, key);
                String secondCmd;
                if (errorCode == 0) {
                    BleCmd.setLockNo(DateUtils.toBytes(key.getLockerNo()));
                    // The disconnect command takes the argument 0.
                    byte[] ack = BleCmd.setDisconnWifi(0);
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.start();
                    BleInterface.send(bleService, ack, new BleCallback() {
                        @Override
                        public void onDataReceived(String mac, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                            // The progress dialog closes on any reply, whatever its result.
                            dismissProgressDialog();
                            // Success needs a parsed ack whose command type equals 0x201F and
                            // whose status is 0; anything else, including an unparsable reply,
                            // counts as failure.
                            if (ack != null && ack.getCmdType() == 0x201F
                                    && ack.getStatus() == 0) {
                                LogUtils.d("断开wifi成功");
                                waiter.signal(true);
                                dismissProgressDialog();
                                // The success dialog marks selectedWifi as not connected when the
                                // user dismisses it.
                                showDisconnectSuccessDialog();
                            } else {
                                LogUtils.d("断开wifi失败，指令解析失败");
                                showMessageDialogSafely(getString(R.string.wifi_disconnect_fail));
                                waiter.signal(false);
                            }
                        }
                    });

                    // A result of 1 means no reply arrived in time. Any other result returns,
                    // because the listener has already updated the UI.
                    int waitResult = waiter.await(15000);
                    if (waitResult == 1) {
                        LogUtils.d("断开wifi失败,超时未收到应答");
                        dismissProgressDialog();
                        showMessageDialogSafely(getString(R.string.wifi_disconnect_fail));
                        return;
                    }
                    return;
                } else if (errorCode == 1) {
                    dismissProgressDialog();
                    showMessageDialogSafely(getString(R.string.ble_error_not_found_device));
                    secondCmd = "断开 WiFi 失败 - 无法找到该门锁";
                } else {
                    dismissProgressDialog();
                    showMessageDialogSafely(getString(R.string.ble_error_init_failed));
                    secondCmd = "断开 WiFi失败 - 其它异常";
                }
                LogUtils.d(secondCmd);
            }
        }).start();
    }

    /**
     * 扫描门锁周围的wifi
     */
    private void scanWifi() {
        // Deferred until the service binds; onServiceConnected calls this method again.
        if (bleService == null) {
            scanPending = true;
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int errorCode = BleInterface.connect(key.getLockerType(), bleService, key);
                String secondCmd;
                if (errorCode == 0) {
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.start();
                    // The lock number is set after the waiter starts but before the query command
                    // is built.
                    BleCmd.setLockNo(DateUtils.toBytes(key.getLockerNo()));

                    byte[] ack = BleCmd.queryWifiSSID();
                    BleInterface.send(bleService, ack, new BleCallback() {
                        @Override
                        public void onDataReceived(String mac, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                            // Only a Wi-Fi list reply is acted on; other replies leave the waiter
                            // running until it times out.
                            if (ack instanceof WifiListAck) {
                                if (ack.getStatus() == 0) {
                                    // Replaces the shared list; the adapter gets it only after
                                    // queryConnectedWifi edits it.
                                    wifiList = ((WifiListAck) ack).getWifiList();
                                    LogUtils.d("扫描 WiFi 成功，WiFi 数据：");
                                    for (int i = 0; i < wifiList.size(); i++) {
                                        WiFiInfo wiFiInfo = wifiList.get(i);
                                        // Compares against the connected network kept from the
                                        // previous scan, because this scan's connected query has
                                        // not run yet.
                                        String isWifiConnected = wiFiInfo != null && wiFiInfo.equals(wifiAdapter.getConnectedWifi()) ? "Y" : "N";
                                        LogUtils.d("WiFi " + i + ": " + wiFiInfo.getSsId() + ", WiFi 连接状态: " + isWifiConnected);
                                    }

                                    // Chains to the connected-network query on its own thread over
                                    // the same connection; that query dismisses the progress
                                    // dialog.
                                    queryConnectedWifi();

                                } else {
                                    dismissProgressDialog();
                                    showMessageDialogSafely(getString(R.string.wifi_scan_error));

                                    LogUtils.d("获取 WiFi 失败-没有WiFi");
                                }

                                // Status 0 signals true and any other status false; either ends
                                // the wait.
                                waiter.signal(ack.getStatus() == 0);
                            }
                        }
                    });

                    int waitResult = waiter.await(30000);
                    // A result of 1 means no reply within 30 seconds; other results return,
                    // because the callback has already handled the UI.
                    if (waitResult == 1) {
                        dismissProgressDialog();
                        LogUtils.d("ScanWiFi 未找到WIFi");

                        showMessageDialogSafely(getString(R.string.wifi_scan_error));
                        return;
                    }
                    return;
                } else if (errorCode == 1) {
                    dismissProgressDialog();
                    // A scan that cannot find the lock uses a scan-specific message instead of
                    // ble_error_not_found_device.
                    showMessageDialogSafely(getString(R.string.wifi_scan_no_lock_error));
                    secondCmd = "扫描 WiFi 失败-无法找到该门锁";
                } else {
                    dismissProgressDialog();
                    showMessageDialogSafely(getString(R.string.ble_error_init_failed));
                    secondCmd = "扫描 WiFi 失败-其它异常";
                }
                LogUtils.d(secondCmd);
            }
        }).start();
    }

    /**
     * 展示wifi断开成功弹框
     */
    private void showDisconnectSuccessDialog() {
        // The adapter is updated only when the dialog is dismissed, so the row keeps its connected
        // look while the message shows.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showDialog(getString(R.string.wifi_disconnect_success))
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    //将选定的 WiFi 标记为未连接
                                    wifiAdapter.setWifiConnected(selectedWifi, false);
                                }
                            });
                } catch (Exception e) {
                }
            }
        }, 0);
    }

    /**
     * 展示wifi连接成功弹框
     */
    private void showSetSuccessDialog() {
        // As with the disconnect dialog, selectedWifi is marked connected only when this dialog is
        // dismissed.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showDialog(getString(R.string.set_succ_dialog))
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    //将选定的 WiFi 标记为已连接
                                    wifiAdapter.setWifiConnected(selectedWifi, true);
                                }
                            });
                } catch (Exception e) {
                }
            }
        }, 0);

    }

    /**
     * 查找wifi连接状态
     */
    public void queryWifiLinkStatus() {
        // Asks the lock whether it has joined the network, re-polling every 3 seconds until the
        // deadline saved by sendWifiPassword has passed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // No new BLE connect is made here; the poll reuses the connection opened in
                // sendWifiPassword.
                BleCmd.setLockNo(DateUtils.toBytes(key.getLockerNo()));

                byte[] ack = BleCmd.queryWifiLinkStatus();
                final SyncWaiter waiter = new SyncWaiter();
                waiter.start();
                BleInterface.send(bleService, ack, new BleCallback() {

                    @Override
                    public void onDataReceived(String mac, byte[] data) {
                        BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                        LogUtils.d("ack = " + ack + ", ack.getStatus() = " + (ack != null ? ack.getStatus() : null));

                        if (ack instanceof WifiLinkStatusAck && ack.getStatus() == 0) {
                            LogUtils.d("ack = " + ack + ", ack.getStep_status() = " + ((WifiLinkStatusAck) ack).getLinkStatus());
                            // Link status 0 or 1 counts as joined and moves on to reporting result
                            // 0 to the lock.
                            if (((WifiLinkStatusAck) ack).getLinkStatus() == 0 || ((WifiLinkStatusAck) ack).getLinkStatus() == 1) {
                                LogUtils.d("setWifiPwdStatus()：设置 WiFi 密码成功");
                                sendWifiResult(0);
                            } else {
                                // The default of 1 ms means that, with no stored deadline, the
                                // current time is already past it and the poll fails at once.
                                long startTime = PreferenceUtils.get("startTime", (long) 1);
                                if (System.currentTimeMillis() < startTime) {
                                    // Each re-poll runs on the main-thread poster after 3000 ms
                                    // and starts a new thread and waiter; the current waiter is
                                    // still signalled below.
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            queryWifiLinkStatus();
                                        }
                                    }, 3000);
                                } else {
                                    showMessage(getString(R.string.set_fail_dialog));
                                    dismissProgressDialog();
                                }

                            }
                            // Inside this branch the status is always 0, so this always signals
                            // true.
                            waiter.signal(ack.getStatus() == 0 ? true : false);
                        } else {
                            ToastUtils.show("设置WIFI密码失败-无法找到该门锁");
                            showMessage(getString(R.string.set_fail_dialog));
                            dismissProgressDialog();
                            waiter.signal(false);
                        }

                    }

                });

                // Only a poll with no reply within 30 seconds reaches the timeout message; later
                // polls have their own waiters.
                int waitResult = waiter.await(30000);
                if (waitResult == 1) {
                    dismissProgressDialog();
                    showMessage(getString(R.string.set_fail_dialog));
                    LogUtils.d("setWifiPwdStatus(): 超时");
                }

            }
        }).start();
    }

    /**
     * 通知锁连接wifi结果
     */
    public void sendWifiResult(int statusAll) {
        // Called from a BLE callback thread, so the send happens there and only the 30-second wait
        // moves to a new thread, leaving the callback free.
        byte[] ack = BleCmd.setWifiResult(statusAll);
        final SyncWaiter waiter = new SyncWaiter();
        waiter.start();
        BleInterface.send(bleService, ack, new BleCallback() {

            @Override
            public void onDataReceived(String mac, byte[] data) {
                BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                // Signals on any reply, even a failed one, so the timeout path below runs only
                // when nothing arrives.
                waiter.signal(true);

                dismissProgressDialog();
                // instanceof already fails for null, so the ack != null check adds nothing.
                if (ack != null && ack instanceof SetWifiResultAck
                        && ack.getStatus() == 0) {
                    showSetSuccessDialog();
                } else {
                    showMessage(getString(R.string.set_fail_dialog));
                }
            }

        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A result of 1 means the lock sent no reply in time.
                if (waiter.await(30000) == 1) {
                    dismissProgressDialog();
                    showMessage(getString(R.string.set_fail_dialog));
                }
            }
        }).start();
    }

    /**
     * 查找连接wifi
     */
    public void queryConnectedWifi() {
        // Asks the lock which network it is on, puts that network first in the scan list, then
        // shows the list and resets the BLE service.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] ack = BleCmd.queryWifiSSIDNow();
                final SyncWaiter waiter = new SyncWaiter();
                waiter.start();

                BleInterface.send(bleService, ack, new BleCallback() {

                    @Override
                    public void onDataReceived(String mac, byte[] data) {
                        BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);

                        // Status 0 or 1 both carry a connected SSID; other replies leave the list
                        // as scanned.
                        if ((ack instanceof BleAckWifiConnect)
                                && (ack.getStatus() == 0 || ack.getStatus() == 1)) {
                            WiFiInfo wiFiInfo = ((BleAckWifiConnect) ack).getTSsid();
                            wifiAdapter.setConnectedWifi(wiFiInfo);

                            LogUtils.d("已连接 WiFi 名称： " + wiFiInfo.getSsId());
                            // Removes every row whose trimmed SSID matches the connected one,
                            // stepping i back after each removal so the next row is not skipped.
                            // Example: ["A", "B ", "B"] with connected "B" leaves ["A"], then the
                            // line below makes it ["B", "A"].
                            for (int i = 0; i < wifiList.size(); i++) {
                                if (wifiList.get(i).getSsId().trim().equals(wiFiInfo.getSsId().trim())) {
                                    wifiList.remove(i);
                                    i--;
                                }
                            }
                            // The connected network's own object goes first, so the adapter's
                            // connected entry and the first row are the same instance.
                            wifiList.add(0, wiFiInfo);
                        }

                        LogUtils.d("WiFi 数据：");
                        for (int i = 0; i < wifiList.size(); i++) {
                            WiFiInfo wiFiInfo = wifiList.get(i);
                            String isWifiConnected = wiFiInfo != null && wiFiInfo.equals(wifiAdapter.getConnectedWifi()) ? "Y" : "N";
                            LogUtils.d("WiFi " + i + ": " + wiFiInfo.getSsId() + ", WiFi 连接状态: " + isWifiConnected);
                        }
                        // The adapter gets the list after 500 ms, while the reset below runs after
                        // 200 ms, so the BLE service is reset before the rows appear.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                wifiAdapter.setWifiList(wifiList);
                                wifiAdapter.notifyDataSetChanged();
                            }
                        }, 500);

                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                // Resetting ends this scan session; a later exchange connects
                                // again through BleInterface.connect.
                                bleService.reset();
                            }
                        }, 200);

                        // Status 1 is accepted above but signals false here; either value ends the
                        // wait, so only a missing reply reaches the timeout branch.
                        waiter.signal(ack != null && ack.getStatus() == 0);
                    }
                });

                // Up to 30 seconds for the connected-network reply before the scan error is shown.
                int waitResult = waiter.await(30000);
                if (waitResult == 1) {
                    dismissProgressDialog();
                    LogUtils.d("getConnectWiFi() 未找到WIFi");
                    showMessageDialogSafely(getString(R.string.wifi_scan_error));
                }
            }
        }).start();
    }
}
