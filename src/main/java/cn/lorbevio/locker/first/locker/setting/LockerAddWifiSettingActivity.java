/*
 * Lets the user pick a Wi-Fi network for a lock and send its password to the lock over Bluetooth
 * LE. onResume binds BleService. Once it is bound, queryWifiList connects to the lock for the key
 * named in the launch intent and fetches the networks the lock sees. queryCurrentWifi then asks
 * which network the lock is on and puts it first in the list. Tapping a network opens a password
 * dialog whose text goes to sendWifiPassword as "ssid,password\r\n". After the lock acks,
 * checkWifiLinkStatus polls the link every 3000 ms until a deadline 15000 ms out, and
 * sendSetWifiResult reports the result to the lock.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.app.Dialog;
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
import android.widget.ListView;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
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
import cn.lorbevio.locker.first.wifi.WifiAdapter;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.afollestad.materialdialogs.DialogAction;

import java.util.ArrayList;

public class LockerAddWifiSettingActivity extends BaseActivity {

    /**
     * Raw list of networks reported by the lock. Each successful list ack replaces it wholesale,
     * and it is then handed to queryCurrentWifi, which may insert the current network at index 0.
     */
    ArrayList wifiInfos = new ArrayList();

    /**
     * Reassigned each time the password dialog is built, so these always refer to the latest
     * dialog; the send thread reads the password text from passwordView.
     */
    TextView passwordView;
    View seeView;
    private View submitView;
    /**
     * Created with the activity as context; initView attaches it to the list view, and
     * queryCurrentWifi later gives it the list and the current network.
     */
    private WifiAdapter wifiAdapter = new WifiAdapter(this);
    private Key key;
    private BleService bleService = null;
    /**
     * True from the moment bindService is called, not from when the connection arrives; onDestroy
     * unbinds only when it is set.
     */
    private boolean serviceBound = false;
    /**
     * Set when a list query is asked for before the service connects. Being a boolean, several
     * such requests still yield one query.
     */
    private boolean queryPending = false;
    /**
     * On connect, scanning is stopped and the service reset so that queries start with no prior
     * link. bleService is null until this runs and again after a disconnect; a list query asked
     * for meanwhile runs here.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((BleService.LocalBinder) service).getService();
            bleService.stopScan();
            bleService.reset();
            if (queryPending) {
                queryPending = false;
                queryWifiList();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };
    /**
     * Read from the "extra" bundle of the launch intent under PARAM_KEY_ID; onResume looks the key
     * up again with it on every resume.
     */
    private String keyId;
    String selectedSsid;
    /**
     * Bytes of the last "ssid,password\r\n" line sent, encoded by String.getBytes with the
     * platform default charset.
     */
    private byte[] wifiPasswordBytes = null;
    ListView wifiListView;
    /**
     * Network the lock reported as its current one; it is marked in the adapter and inserted at
     * the head of the list.
     */
    WiFiInfo currentWifi;

    /**
     * Deadline in epoch milliseconds: the time of the password ack plus 15000. It is also saved
     * under "startTime" in preferences, and checkWifiLinkStatus reads the saved value rather than
     * this field.
     */
    long startTime;

    private void logWifiListAck(WifiListAck ack) {
        ArrayList s = ack.getWifiList();
        LogUtils.debug("BleAckSelectWifiAck:" + s + ", ");
    }

    private void logWifiStatusAck(WifiLinkStatusAck ack) {
        long s = ack.getLinkStatus();
        LogUtils.debug("BleAckSelectWifiAck:" + s + ",");
    }

    /**
     * The dialog is built and shown inside a Runnable handed to postDelayed. Its title is the
     * tapped network's SSID.
     */
    private void showWifiPasswordDialog(final WiFiInfo wifiInfo) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogBuilder2 dialogBuilder = new DialogBuilder2(LockerAddWifiSettingActivity.this);
                dialogBuilder.setCustomView(R.layout.add_wifi_set_comemnt_dialog_contment);
                dialogBuilder.setPositiveText(R.string.complete);
                dialogBuilder.setTitle(wifiInfo.getSsId());
                Dialog dialog = dialogBuilder.build();

                passwordView = (TextView) dialog.findViewById(R.id.locker_comment);
                seeView = dialog.findViewById(R.id.see);
                // The eye view only switches the field to visible-password input; nothing here
                // switches it back.
                seeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                });

                dialogBuilder.setPositiveClickListener(new DialogBuilder2.DialogClickListener() {
                    @Override
                    public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction materialDialog) {
                        // The progress dialog stays up through the whole send. It is dismissed by
                        // whichever later step ends the exchange: a failed connect, a wait
                        // timeout, a failure ack, or the final result ack.
                        showProgressDialogIntederminate(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String passwd = passwordView.getText().toString();
                                // Example: SSID "Home" and password "abc" give "Home,abc\r\n". The
                                // SSID comes from selectedSsid, set by the last list tap, not from
                                // this dialog's wifiInfo.
                                String s = selectedSsid + "," + passwd + "\r\n";
                                sendWifiPassword(s);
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
     * Same as postMessage, but any exception thrown by showDialog is caught and dropped; the
     * connect-failure paths use this variant.
     */
    private void postMessageSafely(final String message){
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    showDialog(message);
                }
                catch (Exception e){

                }
            }
        },0);
    }

    /**
     *查询wifi
     */
    private void queryWifiList() {
        // Without a bound service the request is only recorded, and onServiceConnected runs it.
        if (bleService == null) {
            queryPending = true;
            return;
        }
        // Drops whatever link a previous exchange left, so connect starts fresh; sendWifiPassword
        // does the same.
        bleService.reset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // By the branches below, 0 means connected, 1 means the lock was not found, and
                // any other value is logged as an initialisation failure.
                int status = BleInterface.connect(key.getLockerType(), bleService, key);
                if (status == 0) {
                    BleCmd.setLockerNo(DateUtils.parseLockerNo(key.getLockerNo()));
                    byte[] data = BleCmd.queryWifiSSID();
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.prepare();
                    BleInterface.send(bleService, data, new BleCallback() {
                        @Override
                        public void onDataReceived(String macAddress, byte[] data) {

                            // Acks of other types are ignored, so only a WifiListAck or the 30000
                            // ms timeout releases the waiter.
                            BleCmdAck baseAck = BleCmd.parseAck(key.getLockerType(), data);

                            if (baseAck instanceof WifiListAck) {
                                if (baseAck.getStatus() == 0) {
                                    ToastUtils.show("添加WIFI成功");
                                    WifiListAck wifiListAck = (WifiListAck) baseAck;
                                    logWifiListAck(wifiListAck);
                                    wifiInfos = wifiListAck.getWifiList();
                                    LogUtils.debug("添加WIFI成功" + wifiInfos);

                                    // Started from inside the callback, before the waiter is
                                    // released. queryCurrentWifi dismisses the progress dialog
                                    // itself.
                                    queryCurrentWifi(wifiInfos);

                                } else {
                                    postMessage("获取wifi列表失败");
                                    dismissProgressDialog();
                                    ToastUtils.show("添加wifi失败-无法找到该门锁");
                                }
                                // 不管成功失败都释放等待线程
                                waiter.setResult(baseAck.getStatus() == 0);
                            }
                        }
                    });

                    // Blocks this worker thread for up to 30000 ms; a nonzero return is treated as
                    // failure.
                    final int waitStatus = waiter.await(30000);
                    // 等待失败, 则直接退出
                    if (waitStatus != 0) {
                        dismissProgressDialog();
                        return;
                    }
                    ToastUtils.show("添加wifi成功");

                } else if (status == 1) {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(AnalyticsEvents.BLE_DEVICE_NOT_FOUND, null);
                    postMessageSafely(getString(R.string.ble_error_not_found_device));
                    ToastUtils.show("添加wifi失败-无法找到该门锁");
                } else {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(AnalyticsEvents.BLE_INIT_FAILED, null);
                    postMessageSafely(getString(R.string.ble_error_init_failed));
                    ToastUtils.show("添加wifi失败-设置通知失败");
                }

            }
        }).start();
    }

    /**
     * Queues showDialog with zero delay instead of calling it from the worker thread; unlike
     * postMessageSafely, exceptions are not caught.
     */
    private void postMessage(final String message) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showDialog(message);
            }
        }, 0);
    }

    /**
     * Only called from onCreate, and only when the key was found.
     */
    public void initView() {
        setTitle(R.string.locker_setting_wifi_setting);

        submitView = findViewById(R.id.wifi_submit);

        wifiListView = (ListView) findViewById(R.id.wifi_list);
        wifiListView.setAdapter(wifiAdapter);
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes the adapter's list, where the current network sits at 0
                // when the lock reported one.
                WiFiInfo wifiInfo = wifiAdapter.getWifiInfo(position);

                selectedSsid = wifiInfo.getSsId();

                showWifiPasswordDialog(wifiInfo);
            }
        });
        // queryWifiList dereferences bleService, which is only assigned once the binding made in
        // onResume connects. The first query waits 1000 ms to give that time, and one asked for
        // before it connects runs once it does.
        this.showProgressDialogIntederminate(false);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                queryWifiList();
            }
        }, 1000);

        // Submit re-runs the whole list query, starting with a fresh progress dialog.
        submitView.setOnClickListener(new View.OnClickListener() {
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
     *配网结果
     */
    public void sendSetWifiResult(final int status) {
        // Has no connect step of its own; it sends over the link that checkWifiLinkStatus used. On
        // success checkWifiLinkStatus passes status 0.
        final SyncWaiter waiter = new SyncWaiter();
        byte[] data = BleCmd.setWifiResult(status);
        waiter.prepare();
        BleInterface.send(bleService, data, new BleCallback() {
            @Override
            public void onDataReceived(String macAddress, byte[] data) {
                // Parsed with BleInterface.mType instead of the key's locker type. A null parse or
                // any other ack type is ignored.
                BleCmdAck baseAck = BleCmd.parseAck(BleInterface.mType, data);
                if (baseAck == null) {
                    return;
                }
                if (baseAck instanceof SetWifiResultAck) {
                    dismissProgressDialog();
                    // 不管成功失败都释放等待线程
                    waiter.setResult(baseAck.getStatus() == 0);
                    if (baseAck.getStatus() == 0) {
                        postMessage("设置成功");
                    } else {
                        postMessage("设置失败");
                    }
                }
            }
        });
    }

    /**
     *发送wifi密码
     */
    public void sendWifiPassword(final String pwd) {
        bleService.reset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Connects anew with the same status codes as queryWifiList: 0 means connected, 1
                // means not found, and anything else is an initialisation failure.
                int status = BleInterface.connect(key.getLockerType(), bleService, key);
                if (status == 0) {
                    BleCmd.setLockerNo(DateUtils.parseLockerNo(key.getLockerNo()));

                    // len counts the bytes sent, e.g. 10 for "Home,abc\r\n"; a non-ASCII SSID
                    // or password has more bytes than characters.
                    int len = pwd.getBytes().length;
                    wifiPasswordBytes = pwd.getBytes();

                    // The command takes the byte count and the bytes themselves.
                    byte[] data = BleCmd.setWifiPwd(len, wifiPasswordBytes);
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.prepare();
                    BleInterface.send(bleService, data, new BleCallback() {
                        @Override
                        public void onDataReceived(String macAddress, byte[] data) {

                            BleCmdAck baseAck = BleCmd.parseAck(key.getLockerType(), data);

                            if (baseAck instanceof SetWifiPasswordAck) {
                                if (baseAck.getStatus() == 0) {
                                    ToastUtils.show("设置WIFI密码成功");

                                    // Example: an ack at time t gives a deadline of t + 15000. It
                                    // is stored in preferences so each retry of
                                    // checkWifiLinkStatus can read it.
                                    startTime = System.currentTimeMillis() + 1000 * 15;
                                    PreferenceUtils.put("startTime", startTime);
                                    // Polling starts inside the ack callback, before the waiter is
                                    // released.
                                    checkWifiLinkStatus();

                                } else {
                                    dismissProgressDialog();
                                    ToastUtils.show("设置WIFI密码失败-无法找到该门锁");
                                }
                                // 不管成功失败都释放等待线程
                                waiter.setResult(baseAck.getStatus() == 0);
                            }
                        }

                    });
                    final int waitStatus = waiter.await(30000);
                    // 等待失败, 则直接退出
                    if (waitStatus != 0) {
                        dismissProgressDialog();
                        return;
                    }
                    ToastUtils.show("设置WIFI密码成功");

                } else if (status == 1) {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(AnalyticsEvents.BLE_DEVICE_NOT_FOUND, null);
                    postMessageSafely(getString(R.string.ble_error_not_found_device));
                    ToastUtils.show("设置WIFI密码失败-无法找到该门锁");
                } else {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(AnalyticsEvents.BLE_INIT_FAILED, null);
                    postMessageSafely(getString(R.string.ble_error_init_failed));
                    ToastUtils.show("设置WIFI密码失败-设置通知失败");
                }
            }
        }).start();
    }

    /**
     *查询wifi信息
     */
    public void queryCurrentWifi(final ArrayList list) {
        // Sends on the link that queryWifiList opened and does no connect of its own.
        final SyncWaiter waiter = new SyncWaiter();
        waiter.prepare();
        byte[] data = BleCmd.queryWifiSSIDNow();
        BleInterface.send(bleService, data, new BleCallback() {
            @Override
            public void onDataReceived(String macAddress, byte[] data) {
                BleCmdAck baseAck = BleCmd.parseAck(key.getLockerType(), data);
                if (baseAck == null) {
                    return;
                }
                if (baseAck instanceof BleAckWifiConnect) {
                    // 不管成功失败都释放等待线程
                    waiter.setResult(baseAck.getStatus() == 0);
                    // Status 1 is handled like 0: both carry a current network, which is added at
                    // the head of the list.
                    if (baseAck.getStatus() == 0 || baseAck.getStatus() == 1) {
                        BleAckWifiConnect wifiStatusNowAck = (BleAckWifiConnect) baseAck;
                        currentWifi = wifiStatusNowAck.getTSsid();
                        LogUtils.debug("getSsid" + currentWifi);
                        wifiAdapter.setCurrentWifi(currentWifi);

                        list.add(0, currentWifi);
                        LogUtils.debug("list.length" + list.toString());

                    }

                    // 延时刷新列表
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter receives the list, with or without the current network,
                            // 500 ms after the ack.
                            wifiAdapter.setWifiList(list);
                            wifiAdapter.notifyDataSetChanged();
                        }
                    }, 500);

                    dismissProgressDialog();
                    // Ends this exchange; sendWifiPassword resets and connects again on its own.
                    bleService.reset();

                }
            }

        });
    }

    /**
     *wifi连接状态
     */
    public void checkWifiLinkStatus() {
        // Each poll, including every retry, starts a new thread and sends on the existing link
        // without reconnecting.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SyncWaiter waiter = new SyncWaiter();
                BleCmd.setLockerNo(DateUtils.parseLockerNo(key.getLockerNo()));
                byte[] data = BleCmd.queryWifiLinkStatus();
                waiter.prepare();
                BleInterface.send(bleService, data, new BleCallback() {
                    @Override
                    public void onDataReceived(String macAddress, byte[] data) {

                        BleCmdAck baseAck = BleCmd.parseAck(key.getLockerType(), data);
                        if (baseAck instanceof WifiLinkStatusAck) {
                            if (baseAck.getStatus() == 0) {
                                ToastUtils.show("获取WIFI状态成功");
                                WifiLinkStatusAck wifiLinkStatusAck = (WifiLinkStatusAck) baseAck;
                                logWifiStatusAck(wifiLinkStatusAck);
                                // Link status 0 or 1 counts as connected. The method sends result
                                // 0 and returns, and sendSetWifiResult dismisses the progress
                                // dialog.
                                if (wifiLinkStatusAck.getLinkStatus() == 0 || wifiLinkStatusAck.getLinkStatus() == 1) {
                                    ToastUtils.show("设置WIFI密码成功");
                                    sendSetWifiResult(0);
                                    return;

                                } else {
                                    // The default of 1 lies in the past, so if the preference is
                                    // missing the poll fails without retrying. Example: with a
                                    // deadline of t + 15000 and retries every 3000 ms, there are
                                    // at most about five more queries, fewer if round trips are
                                    // slow.
                                    long time = PreferenceUtils.getLong("startTime", 1);
                                    if (System.currentTimeMillis() < time) {
                                        postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                checkWifiLinkStatus();
                                            }
                                        }, 3000);
                                        return;
                                    } else {
                                        // After this message the code falls through to the toast
                                        // and dismiss below; an ack with a nonzero status reaches
                                        // them too.
                                        postMessage("设置WIFI密码失败");
                                    }
                                }
                            }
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

        Intent intent = getIntent();
        // Without this bundle or id the key stays null, initView is skipped, and no list query is
        // made, though onResume still binds the service.
        Bundle bundle = intent.getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
        }
        setContentView(R.layout.activity_first_locker_wifi_setting);
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKey(keyId);
        }
        if (key != null) {
            initView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connect callback is cleared and the link reset before unbinding.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            this.unbindService(serviceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The key is re-fetched on every resume, and the screen finishes if the key has gone; with
        // no keyId this check is skipped.
        if (keyId != null) {
            key = KeyManager.getInstance().getKey(keyId);
            if (key == null) {
                finish();
                return;
            }
        }
        // Binds only while bleService is null, so a resume after the connection has arrived does
        // not bind again.
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(this, BleService.class);
            bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }
}
