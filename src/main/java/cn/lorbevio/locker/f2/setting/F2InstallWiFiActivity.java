/*
 * Lets the user choose the WiFi network that a lock joins, and sends every step to the lock over
 * BLE. onCreate resolves a Key from the "extra" bundle and builds the views. onResume binds
 * BleService. A second after setup, scanWifi fetches the lock's SSID list and chains to
 * queryConnectedWifi, which moves the connected network to the top of the list. Tapping another
 * network sends "ssid,password\r\n" through setWifiPassword, then checkWifiPwdStatus polls the
 * link until a stored deadline, and sendWifiResult reports the outcome. Tapping the connected
 * network runs disconnectWifi instead. Each command runs on its own thread, which blocks on a
 * SyncWaiter while the BLE callback signals it, and dialogs are shown through postDelayed.
 */
package cn.lorbevio.locker.f2.setting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.dialog.DialogOptions.DialogButtonCallback;
import cn.lorbevio.base.utils.dialog.DialogInfo;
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
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.widget.WheelViewWidget.CustomDialog;

import java.util.ArrayList;

/**
 * Nothing is built or scanned unless a Key is found for the id passed in, so every BLE step below
 * may assume key is non-null.
 */
public class F2InstallWiFiActivity extends BaseActivity {

    /**
     * Read from "PARAM_KEY_ID" in the "extra" bundle, and used to look the key up again on every
     * resume.
     */
    private String keyId;
    /**
     * Source of the locker type passed to connect and the locker number written into each command.
     */
    private Key key;

    private Button scanButton;
    private ListView wifiListView;
    private WifiAdapter wifiAdapter;

    /**
     * A deadline, not a start time: the moment of the password ack plus 15 s. It is also saved
     * under the preference "startTime", and the poll reads the saved copy rather than this field.
     */
    private long startTime;
    /**
     * Raw SSID of the tapped entry, split on "\r" when the password payload is built.
     */
    private String selectedSsid;
    /**
     * The entry most recently tapped; the success and disconnect dialogs save it to the adapter
     * with a connected flag of true or false.
     */
    private WiFiInfo selectedWifi;
    /**
     * A value of 1 makes the success dialog open LockerListActivity. It stays 0 when the intent
     * has no "extra" bundle.
     */
    private int lockerListFlag;
    private byte[] pwdBytes = null;

    /**
     * Replaced by the scan ack's list and then reordered in queryConnectedWifi. It is changed
     * inside BLE callbacks and handed to the adapter from a posted runnable.
     */
    ArrayList<WiFiInfo> wifiList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_install_wifi_f2);

        // Both values come from a nested bundle under "extra", not from the intent's own extras.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
            lockerListFlag = bundle.getInt("WIFI_TAG_LOCKER_LIST");
        }

        // An empty or missing id leaves key null, so the screen stays without views and no scan is
        // scheduled.
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().findKey(keyId);
        }
        if (key != null) {
            initViews();
        }
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is cleared and the service reset before unbinding. A bind made in
        // onResume is released even if the service never connected.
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
        // The key may have been deleted while the activity was paused, so the activity finishes
        // instead of talking to a lock it no longer knows.
        if (keyId != null) {
            key = KeyManager.getInstance().findKey(keyId);
            if (key == null) {
                finish();
                return;
            }
        }

        // A bind is requested only while no service instance is held. serviceBound is set at once,
        // not on connection.
        if (bleService == null) {
            Intent intentService = new Intent(this, BleService.class);
            bindService(intentService, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Tracks whether the password field is masked. Each new password dialog sets it back to true.
     */
    private boolean pwdHidden = true;
    private BleService bleService = null;
    private boolean serviceBound = false;
    /**
     * On connection, scanning is stopped and the service is reset, so the later connect calls
     * start from a reset service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((BleService.LocalBinder) service).getService();
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field lets the next onResume bind again.
            bleService = null;
        }
    };

    /**
     * Shows the SSID and a masked password field. Confirming hands the payload to setWifiPassword
     * and leaves an indeterminate progress dialog up for the BLE steps.
     */
    private void showPasswordDialog(WiFiInfo wifi) {
        View view = getLayoutInflater().inflate(R.layout.connect_wifi_name_pwd_layout, null);
        view.setBackgroundResource(R.drawable.corner_4_popupwindow_shape);
        final CustomDialog dialog = new CustomDialog(this, view, R.style.customDialogStyle);
        dialog.show();
        final Button btn_confirm = (Button) view.findViewById(R.id.btn_f1s_set_wifi_confirm);
        final EditText et_pwd = (EditText) view.findViewById(R.id.et_f1s_wifi_pwd_name);
        et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdHidden = true;
        TextView tv_wifi_name = (TextView) view.findViewById(R.id.tv_wifi_name);
        tv_wifi_name.setText(wifi.getSsId());
        ImageView img_hide_pwd = (ImageView) view.findViewById(R.id.img_hide_pwd);

        btn_confirm.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {

                showProgressDialogIntederminate(false);

                // The payload is built on a new thread, and setWifiPassword then starts one more
                // thread for the BLE work.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String oldPwd = et_pwd.getText().toString();
                        // If the SSID has no "\r", it is used whole; otherwise only the second
                        // piece is used. Example: "Home" gives "Home", and "x\rHome" gives "Home";
                        // any pieces after the second are dropped.
                        String[] ssidArray = selectedSsid.split("\r");
                        String wifiAllStatus = null;

                        if (ssidArray.length == 1) {
                            wifiAllStatus = ssidArray[0];
                        } else {
                            wifiAllStatus = ssidArray[1];
                        }

                        // Example: SSID "Home" with password "1234" gives the payload
                        // "Home,1234\r\n".
                        wifiAllStatus = wifiAllStatus + "," + oldPwd + "\r\n";
                        setWifiPassword(wifiAllStatus);
                        LogUtils.d("添加WIFi-密码");
                    }
                }).start();

                // Only the input dialog closes here; the progress dialog shown above stays until
                // an ack, a timeout or an error.
                dialog.dismiss();
            }
        });

        img_hide_pwd.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                // Swaps between the visible and masked password input types, and keeps the flag in
                // step with the field.
                if (pwdHidden) {
                    et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    pwdHidden = false;
                } else {
                    et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    pwdHidden = true;
                }

                // Puts the cursor back at the end of the text after the input type changes.
                et_pwd.setSelection(et_pwd.getText().toString().length());
            }
        });
    }

    /**
     * Connects to the lock and sends the password payload, waiting up to 30 s for a SetWifiPasswordAck. A
     * status of 0 starts link-status polling; any other status shows the failure dialog.
     */
    private void setWifiPassword(final String statusAll) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Called on a worker thread, because connect returns its outcome directly.
                int result = BleInterface.connect(key.getLockerType(), bleService, key);
                // 0: connected, 1: locker not found, other: failure
                if (result == 0) {

                    // The locker number is stored on BleCmd before any command is built;
                    // checkWifiPwdStatus sets it again for each poll.
                    byte[] lockerNoBytes = DateUtils.lockerNoToBytes(key.getLockerNo());
                    BleCmd.setLockerNo(lockerNoBytes);

                    // String.getBytes uses the platform default charset, so the payload length
                    // counts bytes, not characters.
                    pwdBytes = statusAll.getBytes();
                    final byte[] cmd = BleCmd.setWifiPwd(pwdBytes.length, pwdBytes);

                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.prepare();
                    BleInterface.send(bleService, cmd, new BleCallback() {
                        @Override
                        public void onDataReceived(String mac, byte[] bytes) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, bytes);
                            if (ack instanceof SetWifiPasswordAck) {
                                if (ack.getStatus() == 0) {
                                    LogUtils.d("setWiFiPwd(final String statusAll)：设置 WiFi 密码成功");

                                    // Example: an ack at time t makes polling stop at t + 15000
                                    // ms.
                                    startTime = System.currentTimeMillis() + 15000L;
                                    PreferenceUtils.put("startTime", startTime);
                                    // checkWifiPwdStatus starts its own thread, so this callback
                                    // returns at once.
                                    checkWifiPwdStatus();

                                } else {
                                    dismissProgressDialog();
                                    showMessageDialog(getString(R.string.set_fail_dialog));
                                    LogUtils.d("setWiFiPwd(final String statusAll)：设置 WiFi 密码失败");
                                }
                                // Signalled only for a SetWifiPasswordAck. Other acks leave the wait
                                // running toward its 30 s limit.
                                waiter.signal(ack.getStatus() == 0);
                            }
                        }
                    });

                    // 1: the wait timed out
                    if (waiter.await(30000) == 1) {
                        dismissProgressDialog();
                        showMessageDialog(getString(R.string.set_fail_dialog));
                        LogUtils.d("setWiFiPwd(final String statusAll): 超时");
                    }

                    return;
                }

                // Only a result of 1 is reported as a missing lock; every other non-zero result
                // falls through to the generic init error.
                if (result == 1) {
                    dismissProgressDialog();
                    showErrorDialog(getString(R.string.ble_error_not_found_device));
                    LogUtils.d("设置 WiFi 失败 - 无法找到该门锁");
                    return;
                }

                dismissProgressDialog();
                showErrorDialog(getString(R.string.ble_error_init_failed));
                LogUtils.d("设置 WiFi 失败 - 其它异常");
            }
        }).start();
    }

    /**
     * Callers are worker threads and BLE callbacks, so the dialog is posted rather than shown
     * directly. Any exception while showing it is swallowed.
     */
    protected void showErrorDialog(final String message) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showGoPlusDialog(message);
                } catch (Exception ignored) {
                }
            }
        }, 0);
    }

    /**
     * Confirming closes this dialog, shows progress and starts disconnectWifi. Closing the dialog
     * any other way sends nothing.
     */
    private void showDisconnectDialog(WiFiInfo wifi) {
        View view = getLayoutInflater().inflate(R.layout.disconnect_wifi_layout, null);
        view.setBackgroundResource(R.drawable.corner_4_popupwindow_shape);
        final CustomDialog dialog = new CustomDialog(this, view, R.style.customDialogStyle);
        dialog.show();

        TextView tv_dis_wifi = (TextView) view.findViewById(R.id.tv_dis_wifi_name);
        tv_dis_wifi.setText(wifi.getSsId());

        final Button btn_confirm = (Button) view.findViewById(R.id.btn_f1s_disconnect_wifi_confirm);
        btn_confirm.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                dialog.dismiss();
                showProgressDialogIntederminate(false);
                disconnectWifi();
            }
        });

    }

    /**
     * Connects, sends setDisconnWifi(0x00) and waits up to 15 s, half the limit used by the other
     * commands.
     */
    private void disconnectWifi() {

        new Thread(new Runnable() {

            @Override
            public void run() {

                int result = BleInterface.connect(key.getLockerType(), bleService, key);
                String text = "";

                if (result == 0) {

                    byte[] lockerNoBytes = DateUtils.lockerNoToBytes(key.getLockerNo());
                    BleCmd.setLockerNo(lockerNoBytes);
                    final byte[] cmd = BleCmd.setDisconnWifi(0x00);

                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.prepare();
                    BleInterface.send(bleService, cmd, new BleCallback() {

                        @Override
                        public void onDataReceived(String mac, byte[] bytes) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, bytes);
                            // The progress dialog is dismissed for any reply, before the reply is
                            // checked.
                            dismissProgressDialog();
                            // 8223: disconnect WiFi ack
                            if (ack != null && ack.getCmdType() == 8223 && ack.getStatus() == 0) {
                                LogUtils.d("断开wifi成功");

                                // A successful ack signals the waiter with true. Any other reply
                                // signals it with false, so the wait below ends at once.
                                waiter.signal(true);

                                dismissProgressDialog();
                                // Confirming the success dialog marks selectedWifi as not
                                // connected in the adapter.
                                showDisconnectSuccessDialog();
                            } else {
                                LogUtils.d("断开wifi失败，指令解析失败");
                                showErrorDialog(getString(R.string.wifi_disconnect_fail));
                                waiter.signal(false);
                            }
                        }
                    });

                    // 1: the wait timed out
                    if (waiter.await(15000) == 1) {
                        LogUtils.d("断开wifi失败,超时未收到应答");
                        dismissProgressDialog();
                        showErrorDialog(getString(R.string.wifi_disconnect_fail));
                    }
                    return;

                } else if (result == 1) {
                    dismissProgressDialog();
                    text = "断开 WiFi 失败 - 无法找到该门锁";
                    showErrorDialog(getString(R.string.ble_error_not_found_device));
                } else {
                    text = "断开 WiFi失败 - 其它异常";
                    dismissProgressDialog();
                    showErrorDialog(getString(R.string.ble_error_init_failed));
                }

                // Only the not-found and other-failure branches reach this log; the connected path
                // returns earlier.
                LogUtils.d(text);
            }
        }).start();
    }

    /**
     * A tap compares SSIDs with the adapter's selected entry. Example: with "Home" selected,
     * tapping "Home" offers a disconnect, while tapping "Office" asks for its password.
     */
    private void initViews() {
        scanButton = (Button) findViewById(R.id.btn_f2_wifi_scan);
        wifiListView = (ListView) findViewById(R.id.lv_f2_wifi_list);
        wifiAdapter = new WifiAdapter();
        wifiListView.setAdapter(wifiAdapter);
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // selectedWifi is overwritten by the adapter's selection even when a different
                // entry is tapped; it is replaced two lines further down.
                selectedWifi = wifiAdapter.getSelected();
                if (selectedWifi != null && selectedWifi.getSsId().equals(wifiAdapter.getItem(position).getSsId())) {
                    showDisconnectDialog(selectedWifi);
                    return;
                }

                selectedWifi = wifiAdapter.getItem(position);
                selectedSsid = selectedWifi.getSsId();
                showPasswordDialog(selectedWifi);
            }
        });

        // The first scan starts 1 s after setup and, unlike the button, does not check whether
        // Bluetooth is on.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showProgressDialogIntederminate(false);
                scanWifi();
            }
        }, 1 * 1000);

        scanButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                // A manual rescan first checks that Bluetooth is on, and empties the list before
                // the scan starts.
                if (BleUtils.isBluetoothEnabled(F2InstallWiFiActivity.this))
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wifiAdapter.clear();
                            showProgressDialogIntederminate(false);
                            scanWifi();
                        }
                    }, 0);
                else
                    showGoPlusDialog(getString(R.string.please_open_ble));
            }
        });
    }

    /**
     * Connects, sends queryWifiSSID and waits up to 30 s for a WifiListAck. On success it chains
     * to queryConnectedWifi, which then owns the progress dialog.
     */
    private void scanWifi() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                int result = BleInterface.connect(key.getLockerType(), bleService, key);
                if (result == 0) {

                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.prepare();

                    byte[] lockerNoBytes = DateUtils.lockerNoToBytes(key.getLockerNo());
                    BleCmd.setLockerNo(lockerNoBytes);
                    final byte[] cmd = BleCmd.queryWifiSSID();
                    BleInterface.send(bleService, cmd, new BleCallback() {

                        @Override
                        public void onDataReceived(String mac, byte[] bytes) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, bytes);
                            if (ack instanceof WifiListAck) {
                                if (ack.getStatus() == 0) {

                                    // The whole list is replaced. The log below marks with "Y"
                                    // each entry equal to the adapter's current selection.
                                    wifiList = ((WifiListAck) ack).getWifiList();

                                    LogUtils.d("扫描 WiFi 成功，" + "WiFi 数据：");
                                    for (int i = 0; i < wifiList.size(); i++) {
                                        WiFiInfo wifi = wifiList.get(i);
                                        String flag = "N";
                                        if (wifi != null && wifi.equals(wifiAdapter.getSelected())) {
                                            flag = "Y";
                                        }
                                        LogUtils.d("WiFi " + i + ": " + wifi.getSsId() + ", WiFi 连接状态: " + flag);
                                    }

                                    // The progress dialog is not dismissed here;
                                    // queryConnectedWifi dismisses it after its own reply.
                                    queryConnectedWifi();
                                } else {
                                    dismissProgressDialog();
                                    showErrorDialog(getString(R.string.wifi_scan_error));
                                    LogUtils.d("获取 WiFi 失败-没有WiFi");
                                }
                                // Signalled only for a WifiListAck. Other replies leave the wait
                                // running toward its 30 s limit.
                                waiter.signal(ack.getStatus() == 0);
                            }
                        }
                    });

                    if (waiter.await(30000) == 1) {
                        dismissProgressDialog();
                        LogUtils.d("ScanWiFi " + "未找到WIFi");
                        showErrorDialog(getString(R.string.wifi_scan_error));
                    }
                    return;
                }

                String text = "";
                // A missing lock gets a scan-specific message, and any other failure gets the
                // generic init error.
                if (result == 1) {
                    text = "扫描 WiFi 失败-无法找到该门锁";
                    dismissProgressDialog();
                    showErrorDialog(getString(R.string.wifi_scan_no_lock_error));
                } else {
                    text = "扫描 WiFi 失败-其它异常";
                    dismissProgressDialog();
                    showErrorDialog(getString(R.string.ble_error_init_failed));
                }
                LogUtils.d(text);
            }
        }).start();
    }

    /**
     * Confirming stores selectedWifi in the adapter as not connected.
     */
    private void showDisconnectSuccessDialog() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showGoPlusDialog(getString(R.string.wifi_disconnect_success),
                            "", getString(R.string.confirm), "", new DialogButtonCallback() {
                                @Override
                                public boolean onPositive(@NonNull DialogInfo dialogInfo, @NonNull DialogAction dialog) {
                                    wifiAdapter.saveWifi(selectedWifi, false);
                                    return true;
                                }
                            }, false);
                } catch (Exception ignored) {
                }
            }
        }, 0);
    }

    /**
     * Unlike showErrorDialog, an exception thrown while showing this dialog is not caught.
     */
    private void showMessageDialog(final String message) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showGoPlusDialog(message);
            }
        }, 0);
    }

    /**
     * Confirming stores selectedWifi as connected, and opens the locker list only when the flag is
     * 1.
     */
    private void showSetSuccessDialog() {

        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showGoPlusDialog(getString(R.string.set_succ_dialog),
                            "", getString(R.string.confirm), "", new DialogButtonCallback() {
                                @Override
                                public boolean onPositive(@NonNull DialogInfo dialogInfo, @NonNull DialogAction dialog) {
                                    // The entry is saved as connected only after the user confirms
                                    // the dialog.
                                    wifiAdapter.saveWifi(selectedWifi, true);

                                    if (lockerListFlag == 1)
                                        ActivityUtils.startActivity(F2InstallWiFiActivity.this, LockerListActivity.class);
                                    return true;
                                }
                            }, false);
                } catch (Exception ignored) {
                }
            }
        }, 0);
    }

    /**
     * Sends one link-status query per call. A link status of 0 or 1 counts as joined and calls
     * sendWifiResult(0); any other status schedules another call after 3 s while the stored
     * deadline has not passed.
     */
    public void checkWifiPwdStatus() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                byte[] lockerNoBytes = DateUtils.lockerNoToBytes(key.getLockerNo());
                BleCmd.setLockerNo(lockerNoBytes);
                final byte[] cmd = BleCmd.queryWifiLinkStatus();
                final SyncWaiter waiter = new SyncWaiter();
                waiter.prepare();
                BleInterface.send(bleService, cmd, new BleCallback() {

                    @Override
                    public void onDataReceived(String mac, byte[] bytes) {
                        BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, bytes);
                        LogUtils.d("ack = " + ack + ", ack.getStatus() = " + (ack == null ? "null" : String.valueOf(ack.getStatus())));

                        if (ack instanceof WifiLinkStatusAck && ack.getStatus() == 0) {
                            LogUtils.d("ack = " + String.valueOf(ack) + ", ack.getStep_status() = " + ((WifiLinkStatusAck) ack).getLinkStatus());

                            if (((WifiLinkStatusAck) ack).getLinkStatus() == 0 || ((WifiLinkStatusAck) ack).getLinkStatus() == 1) {
                                LogUtils.d("setWifiPwdStatus()：设置 WiFi 密码成功");
                                sendWifiResult(0);

                            } else {
                                // keep polling until the deadline stored when the password was sent
                                long endTime = PreferenceUtils.getLong("startTime", 1L);
                                if (System.currentTimeMillis() < endTime) {
                                    postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            checkWifiPwdStatus();
                                        }
                                    }, 3 * 1000);
                                } else {
                                    showMessageDialog(getString(R.string.set_fail_dialog));
                                    dismissProgressDialog();
                                }
                            }
                            // Always signalled true in this branch, because its condition requires
                            // status 0.
                            waiter.signal(ack.getStatus() == 0);
                        } else {
                            // Reached for any non-WifiLinkStatusAck reply or a non-zero status.
                            // The waiter is signalled with false here, so the wait ends at once.
                            ToastUtils.show("设置WIFI密码失败-无法找到该门锁");
                            showMessageDialog(getString(R.string.set_fail_dialog));
                            dismissProgressDialog();
                            waiter.signal(false);
                        }
                    }
                });

                // Each poll waits on its own thread. A re-poll starts a new thread and a new
                // waiter.
                if (waiter.await(30000) == 1) {
                    dismissProgressDialog();
                    showMessageDialog(getString(R.string.set_fail_dialog));
                    LogUtils.d("setWifiPwdStatus(): 超时");
                }
            }
        }).start();
    }

    /**
     * Runs on the caller's thread and does not wait. The progress dialog stays up until an ack
     * arrives, or 30 s pass. The locker number set by the polling flow is reused.
     */
    public void sendWifiResult(int result) {
        // The command carries the result code passed in; checkWifiPwdStatus passes 0.
        final byte[] cmd = BleCmd.setWifiResult(result);
        final SyncWaiter waiter = new SyncWaiter();
        waiter.prepare();

        BleInterface.send(bleService, cmd, new BleCallback() {

            @Override
            public void onDataReceived(String mac, byte[] bytes) {
                BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, bytes);
                // The waiter is signalled for any reply, even one that does not parse, so only
                // total silence reaches the timeout.
                waiter.signal(true);
                dismissProgressDialog();
                // Success needs a SetWifiResultAck with status 0; anything else shows the failure
                // dialog.
                if (ack != null && ack instanceof SetWifiResultAck && ack.getStatus() == 0) {
                    showSetSuccessDialog();
                } else {
                    showMessageDialog(getString(R.string.set_fail_dialog));
                }
            }
        });
        // The wait runs on a separate thread, so the caller, a BLE callback, is not blocked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (waiter.await(30000) == 1) {
                    dismissProgressDialog();
                    showMessageDialog(getString(R.string.set_fail_dialog));
                }
            }
        }).start();
    }

    /**
     * Sends queryWifiSSIDNow without connecting or setting the locker number again, and relies on
     * the session left by scanWifi.
     */
    public void queryConnectedWifi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final byte[] cmd = BleCmd.queryWifiSSIDNow();
                final SyncWaiter waiter = new SyncWaiter();
                waiter.prepare();
                BleInterface.send(bleService, cmd, new BleCallback() {

                    @Override
                    public void onDataReceived(String mac, byte[] bytes) {
                        BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, bytes);
                        // Statuses 0 and 1 are both taken as a connected network. Any other reply
                        // leaves the selection unchanged and shows the list as scanned.
                        if (ack instanceof BleAckWifiConnect && (ack.getStatus() == 0 || ack.getStatus() == 1)) {
                            WiFiInfo info = ((BleAckWifiConnect) ack).getTSsid();
                            wifiAdapter.setSelected(info);
                            LogUtils.d("已连接 WiFi 名称： " + info.getSsId());

                            // Removes every entry whose trimmed SSID matches, then puts the
                            // connected entry first. Example: [A, " Home", B] with "Home"
                            // connected becomes [Home, A, B].
                            for (int i = wifiList.size() - 1; i >= 0; i--) {
                                if (wifiList.get(i).getSsId().trim().equals(info.getSsId().trim()))
                                    wifiList.remove(i);
                            }
                            wifiList.add(0, info);
                        }

                        LogUtils.d("WiFi 数据：");
                        for (int i = 0; i < wifiList.size(); i++) {
                            WiFiInfo wifi = wifiList.get(i);
                            String flag = "N";
                            if (wifi != null && wifi.equals(wifiAdapter.getSelected())) {
                                flag = "Y";
                            }
                            LogUtils.d("WiFi " + i + ": " + wifi.getSsId() + ", WiFi 连接状态: " + flag);
                        }

                        // The list is handed to the adapter 500 ms after the reply.
                        postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                wifiAdapter.setData(wifiList);
                                wifiAdapter.notifyDataSetChanged();
                            }
                        }, 500);

                        // The progress dialog closes and the service resets after 200 ms, before
                        // the list refreshes. The reset ends the session, so later commands call
                        // connect again.
                        postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                dismissProgressDialog();

                                bleService.reset();
                            }
                        }, 200);

                        // Signalled for every reply, but true only for status 0, so a status of 1
                        // still counts as connected above.
                        waiter.signal(ack != null && ack.getStatus() == 0);
                    }
                });
                if (waiter.await(30000) == 1) {
                    dismissProgressDialog();
                    LogUtils.d("getConnectWiFi() " + "未找到WIFi");
                    showErrorDialog(getString(R.string.wifi_scan_error));
                }
            }
        }).start();
    }

}
