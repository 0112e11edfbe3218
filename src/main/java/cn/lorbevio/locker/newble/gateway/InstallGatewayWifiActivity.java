/*
 * Configures a gateway's Wi-Fi over Bluetooth LE. Once the bound BleService connects, it scans for
 * the device whose lock number matches the NODE_NO extra, connects, and shows the Wi-Fi list it
 * reports with the currently joined SSID placed first. Tapping an entry opens a password dialog,
 * and the SSID and password are sent together as one "ssid,password\r\n" payload. The link status
 * is then polled every 3 seconds until it reads 0 or 1 (a success result is sent back) or until a
 * 30-second deadline kept in preferences passes. Blocking waits run on worker threads with
 * SyncWaiter, while dialogs go through postDelayed; the scan callback, click handlers and threads
 * share fields such as mBledvce, one and mGatewayType.
 */
package cn.lorbevio.locker.newble.gateway;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import java.util.ArrayList;
import java.util.Iterator;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.ResourceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.callback.BleScanCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.WifiLinkStatusAck;
import cn.lorbevio.locker.ble.cmd.ack.WifiListAck;
import cn.lorbevio.locker.ble.cmd.ack.SetWifiPasswordAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckWifiConnect;
import cn.lorbevio.locker.ble.cmd.ack.SetWifiResultAck;
import cn.lorbevio.locker.first.wifi.WiFiInfo;
import cn.lorbevio.locker.first.wifi.WifiAdapter;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;

/**
 * Every BLE exchange here needs mBleService, so work only starts after the ServiceConnection
 * delivers it.
 */
public class InstallGatewayWifiActivity extends BaseActivity {

    /**
     * Read from the "extra" bundle in onCreate.
     */
    private String mKeyId;
    /**
     * Lock number the scan looks for; compared case-insensitively, and when it is null bleScan
     * sends nothing.
     */
    private String mNodeNo;

    View see;

    /**
     * Starts as the GATEWAY_TYPE extra but is overwritten with the matched device's locker type,
     * and then drives both BleInterface.connect and BleCmd.parseAck.
     */
    private short mGatewayType;

    /**
     * Replaced by the list from a successful WifiListAck and handed to wifiGetConnect, which
     * inserts the current SSID at index 0.
     */
    ArrayList mAllList=new ArrayList();
    /**
     * SSID of the last tapped list entry; it becomes the part before the comma in the password
     * payload.
     */
    String one;

    private View mWifiSubmit;
    ListView mWifiList;
    /**
     * Receives the list and the current SSID from wifiGetConnect; list taps read entries back by
     * position.
     */
    private WifiAdapter mWifiAdapters = new WifiAdapter(this);

    TextView commentTextView;

    ArrayList<BleDevice> mBleDevice = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When the "extra" bundle is missing, the fields keep their defaults (null strings, type
        // 0), so the later scan does nothing.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            mKeyId = bundle.getString("PARAM_KEY_ID");
            mNodeNo = bundle.getString("NODE_NO");
            mGatewayType = bundle.getShort("GATEWAY_TYPE");
        }
        setContentView(R.layout.activity_gateway_wifi_install);

    }

    /**
     * Stays null until onServiceConnected, which is why init is only called from there.
     */
    private BleService mBleService = null;

    /**
     * Records that bindService was called, so onDestroy unbinds only what it bound.
     */
    private boolean serviceBound = false;
    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBleService = ((BleService.LocalBinder) iBinder).getService();
            // Any scan left running by the shared service is stopped before init starts a fresh
            // one through bleScan.
            mBleService.stopScan();
            init();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the connect callback before dropping the reference, mirroring the cleanup in
            // onDestroy.
            mBleService.setConnectCallback(null);
            mBleService = null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reset only happens if a connection was made. Otherwise mBleService is still null.
        if (mBleService != null) {
            mBleService.setConnectCallback(null);
            mBleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(mConn);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds only while no service is held, so resuming after a successful connection does not
        // bind again.
        if (mBleService == null) {
            Intent startIntent = new Intent(this, BleService.class);
            bindService(startIntent, mConn, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Wires the views and immediately starts the first scan behind an indeterminate progress
     * dialog; the submit button simply repeats that scan.
     */
    public void init() {
        setTitle(R.string.locker_setting_wifi_setting);
        mWifiSubmit = findViewById(R.id.wifi_submit);
        mWifiList = (ListView) findViewById(R.id.wifi_list);
        mWifiList.setAdapter(mWifiAdapters);
        showProgressDialogIntederminate(false);
        bleScan();
        mWifiSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialogIntederminate(false);
                bleScan();
            }
        });
        mWifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Keeps the tapped SSID in the field one, because the dialog's worker thread
                // builds the payload from it later.
                WiFiInfo item = mWifiAdapters.getWifiInfo(i);
                one=item.getSsId();
                // Passes the device saved by the scan callback; it is assigned only after a scan
                // has matched mNodeNo.
                showSetLockerCommentDialog(item,mBledvce);

            }
        });
    }

    /**
     * Not the waiter the BLE exchanges use; each of those methods declares its own local
     * SyncWaiter.
     */
    final SyncWaiter waitEvent = new SyncWaiter();
    /**
     * Absolute deadline in milliseconds for link-status polling, also saved under the "startTime"
     * preference.
     */
    long startTime;
    /**
     * Set to true when the scan finds the target, so the 10-second timeout knows not to report
     * "not found".
     */
    boolean time = false;

    /**
     * Resets the service, then scans until an advertisement's lock number equals mNodeNo. The
     * first match stops the scan, takes that device's locker type and moves on to setWifi.
     */
    private void bleScan() {
        mBleService.reset();
        if (mNodeNo != null) {
            LogUtils.debug("mNodeNo******" + mNodeNo);
            waitEvent.prepare();
            mBleService.startScan(new BleScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, BleDevice deviceBuffer) {
                    String nodeNo = deviceBuffer.getLockNo();
                    // mNodeNo goes first, so a null lock number from the advertisement just fails
                    // the comparison.
                    if (mNodeNo.equalsIgnoreCase(nodeNo)) {
                        mBledvce = deviceBuffer;
                        mBledvce.init(device, rssi, nodeNo);
                        mBleService.stopScan();
                        mGatewayType = deviceBuffer.getLockerType();
                        time = true;
                        setWifi(deviceBuffer);

                    }
                }
            });
            // Timeout guard: if nothing matches within 10000 ms, mRunnable stops the scan and
            // shows a dialog.
            postDelayed(mRunnable, 10000);
        }
    }

    /**
     * Acts only while time is still false, i.e. no match arrived; setWifi also cancels it as soon
     * as a match is found.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (!time) {
                dismissProgressDialog();
                mBleService.stopScan();
                showDialog("未找到设备");
            }
        }
    };
    /**
     * Holds the payload bytes of the last password send, built in setWifiPsswd.
     */
    private byte[] mCmd = null;

    /**
     * Device matched by the last scan; the item-click dialog and the later password and status
     * calls use it.
     */
    BleDevice mBledvce;
    /**
     * Current SSID reported by the device in wifiGetConnect, as the WiFiInfo inserted at the top
     * of the list.
     */
    WiFiInfo Ssid;
    private void setWifi(BleDevice mBle) {
        // Cancels the pending timeout and clears time, so the next scan starts with a fresh flag
        // and timer.
        removeDelayed(mRunnable);
        time = false;

        // Runs on its own thread because BleInterface.connect and the 30-second await both block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message;
                // 0: device ready, 1: device not found, otherwise init failed
                int result = BleInterface.connect(mGatewayType, mBleService, mBle);
                if (result == 0) {
                    // The device's lock number, converted to bytes, is set as the address before
                    // the query command is built.
                    BleCmd.setAddress(DateUtils.toBytes(mBle.getLockNo()));
                    byte[] cmd = BleCmd.queryWifiSSID();
                    // Local waiter; the scan-level field of the same name is not involved in this
                    // exchange.
                    final SyncWaiter waitEvent = new SyncWaiter();
                    waitEvent.prepare();
                    BleInterface.send(mBleService, cmd, new BleCallback() {
                        @Override
                        public void onDataReceived(String scanAddress, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(mGatewayType, data);
                            // Only a WifiListAck settles this exchange; any other reply is ignored
                            // and the wait keeps running until the 30 s timeout.
                            if (ack instanceof WifiListAck) {
                                if (ack.getStatus() == 0) {
                                    ToastUtils.show("添加WIFI成功");
                                    doHandleSucc((WifiListAck) ack);
                                    mAllList = ((WifiListAck) ack).getWifiList();
                                    LogUtils.debug("添加WIFI成功"+mAllList);
                                    // Asks for the currently joined SSID right from this callback,
                                    // over the same connection, so the list can be shown with it
                                    // first.
                                    wifiGetConnect(mAllList);
                                } else {
                                    showAutoDismissDialog("获取wifi列表失败");
                                    dismissProgressDialog();
                                    ToastUtils.show("添加wifi失败-无法找到该门锁");

                                }
                                // Signals success only for status 0, so a rejected list also ends
                                // the wait at once rather than after 30 s.
                                waitEvent.signal(ack.getStatus() == 0);
                            }
                        }

                        @Override
                        public void onSendFinish(int status) {
                            // Only -1 (send failed) and 1 (send timed out) are reported; every
                            // other status is left silent.
                            switch (status) {

                                case -1:
                                    dismissProgressDialog();
                                    showAutoDismissDialog(ResourceUtils.getString(R.string.send_cmd_failed));
                                    break;
                                case 1:
                                    dismissProgressDialog();
                                    showAutoDismissDialog(ResourceUtils.getString(R.string.send_cmd_timeout));
                                    break;
                            }
                        }
                    });
                    // 30-second cap; a return of 0 from await counts as done.
                    boolean done = waitEvent.await(30000) == 0;
                    if (done) {
                        LogUtils.debug("添加wifi成功");

                    } else if (result == 1) {
                        LogUtils.debug("发送无响应！");
                        dismissProgressDialog();
                        showAutoDismissDialog(ResourceUtils.getString(R.string.locker_not_response));
                    } else {
                        LogUtils.debug("发送失败：" + waitEvent.getMessage());
                        showAutoDismissDialog(ResourceUtils.getString(R.string.locker_not_response));
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }
                    // Returning here skips the toast at the end, which is kept for connection
                    // failures.
                    return;
                } else if (result == 1) {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(AnalyticsEvents.NOT_FOUND_DEVICE, null);
                    doHandleFailed(getString(R.string.ble_error_not_found_device));
                    message = "添加wifi失败-无法找到该门锁";
                } else {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(AnalyticsEvents.INIT_FAILED, null);
                    doHandleFailed(getString(R.string.ble_error_init_failed));
                    message = "添加wifi失败-设置通知失败";
                }
                ToastUtils.show(message);
            }
        }).start();
    }

    /**
     * Posts the dialog with zero delay so worker threads can call it; any exception thrown by
     * showDialog is dropped.
     */
    private void doHandleFailed(final String msg) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showDialog(msg);
                } catch (Exception e) {

                }

            }
        }, 0);
    }

    /**
     * Only logs the received list; the list itself is stored by the caller.
     */
    private void doHandleSucc(final WifiListAck ack) {

        LogUtils.debug("BleAckSelectWifiAck:" + ack.getWifiList() + ", ");
    }
    /**
     * Worker-thread entry point for dialogs: the message is posted through postDelayed with zero
     * delay and shown by showDialog.
     */
    private void showAutoDismissDialog(final String msg) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showDialog(msg);

            }
        }, 0);
    }

    /**
     * Builds the password dialog inside a posted runnable. Each call reassigns commentTextView and
     * see, so the positive button reads the field of the most recently built dialog.
     */
    private void showSetLockerCommentDialog(final WiFiInfo result, final BleDevice mBle) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogBuilder2 builder = new DialogBuilder2(InstallGatewayWifiActivity.this);
                builder.setLayout(R.layout.add_wifi_set_comemnt_dialog_contment);
                builder.setTitle(R.string.complete);
                builder.setMessage(result.getSsId());
                final Dialog alertDialog = builder.build();
                commentTextView = (TextView) alertDialog.findViewById(R.id.locker_comment);

                see= alertDialog.findViewById(R.id.see);
                // Switches the field to a visible-password input type so the typed password can be
                // read; nothing here switches it back.
                see.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        commentTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                });

                // Shows progress and moves the send to a background thread, so the click handler
                // returns at once.
                builder.setPositiveListener(new DialogBuilder2.DialogClickListener() {
                    @Override
                    public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                        showProgressDialogIntederminate(false);
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                String passwd = commentTextView.getText().toString();
                                // Example: SSID "Home" and password "abc" give "Home,abc\r\n",
                                // which is 10 bytes in an ASCII-compatible charset.
                                String statusAll=one+","+passwd+"\r\n";
                                // setWifiPsswd starts its own thread too, so this outer thread
                                // ends right after the call.
                                setWifiPsswd(statusAll,mBle);
                                LogUtils.debug("passwd:***");
                            }
                        }).start();

                        return true;
                    }
                });
                alertDialog.show();

            }
        });
    }

    /**
     * 返回获取wifi情况
     * @param ack
     */
    private void doHandleSuccstatus(final WifiLinkStatusAck ack) {

        // Only logs the link status; the caller decides on success or retry.
        LogUtils.debug("BleAckSelectWifiAck:" + ack.getLinkStatus() + ",");
    }

    /**
     * Connects again before sending, because wifiGetConnect resets the service after showing the
     * list. The payload's byte length goes to BleCmd.setWifiPwd with the bytes, taken in the
     * platform default charset via getBytes.
     */
    public void setWifiPsswd(final String statusAll, final BleDevice mBle) {

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        String message;
                        int result = BleInterface.connect(mGatewayType, mBleService, mBle);
                        if (result == 0) {

                            BleCmd.setAddress(DateUtils.toBytes(mBle.getLockNo()));
                            int len = statusAll.getBytes().length;
                            mCmd = statusAll.getBytes();
                            byte[] cmd = BleCmd.setWifiPwd(len, mCmd);
                            final SyncWaiter waitEvent = new SyncWaiter();
                            waitEvent.prepare();
                            BleInterface.send(mBleService, cmd, new BleCallback() {
                                @Override
                                public void onDataReceived(String scanAddress, byte[] data) {
                                    BleCmdAck ack = BleCmd.parseAck(mGatewayType, data);
                                    if (ack instanceof SetWifiPasswordAck) {
                                        if (ack.getStatus() == 0) {
                                            ToastUtils.show("设置WIFI密码成功");

                                            // Deadline = now + 30000 ms. It is saved to
                                            // preferences because setWifiPsswdStatus reads it back
                                            // on each poll.
                                            startTime = System.currentTimeMillis() + 30000;
                                            PreferenceUtils.put("startTime", startTime);
                                            // Polling starts from the reply callback; the outer
                                            // thread's wait ends separately through the signal
                                            // below.
                                            setWifiPsswdStatus(mBle);

                                        } else {
                                            dismissProgressDialog();
                                            ToastUtils.show("设置WIFI密码失败-无法找到该门锁");
                                        }
                                        waitEvent.signal(ack.getStatus() == 0);
                                    }
                                }
                            });
                            // On timeout or a non-zero status, progress is dismissed and the
                            // method returns without the final toast.
                            boolean done = waitEvent.await(30000) == 0;
                            if (done) {
                                message = "设置WIFI密码成功";
                            } else {
                                dismissProgressDialog();
                                return;
                            }
                        } else if (result == 1) {
                            dismissProgressDialog();
                            StatisticUtil.onEvent(AnalyticsEvents.NOT_FOUND_DEVICE, null);
                            doHandleFailed(getString(R.string.ble_error_not_found_device));
                            message = "设置WIFI密码失败-无法找到该门锁";
                        } else {
                            dismissProgressDialog();
                            StatisticUtil.onEvent(AnalyticsEvents.INIT_FAILED, null);
                            doHandleFailed(getString(R.string.ble_error_init_failed));
                            message = "设置WIFI密码失败-设置通知失败";
                        }
                        ToastUtils.show(message);
                    }
                }
        ).start();
    }

    /**
     * Queries the link status over the existing connection without reconnecting or awaiting its
     * waiter. A reply that is neither 0 nor 1 schedules another call 3000 ms later until the saved
     * deadline passes, so a 30 s window allows about ten polls.
     */
    public void setWifiPsswdStatus(final BleDevice mBle) {

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The address is set again because each poll runs on a new thread and
                        // builds its own command.
                        BleCmd.setAddress(DateUtils.toBytes(mBle.getLockNo()));
                        byte[] cmd = BleCmd.queryWifiLinkStatus();
                        final SyncWaiter waitEvent = new SyncWaiter();
                        waitEvent.prepare();
                        BleInterface.send(mBleService, cmd, new BleCallback() {
                            @Override
                            public void onDataReceived(String scanAddress, byte[] data) {
                                BleCmdAck ack = BleCmd.parseAck(mGatewayType, data);

                                if (ack instanceof WifiLinkStatusAck) {
                                    if (ack.getStatus() == 0) {

                                        ToastUtils.show("获取WIFI状态成功");
                                        doHandleSuccstatus((WifiLinkStatusAck) ack);
                                        // Link status 0 or 1 is taken as joined: the success toast
                                        // shows and result 0 is sent to the device, which ends the
                                        // polling.
                                        if(((WifiLinkStatusAck)ack).getLinkStatus()==0||((WifiLinkStatusAck)ack).getLinkStatus()==1){
                                            ToastUtils.show("设置WIFI密码成功");
                                            doSetOpWfiResult(0);
                                            return;
                                        }
                                        // Falls back to 1L when nothing is saved, a time already
                                        // in the past, so polling stops after this reply.
                                        long endTime = PreferenceUtils.getLong("startTime", 1L);
                                        // Example: deadline T+30000 and a reply at T+9000 means
                                        // another poll is scheduled 3000 ms later.
                                        if (System.currentTimeMillis()<endTime){
                                            // keep polling the link status until the deadline
                                            postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setWifiPsswdStatus(mBle);
                                                }
                                            }, 3000);
                                            return;
                                        }
                                        // Past the deadline the failure dialog shows, then control
                                        // falls through to the toast and dismissal below, as for a
                                        // non-zero status.
                                        showAutoDismissDialog("设置WIFI密码失败");
                                    }

                                    ToastUtils.show("设置WIFI密码失败-无法找到该门锁");
                                    dismissProgressDialog();
                                }
                            }
                        });
                    }
                }
        ).start();
    }

    /**
     * Sends queryWifiSSIDNow over the connection that setWifi opened; it is called from the
     * WifiListAck callback and shares its list object.
     */
    public void wifiGetConnect(final ArrayList list){
        final SyncWaiter waitEvent = new SyncWaiter();
        waitEvent.prepare();
        byte[] cmd = BleCmd.queryWifiSSIDNow();
        BleInterface.send(mBleService, cmd, new BleCallback() {
            @Override
            public void onDataReceived(String scanAddress, byte[] data) {
                BleCmdAck ack = BleCmd.parseAck(mGatewayType, data);
                // Replies that BleCmd.parseAck cannot parse (null) are skipped without ending the
                // exchange.
                if (ack == null) {
                    return;
                }
                if (ack instanceof BleAckWifiConnect) {
                    waitEvent.signal(ack.getStatus() == 0);
                    // Statuses 0 and 1 both carry a current SSID, but only status 0 signals
                    // success to the waiter above.
                    if (ack.getStatus() == 0||ack.getStatus() == 1) {
                        Ssid = ((BleAckWifiConnect) ack).getTSsid();
                        LogUtils.debug("getSsid"+Ssid);
                        mWifiAdapters.setCurrentWifi(Ssid);
                        // Index 0 places the joined network first, e.g. [A, B] with current C
                        // becomes [C, A, B].
                        list.add(0, Ssid);
                        LogUtils.debug("list.length"+String.valueOf(list));

                    }
                    // The adapter is refreshed after 500 ms, while the progress dismissal and
                    // service reset below are posted at 200 ms.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mWifiAdapters.setWifiList(list);
                            mWifiAdapters.notifyDataSetChanged();
                        }
                    }, 500);

                    // The service is reset once the list is shown, so later steps must reconnect,
                    // as setWifiPsswd does.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            mBleService.reset();
                        }
                    }, 200);

                }
            }

            @Override
            public void onSendFinish(int status) {
                switch (status) {

                    case -1:
                        dismissProgressDialog();
                        showAutoDismissDialog(ResourceUtils.getString(R.string.send_cmd_failed));
                        break;
                    case 1:
                        dismissProgressDialog();
                        showAutoDismissDialog(ResourceUtils.getString(R.string.send_cmd_timeout));
                        break;
                }
            }
        });

    }



    /*
    设置运行结果
     */
    public void doSetOpWfiResult(final int result) {
        // Sends the outcome code to the device and shows the device's reply; a separate thread
        // waits up to 30 s so the calling callback is not blocked.
        final SyncWaiter mPowerWaitEvent = new SyncWaiter();
        byte[] cmd = BleCmd.setWifiResult(result);
        mPowerWaitEvent.prepare();
        BleInterface.send(mBleService, cmd, new BleCallback() {
            @Override
            public void onDataReceived(String s, byte[] bytes) {
                // Parses with BleInterface.mType instead of mGatewayType.
                BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, bytes);
                if (ack instanceof SetWifiResultAck) {
                    dismissProgressDialog();
                    mPowerWaitEvent.signal(ack.getStatus() == 0);
                    String message = ack.getStatus() == 0 ? "设置成功" : "设置失败";

                    showAutoDismissDialog(message);
                }
            }
        });
        // When await returns 1, the same failure dialog is shown as for a non-zero
        // acknowledgement.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mPowerWaitEvent.await(30000) == 1) {
                    dismissProgressDialog();
                    showAutoDismissDialog("设置失败");
                }
            }
        }).start();
    }

    /**
     * 移除重复的数据
     * @param list
     * @return
     */
    public ArrayList method(ArrayList list) {
        // Keeps the first occurrence of each element in its original order, comparing with equals
        // through contains; e.g. [a, b, a, c] becomes [a, b, c].
        ArrayList newList = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            // contains scans the whole new list for every element, so the cost grows with the
            // square of the list length.
            if (!newList.contains(obj)) {
                newList.add(obj);
            }
        }
        return newList;
    }

}
