/*
 * Walks the user through giving a smart lock a WiFi network over BLE. After the BleService binds,
 * it connects to the lock for the key passed in and asks for the networks the lock can see. It
 * then asks which network the lock is on now and moves that network to the top of the list.
 * Tapping another network opens a password dialog, and the SSID and password are sent together as
 * one command. The lock's link status is then polled every 3 s until it reports a link or a 15 s
 * deadline kept in preferences passes; on a link, a success result is sent back to the lock.
 * Blocking BLE work runs on worker threads, and UI work is posted back through postDelayed.
 */
package cn.lorbevio.locker.first.wifi;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.DialogBuilder2;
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
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.afollestad.materialdialogs.DialogAction;

import java.util.ArrayList;

/**
 * 智能锁安装WiFi界面
 */
public class InstallWifiActivity extends BaseActivity {

    /**
     * Taken from the "PARAM_KEY_ID" bundle extra and looked up again in each onResume; if it is
     * set but no key matches, onResume finishes the screen.
     */
    private String lockerId;
    TextView passwordInput;
    View showPasswordButton;
    /**
     * Replaced as a whole by the list from each successful WifiListAck; refreshWifiList then edits
     * that same list in place.
     */
    ArrayList<WiFiInfo> wifiInfos = new ArrayList<>();//得到的WiFi列表
    ListView wifiListView;
    /**
     * Set only when a BleAckWifiConnect reports status 0 or 1. It is also handed to the adapter,
     * so taps on this network are ignored.
     */
    WiFiInfo connectedWifi;//已连接的wifi
    /**
     * Set 15 s after a successful password ack and also stored under "startTime".
     * pollWifiLinkStatus reads the stored value, not this field.
     */
    long setWifiDeadline;
    private Key key;
    private View submitButton;
    private WifiAdapter wifiAdapter = new WifiAdapter(this);

    // 连接蓝牙相关
    private BleService bleService = null;
    /**
     * Set as soon as bindService is called in onResume, so onDestroy unbinds at most once.
     */
    private boolean serviceBound = false;
    /**
     * Set when a query is asked for before bleService exists; onServiceConnected clears it and
     * runs the query.
     */
    private boolean queryPending = false;
    /**
     * Set on a list tap before the dialog opens, and read later by the dialog's worker thread. The
     * raw value may contain "\r", which the dialog splits on.
     */
    String selectedSsid;
    /**
     * On connect, scanning is stopped and the service is reset so this screen starts from an idle
     * BLE state, and a list query asked for before the connection runs. The reference is cleared
     * on disconnect so onResume binds again.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bleService = ((BleService.LocalBinder) service).getService();
            bleService.stopScan();
            bleService.reset();
            if (queryPending) {
                queryPending = false;
                queryWifiList();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };
    /**
     * Holds the bytes of the last line handed to sendWifiPassword.
     */
    private byte[] pwdBytes = null;

    private void logWifiListAck(WifiListAck ack) {
        LogUtils.info("BleAckSelectWifiAck:" + ack.getWifiList() + ", ");
    }

    private void logWifiStatusAck(WifiLinkStatusAck ack) {
        LogUtils.info("BleAckSelectWifiAck:" + ack.getLinkStatus() + ",");

    }

    /**
     * Builds the dialog on the UI thread through postDelayed. The positive button shows the
     * progress dialog, then starts a worker thread that builds the SSID-and-password line and
     * sends it.
     */
    private void showPasswordDialog(final WiFiInfo info) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogBuilder2 builder = new DialogBuilder2(InstallWifiActivity.this);
                builder.setLayout(R.layout.add_wifi_set_comemnt_dialog_contment);
                builder.setTitle(R.string.complete);
                builder.setMessage(info.getSsId());
                Dialog dialog = builder.create();
                passwordInput = (TextView) dialog.findViewById(R.id.locker_comment);
                showPasswordButton = dialog.findViewById(R.id.see);
                // This only switches the field to visible text; nothing here switches it back.
                showPasswordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                });
                builder.setPositiveListener(new DialogBuilder2.DialogClickListener() {
                    @Override
                    public boolean onClick(@NonNull final Dialog dialog, @NonNull DialogAction d) {
                        // The progress dialog stays open until sendWifiPassword,
                        // pollWifiLinkStatus or sendSetWifiResult closes it.
                        showProgressDialogIntederminate(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String pwd = passwordInput.getText().toString();
                                // Of an SSID with a "\r" only the second segment is sent, as the
                                // F1s screen does: "x\rHome" or "Home" with password "abc" give
                                // "Home,abc\r\n".
                                String[] ssidName = selectedSsid.split("\r");
                                String command = (ssidName.length == 1 ? ssidName[0] : ssidName[1]) + "," + pwd + "\r\n";
                                sendWifiPassword(command);
                                LogUtils.info("passwd entered");
                            }
                        }).start();
                        return true;
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Any exception thrown by showDialog is dropped, so a failing dialog does not escape the
     * posted runnable.
     */
    private void postDialogSafely(final String message) {
        postDelayed(new Runnable() {
            public void run() {
                try {
                    showDialog(message);
                } catch (Exception ignore) {
                }
            }
        }, 0);
    }

    /**
     * Runs on its own thread because ensureConnected and waiter.await block. Codes: 0 means
     * connected, 1 means the lock was not found, and any other value is an init failure. Every
     * path ends with a toast. Asked for before the service connects, it runs once it does.
     */
    private void queryWifiList() {
        if (bleService == null) {
            queryPending = true;
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String msg;
                int code = BleInterface.connect(key.getLockerType(), bleService, key);
                if (0 == code) {
                    // The lock number is set on BleCmd before the command is built, as
                    // sendWifiPassword and pollWifiLinkStatus also do.
                    BleCmd.setLockNo(DateUtils.formatLockNo(key.getLockerNo()));
                    byte[] cmd = BleCmd.queryWifiSSID();
                    // Released by the callback below: signal(true) for a WifiListAck with status
                    // 0, signal(false) for any other status.
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.reset();
                    BleInterface.send(bleService, cmd, new BleCallback() {
                        @Override
                        public void onDataReceived(String address, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(key.getLockerType(), data);
                            // Other ack types are ignored, so the wait goes on until a WifiListAck
                            // arrives or the 30 s wait ends.
                            if (ack instanceof WifiListAck) {
                                if (ack.getStatus() == 0) {
                                    ToastUtils.show("添加WIFI成功");
                                    logWifiListAck((WifiListAck) ack);
                                    wifiInfos = ((WifiListAck) ack).getWifiList();
                                    LogUtils.info("添加WIFI成功" + wifiInfos);
                                    // On success the progress dialog stays open; refreshWifiList
                                    // closes it after its own ack arrives.
                                    refreshWifiList(wifiInfos);
                                } else {
                                    postDialog("获取WiFi列表失败");
                                    dismissProgressDialog();
                                    ToastUtils.show("添加wifi失败-无法找到该门锁");
                                }
                                waiter.signal(ack.getStatus() == 0);
                            }
                        }
                    });
                    // Any result other than 0 is treated as failure and closes the progress
                    // dialog.
                    code = waiter.await(30000);
                    if (code != 0) {
                        dismissProgressDialog();
                        msg = "setWifi()扫描wifi失败";
                    } else {
                        msg = "添加wifi成功";
                    }
                } else if (code == 1) {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(AnalyticsEvents.BLE_DEVICE_NOT_FOUND, null);
                    postDialogSafely(getString(R.string.ble_error_not_found_device));
                    msg = "添加wifi失败-无法找到该门锁";
                } else {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(AnalyticsEvents.BLE_INIT_FAILED, null);
                    postDialogSafely(getString(R.string.ble_error_init_failed));
                    msg = "添加wifi失败-设置通知失败";
                }
                ToastUtils.show(msg);
            }
        }).start();
    }

    /**
     * Unlike postDialogSafely, an exception from showDialog is not caught here.
     */
    private void postDialog(final String msg) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showDialog(msg);
            }
        }, 0);
    }

    /**
     * Called only from onCreate, and only once a key is found, so key is non-null in every handler
     * set up here.
     */
    public void initViews() {
        setTitle(R.string.locker_setting_wifi_setting);
        submitButton = findViewById(R.id.wifi_submit);
        wifiListView = (ListView) findViewById(R.id.wifi_list);

        wifiListView.setAdapter(wifiAdapter);
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /**
             * 点击 wifi 列表
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //判断是否为当前已经连接的wifi，相同则不进行弹框
                WiFiInfo wiinfo = wifiAdapter.getCurrentWifi();
                if (wiinfo != null) {
                    // The SSIDs are compared exactly, without the trim that refreshWifiList uses
                    // when matching.
                    if (wiinfo.getSsId().equals(wifiAdapter.getWifiInfo(position).getSsId())) {
                        return;
                    }
                }
                WiFiInfo info = wifiAdapter.getWifiInfo(position);
                // The full tapped SSID is stored; the password dialog strips any part before a
                // "\r" when it builds the command.
                selectedSsid = info.getSsId();
                // 弹框输入 wifi 密码
                showPasswordDialog(info);
            }
        });

        showProgressDialogIntederminate(false);
        // queryWifiList needs bleService, which is only set once the bind started in onResume
        // completes. The 1 s delay leaves time for that, and a query asked for before it completes
        // runs once it does.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                queryWifiList();
            }
        }, 1000);
        // The submit button runs the whole query again: connect, fetch the list, then fetch the
        // current network.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialogIntederminate(false);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        queryWifiList();
                    }
                }, 0);
            }
        });
    }

    /**
     * Does not block: the waiter is awaited on its own thread. The progress dialog is closed and
     * the result shown when a SetWifiResultAck arrives, or after 30 s. The ack is parsed with
     * BleInterface.mType, not the key's type.
     */
    public void sendSetWifiResult(final int result) {
        final SyncWaiter waiter = new SyncWaiter();
        byte[] cmd = BleCmd.setWifiResult(result);
        // The waiter is reset before sending, so an ack that arrives quickly is not lost.
        waiter.reset();
        BleInterface.send(bleService, cmd, new BleCallback() {
            @Override
            public void onDataReceived(String address, byte[] data) {
                BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                if (ack == null) {
                    return;
                }
                // Only a SetWifiResultAck ends the wait. Success and failure both close the
                // progress dialog and show a dialog.
                if (ack instanceof SetWifiResultAck) {
                    dismissProgressDialog();
                    waiter.signal(ack.getStatus() == 0);
                    postDialog(ack.getStatus() == 0 ? "设置成功" : "设置失败");
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A result of 1 closes the progress dialog and shows the failure dialog; any other
                // result leaves the outcome to the callback.
                if (waiter.await(30000) == 1) {
                    dismissProgressDialog();
                    postDialog("设置失败");
                }
            }
        }).start();
    }

    /**
     * The caller passes the whole "SSID,password\r\n" line as password. The method connects, sends
     * it with setWifiPwd, and waits up to 30 s for a SetWifiPasswordAck. Connect codes are read as
     * in queryWifiList.
     */
    public void sendWifiPassword(final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String msg;
                int code = BleInterface.connect(key.getLockerType(), bleService, key);
                if (0 == code) {
                    BleCmd.setLockNo(DateUtils.formatLockNo(key.getLockerNo()));
                    // This is the byte length, not the character count. For "Home,abc\r\n" it is
                    // 10, and non-ASCII SSIDs take more bytes than characters under Android's
                    // default UTF-8.
                    int pwdLength = password.getBytes().length;
                    pwdBytes = password.getBytes();
                    byte[] cmd = BleCmd.setWifiPwd(pwdLength, pwdBytes);
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.reset();
                    BleInterface.send(bleService, cmd, new BleCallback() {
                        @Override
                        public void onDataReceived(String address, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(key.getLockerType(), data);
                            if (ack instanceof SetWifiPasswordAck) {
                                if (ack.getStatus() == 0) {
                                    ToastUtils.show("设置WIFI密码成功");
                                    // The deadline is stored in preferences because each
                                    // pollWifiLinkStatus call reads it from there.
                                    setWifiDeadline = System.currentTimeMillis() + 15000L;//设置的默认结束时间
                                    PreferenceUtils.put("startTime",setWifiDeadline);
                                    // 轮询一次wifi连接状态
                                    pollWifiLinkStatus();
                                } else {
                                    dismissProgressDialog();
                                    ToastUtils.show("设置WIFI密码失败-无法找到该门锁");
                                    postDialog("设置WIFI密码失败");
                                }
                                waiter.signal(ack.getStatus() == 0);
                            }
                        }
                    });
                    code = waiter.await(30000);
                    // A failed or timed-out wait returns here without the final toast that the
                    // other paths show.
                    if (code != 0) {
                        dismissProgressDialog();
                        return;
                    } else {
                        msg = "设置WIFI密码成功";
                    }
                } else if (code == 1) {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(AnalyticsEvents.BLE_DEVICE_NOT_FOUND, null);
                    postDialogSafely(getString(R.string.ble_error_not_found_device));
                    msg = "设置WIFI密码失败-无法找到该门锁";
                } else {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(AnalyticsEvents.BLE_INIT_FAILED, null);
                    postDialogSafely(getString(R.string.ble_error_init_failed));
                    msg = "设置WIFI密码失败-设置通知失败";
                }
                ToastUtils.show(msg);
            }
        }).start();
    }

    /**
     * Called from the WifiListAck callback. It asks the lock for its current network. On status 0
     * or 1, entries whose trimmed SSID matches that network are removed and the network is put
     * first. For example, a list of A, Home, B with current "Home " becomes "Home ", A, B.
     */
    public void refreshWifiList(final ArrayList<WiFiInfo> list) {
        byte[] cmd = BleCmd.queryWifiSSIDNow();
        BleInterface.send(bleService, cmd, new BleCallback() {
            @Override
            public void onDataReceived(String address, byte[] data) {
                BleCmdAck ack = BleCmd.parseAck(key.getLockerType(), data);
                if (ack == null) {
                    return;
                }
                if (ack instanceof BleAckWifiConnect) {
                    if (ack.getStatus() == 0 || ack.getStatus() == 1) {
                        connectedWifi = ((BleAckWifiConnect) ack).getTSsid();
                        wifiAdapter.setCurrentWifi(connectedWifi);
                        LogUtils.debug("已连接的 WiFi 名称：" + connectedWifi.getSsId());
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getSsId().trim().equals(connectedWifi.getSsId().trim())) {
                                list.remove(i);
                                // Stepping i back keeps the element that shifted into slot i from
                                // being skipped.
                                i--;
                            }
                        }
                        list.add(0, connectedWifi);
                    }
                    // The list is shown even when the status is neither 0 nor 1; in that case it
                    // is shown unchanged.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wifiAdapter.setWifiList(list);
                            wifiAdapter.notifyDataSetChanged();
                        }
                    }, 500);
                    // This runs at 200 ms, before the list update at 500 ms. It closes the
                    // progress dialog and resets the service after the query.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            bleService.reset();
                        }
                    }, 200);
                }
            }
        });
    }

    /**
     * Sends one link-status query per call. While the time is before the stored "startTime", a
     * non-linked status schedules another call 3 s later. Status 0 or 1 hands off to
     * sendSetWifiResult(0). With a 15 s deadline this gives at most about six queries.
     */
    public void pollWifiLinkStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new SyncWaiter();
                BleCmd.setLockNo(DateUtils.formatLockNo(key.getLockerNo()));
                byte[] cmd = BleCmd.queryWifiLinkStatus();
                new SyncWaiter().reset();
                BleInterface.send(bleService, cmd, new BleCallback() {
                    @Override
                    public void onDataReceived(String address, byte[] data) {
                        BleCmdAck ack = BleCmd.parseAck(key.getLockerType(), data);
                        if (ack instanceof WifiLinkStatusAck) {
                            if (ack.getStatus() == 0) {
                                ToastUtils.show("获取WIFI状态成功");
                                logWifiStatusAck((WifiLinkStatusAck) ack);
                                WifiLinkStatusAck trueAck = (WifiLinkStatusAck) ack;
                                // Return here so the progress dialog stays open; sendSetWifiResult
                                // closes it.
                                if (trueAck.getLinkStatus() == 0 || trueAck.getLinkStatus() == 1) {
                                    ToastUtils.show("设置WIFI密码成功");
                                    sendSetWifiResult(0);

                                    return;
                                }
                                // The default of 1 makes a missing preference count as an expired
                                // deadline, so there is no retry.
                                long startDetectTioms = PreferenceUtils.getLong("startTime", 1L);
                                if (System.currentTimeMillis() < startDetectTioms) {
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            pollWifiLinkStatus();
                                        }
                                    }, 3000);
                                    return;
                                }
                                postDialog("设置WIFI密码失败");
                            }
                            // Reached for a non-zero ack status and after the deadline passes.
                            // Both close the progress dialog.
                            ToastUtils.show("设置WIFI密码失败-无法找到该门锁");
                            dismissProgressDialog();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is read from a nested bundle under "extra". If there is no key, initViews never
        // runs, so no query starts.
        Bundle extra = getIntent().getBundleExtra("extra");
        if (null != extra) {
            lockerId = extra.getString("PARAM_KEY_ID");
        }

        setContentView(R.layout.activity_first_locker_wifi_setting);
        if (!TextUtils.isEmpty(lockerId)) {
            key = KeyManager.getInstance().findKey(lockerId);
        }
        if (null != key) {
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connect callback is cleared and the service reset before unbinding, so the service
        // is left idle for other screens.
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
        if (null != lockerId) {
            // The key is looked up again on every resume, so a key removed while this screen was
            // in the background finishes it.
            key = KeyManager.getInstance().findKey(lockerId);
            if (null == key) {
                finish();
                return;
            }
        }

        // Binds only while there is no service reference. onServiceDisconnected clears that
        // reference, which lets a later resume bind again.
        if (null == bleService) {
            Intent serviceIntent = new Intent(this, BleService.class);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }
}
