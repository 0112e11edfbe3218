/*
 * Connects over BLE to the lock of one stored key, lists the Wi-Fi networks the lock can see with
 * its current network first, and sends the network name and password the user enters. After the
 * service binds, setWifi fetches the list and wifiGetConnect fetches the current network and fills
 * the adapter. A row tap runs showSetLockerCommentDialog, then setWifiPsswd, then
 * setWifiPassworddStatus, which polls every 3 s until a deadline saved in preferences, then
 * doSetOpWfiResult. Worker threads block on a SyncWaiter that the BLE callbacks signal, and all
 * steps share mBleService, mKey and the tapped SSID in "one".
 */
package cn.lorbevio.locker.old.locker.wifi;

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

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.wifi.WiFiInfo;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.WifiListAck;
import cn.lorbevio.locker.ble.cmd.ack.SetWifiPasswordAck;
import cn.lorbevio.locker.ble.cmd.ack.WifiLinkStatusAck;
import cn.lorbevio.locker.ble.cmd.ack.SetWifiResultAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckWifiConnect;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.base.utils.DialogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.afollestad.materialdialogs.DialogAction;

import java.util.ArrayList;

public class InstallWifiActivity extends OldBaseActivity {

    /**
     * Read from the "extra" bundle under "PARAM_KEY_ID"; mKey is looked up from it in onCreate and
     * again on every onResume.
     */
    private String mKeyId;
    private Key mKey;
    ListView mWifiList;
    /**
     * Replaced, not merged, by each successful scan, then reordered in place by wifiGetConnect.
     */
    ArrayList<WiFiInfo> mAllList = new ArrayList<WiFiInfo>();
    /**
     * The adapter also keeps the lock's current network (setSsidAdpter), which the row click uses
     * to ignore taps on that network.
     */
    private WifiAdapters mWifiAdapters = new WifiAdapters(this);

    private BleService mBleService = null;
    /**
     * Set right after bindService so that onDestroy unbinds at most once.
     */
    private boolean serviceBound = false;
    /**
     * Set when init's delayed start runs before the service has connected.
     */
    private boolean mScanPending = false;
    /**
     * The service's scan is stopped and its state reset before any command is sent; a scan
     * deferred by init starts from here.
     */
    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();
            mBleService.stopScan();
            mBleService.reset();
            if (mScanPending) {
                mScanPending = false;
                setWifi();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }
    };

    /**
     * Bytes of the last "ssid,password\r\n" payload sent to the lock.
     */
    private byte[] mCmd = null;
    /**
     * Deadline in epoch milliseconds: 15 s after the lock accepts the password. It is also saved
     * under "startTime", which the status poll reads back.
     */
    long startTime;
    /**
     * Network the lock reports as currently connected, set by wifiGetConnect.
     */
    private WiFiInfo ssid;
    /**
     * SSID of the last tapped row, read by the password dialog's positive button.
     */
    String one;

    /**
     * Posts to the UI thread because the callers run on worker threads.
     */
    private void doHandleFailed(final String result) {
        runOnUiThread(() -> showErrorDialog(result));
    }

    private void doHandleSucc(WifiListAck result) {
        Logger.debug("BleAckSelectWifiAck:" + result.getWifiList() + ", ");
    }

    private void doHandleSuccstatus(WifiLinkStatusAck result) {
        Logger.debug("BleAckSelectWifiAck:" + result.getLinkStatus() + ",");
    }

    protected void showErrorDialog(String result) {
        showDialog(result);
    }

    private void showInfoDialog(String result) {
        showDialog(result);
    }

    /**
     * Runs on a new thread. A connect result of 0 leads to the list query, 1 means the lock was
     * not found, and any other value takes the second failure branch. Each failure dismisses the
     * progress dialog, logs a statistic event and shows an error.
     */
    private void setWifi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String msg = "";
                int connect = BleInterface.connect(mKey.getLockerType(), mBleService, mKey);
                if (connect == 0) {
                    // The lock number comes from this key and is set before the query bytes are
                    // built.
                    BleCmd.setLockerNo(ByteUtils.ipToInt(mKey.getLockerNo()));
                    //查询WIFI列表
                    byte[] bytes = BleCmd.queryWifiSSID();
                    // Initialised before the send, so a reply that arrives quickly can still
                    // signal it.
                    final SyncWaiter waitEvent = new SyncWaiter();
                    waitEvent.init();
                    BleInterface.send(mBleService, bytes, new BleCallback() {
                        @Override
                        public void onDataReceived(String mac, byte[] result) {
                            // Replies of other types are ignored and the waiter keeps waiting. On
                            // success the progress dialog stays open until wifiGetConnect closes
                            // it.
                            BleCmdAck cmdAck = BleCmd.parseAck(mKey.getLockerType(), result);
                            if (cmdAck instanceof WifiListAck) {
                                if (cmdAck.getStatus() == 0) {
                                    Logger.debug("添加WIFI成功");
                                    WifiListAck wifiListAck = (WifiListAck) cmdAck;
                                    doHandleSucc(wifiListAck);
                                    mAllList = wifiListAck.getWifiList();
                                    Logger.debug("添加WIFI成功" + mAllList);
                                    wifiGetConnect(mAllList);
                                } else {
                                    showAutoDismissDialog("获取WiFi列表失败");
                                    dismissProgressDialog();
                                    Logger.debug("添加wifi失败-无法找到该门锁");
                                }
                                // A status of 0 signals success; waitSignal below treats a return
                                // of 0 as success.
                                waitEvent.setSignal(cmdAck.getStatus() == 0);
                            }
                        }
                    });
                    // Blocks this worker thread for up to 30 s; any other return closes the
                    // progress dialog.
                    if (waitEvent.waitSignal(30 * 1000) == 0) {
                        msg = "添加wifi成功";
                    } else {
                        dismissProgressDialog();
                        msg = "setWifi()扫描wifi失败";
                    }
                } else if (connect == 1) {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(StatisticsUtils.syncTime_not_side, null);
                    doHandleFailed(getString(R.string.not_found_locker));
                    msg = "添加wifi失败-无法找到该门锁";
                } else {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(StatisticsUtils.syncTime_not_connect_locker, null);
                    doHandleFailed(getString(R.string.not_found_locker_close));
                    msg = "添加wifi失败-设置通知失败";
                }
                Logger.debug(msg);
            }
        }).start();
    }

    /**
     * Posts showInfoDialog to the UI thread so worker and BLE callback threads can call it.
     */
    private void showAutoDismissDialog(String msg) {
        runOnUiThread(() -> showInfoDialog(msg));
    }

    /**
     * Builds the password dialog in a posted Runnable, with the tapped SSID as its title. The
     * positive button builds the payload and hands it to setWifiPsswd.
     */
    private void showSetLockerCommentDialog(WiFiInfo result) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogUtils builder = new DialogUtils(InstallWifiActivity.this);
                builder.setCustomizeView(R.layout.add_wifi_dialog);
                builder.positiveText(R.string.string_sure_submit);
                builder.title(result.getSsId());
                Dialog dialog = builder.build();
                // Kept in a field so that the positive-button callback can read the typed
                // password.
                commentTextView = (TextView) dialog.findViewById(R.id.edt_passwrod_1);
                passwordVisibilityButton = dialog.findViewById(R.id.see);
                passwordVisibilityButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only switches the field to visible text; no code here switches it back.
                        commentTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                });
                builder.onPositive(new DialogUtils.ButtonCallback() {
                    @Override
                    public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                        // Shown before sending. setWifiPsswd, the status poll or doSetOpWfiResult
                        // dismisses it on each outcome.
                        showProgressDialogIntederminate(false);
                        String passwd = commentTextView.getText().toString();
                        // The tapped SSID stored in "one" is split on "\r": the part after the
                        // first "\r" becomes the name sent to the lock, and an SSID without one
                        // is sent whole. For example, "x\rHome" or "Home" with password "pw" give
                        // "Home,pw\r\n". An empty "one" sends an empty name.
                        String[] day = new String[0];
                        if (!TextUtils.isEmpty(one)) {
                            day = one.split("\r");
                        }
                        String oned = day.length == 0 ? "" : day.length == 1 ? day[0] : day[1];
                        String statusAll = oned + "," + passwd + "\r\n";
                        setWifiPsswd(statusAll);
                        return true;
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Sends setWifiResult(result) to the lock; it is called with 0 once the link status is 0 or 1.
     * The callback dismisses the progress dialog, signals the waiter and shows success or failure
     * by ack status. A separate thread waits up to 30 s.
     */
    public void doSetOpWfiResult(final int result) {
        SyncWaiter mPowerWaitEvent = new SyncWaiter();
        byte[] cmd = BleCmd.setWifiResult(result);
        mPowerWaitEvent.init();
        BleInterface.send(mBleService, cmd, new BleCallback() {
            @Override
            public void onDataReceived(String mac, byte[] bs) {
                // Parsed with BleInterface.mType, not with the key's locker type as the other
                // callbacks do.
                BleCmdAck cmdAck = BleCmd.parseAck(BleInterface.mType, bs);
                if (!(cmdAck instanceof SetWifiResultAck)) {
                    return;
                }
                dismissProgressDialog();
                mPowerWaitEvent.setSignal(cmdAck.getStatus() == 0);
                if (cmdAck.getStatus() == 0) {
                    showAutoDismissDialog("设置成功");
                } else {
                    showAutoDismissDialog("设置失败");
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A return of 1 is handled as failure: the dialog closes and a failure message is
                // shown.
                if (mPowerWaitEvent.await(30000) == 1) {
                    dismissProgressDialog();
                    showAutoDismissDialog("设置失败");
                }
            }
        }).start();
    }

    TextView commentTextView;
    View passwordVisibilityButton;

    /**
     * Called from onCreate only when the key exists. It wires the row click, starts the first scan
     * after 1 s and lets the button run the scan again.
     */
    public void init() {
        setTitle(R.string.locker);
        View addLocker = findViewById(R.id.btn);
        mWifiList = (ListView) findViewById(R.id.addwifilist);
        mWifiList.setAdapter(mWifiAdapters);
        mWifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                WiFiInfo currentWifi = mWifiAdapters.getSsidAdpter();
                // Rows are matched by exact SSID equality, so tapping the lock's current network
                // does nothing.
                if (currentWifi != null && currentWifi.getSsId().equals(mWifiAdapters.getItem(position).getSsId())) {
                    return;
                }
                WiFiInfo item = mWifiAdapters.getItem(position);
                // The raw SSID is kept; the dialog later splits it on "\r".
                one = item.getSsId();
                showSetLockerCommentDialog(item);
            }
        });
        // Stays up until the scan finishes or fails.
        showProgressDialogIntederminate(false);
        // setWifi uses mBleService, which is only assigned once the binding started in onResume
        // connects. If it has not connected after 1 s, the scan starts once it does.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBleService == null) {
                    mScanPending = true;
                    return;
                }
                setWifi();
            }
        }, 1000);
        // A rescan shows the progress dialog, then calls setWifi, which starts its own thread, so
        // the posted call does not block the UI.
        addLocker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showProgressDialogIntederminate(false);
                runOnUiThread(() -> setWifi());
            }
        });

    }

    /**
     * Returns a new list without duplicates by equals(), keeping the first of each in order; [a,
     * b, a] gives [a, b]. A null or empty input gives an empty list.
     */
    public ArrayList method(ArrayList list) {
        ArrayList newList = new ArrayList();
        if (list != null && list.size() != 0) {
            for (Object object : list) {
                if (!newList.contains(object)) {
                    newList.add(object);
                }
            }
        }
        return newList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this extra or its key id, mKey stays null and init never runs, so the screen
        // stays empty.
        Bundle param = getIntent().getBundleExtra("extra");
        if (param != null) {
            mKeyId = param.getString("PARAM_KEY_ID");
        }
        setContentView(R.layout.activity_install_wifi);
        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }
        if (mKey != null) {
            init();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
        // The key is fetched again on each resume, and the screen closes if it no longer exists.
        if (mKeyId != null) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
            if (mKey == null) {
                finish();
                return;
            }
        }

        // Binding only while no service is connected; onServiceConnected then assigns mBleService.
        if (mBleService == null) {
            Intent intent = new Intent(this, BleService.class);
            bindService(intent, mConn, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Polls the lock's Wi-Fi link status on a new thread. A status of 0 or 1 counts as success and
     * reports 0 through doSetOpWfiResult. Any other status retries 3 s after each reply until the
     * saved deadline passes, then shows a failure. With a 15 s deadline this gives about five or
     * six attempts.
     */
    public void setWifiPassworddStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BleCmd.setLockerNo(ByteUtils.ipToInt(mKey.getLockerNo()));
                byte[] bytes = BleCmd.queryWifiLinkStatus();
                final SyncWaiter waitEvent = new SyncWaiter();
                waitEvent.init();
                BleInterface.send(mBleService, bytes, new BleCallback() {

                    @Override
                    public void onDataReceived(String mac, byte[] result) {
                        BleCmdAck wifiLinkStatusAck = BleCmd.parseAck(mKey.getLockerType(), result);
                        if (wifiLinkStatusAck instanceof WifiLinkStatusAck) {
                            if (wifiLinkStatusAck.getStatus() == 0) {
                                Logger.debug("获取WIFI状态成功");
                                WifiLinkStatusAck wifi = (WifiLinkStatusAck) wifiLinkStatusAck;
                                doHandleSuccstatus(wifi);
                                if (wifi.getLinkStatus() == 0 || wifi.getLinkStatus() == 1) {
                                    Logger.debug("设置WIFI密码成功");
                                    doSetOpWfiResult(0);
                                } else {
                                    // The default of 1 means that with no saved deadline the first
                                    // non-success status fails at once.
                                    long l = PreferenceUtils.getLong("startTime", 1);
                                    long now = System.currentTimeMillis();
                                    if (now < l) {
                                        // keep polling until the deadline stored after sending the password
                                        postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                setWifiPassworddStatus();
                                            }
                                        }, 3000);
                                    } else {
                                        showAutoDismissDialog("设置WIFI密码失败");
                                        Logger.debug("设置WIFI密码失败-无法找到该门锁");
                                        dismissProgressDialog();
                                    }
                                }
                            } else {
                                Logger.debug("设置WIFI密码失败-无法找到该门锁");
                                dismissProgressDialog();
                            }
                        }
                    }
                });
            }

        }).start();
    }

    /**
     * Sends the "ssid,password\r\n" payload after connecting, using the same connect result codes
     * as setWifi. When the lock accepts it, the code saves a deadline 15 s ahead and starts the
     * status poll.
     */
    public void setWifiPsswd(String statusAll) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String msg = "";
                int connect = BleInterface.connect(mKey.getLockerType(), mBleService, mKey);
                if (connect == 0) {
                    BleCmd.setLockerNo(ByteUtils.ipToInt(mKey.getLockerNo()));

                    // Byte length in the platform default charset, so a character can count as
                    // more than one byte; "Home,pw\r\n" gives 9.
                    int two = statusAll.getBytes().length;
                    mCmd = statusAll.getBytes();
                    byte[] bytes = BleCmd.setWifiPwd(two, mCmd);
                    final SyncWaiter waitEvent = new SyncWaiter();
                    waitEvent.init();
                    BleInterface.send(mBleService, bytes, new BleCallback() {
                        @Override
                        public void onDataReceived(String mac, byte[] result) {
                            BleCmdAck cmdAck = BleCmd.parseAck(mKey.getLockerType(), result);
                            if (cmdAck instanceof SetWifiPasswordAck) {
                                if (cmdAck.getStatus() == 0) {
                                    Logger.debug("设置WIFI密码成功");
                                    // The poll reads this deadline back from preferences, not from
                                    // the field.
                                    startTime = System.currentTimeMillis() + 15 * 1000;
                                    PreferenceUtils.setLong("startTime", startTime);
                                    setWifiPassworddStatus();
                                } else {
                                    dismissProgressDialog();
                                    Logger.debug("设置WIFI密码失败-无法找到该门锁");
                                    showAutoDismissDialog("设置WIFI密码失败");
                                }
                                waitEvent.setSignal(cmdAck.getStatus() == 0);
                            }
                        }
                    });
                    // A timeout or a rejected payload closes the progress dialog and returns
                    // without logging.
                    if (waitEvent.waitSignal(30 * 1000) != 0) {
                        dismissProgressDialog();
                        return;
                    }
                    msg = "设置WIFI密码成功";
                } else if (connect == 1) {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(StatisticsUtils.syncTime_not_side, null);
                    doHandleFailed(getString(R.string.not_found_locker));
                    msg = "设置WIFI密码失败-无法找到该门锁";
                } else {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(StatisticsUtils.syncTime_not_connect_locker, null);
                    doHandleFailed(getString(R.string.not_found_locker_close));
                    msg = "设置WIFI密码失败-设置通知失败";
                }
                Logger.debug(msg);
            }
        }).start();
    }

    /**
     * Asks the lock which network it is on. On status 0 or 1, every list entry with the same
     * trimmed SSID is removed and the reported network is put first. The list is then posted to
     * the adapter.
     */
    public void wifiGetConnect(ArrayList<WiFiInfo> list) {
        byte[] bytesSSID = BleCmd.queryWifiSSIDNow();
        BleInterface.send(mBleService, bytesSSID, new BleCallback() {
            @Override
            public void onDataReceived(String mac, byte[] bs) {
                BleCmdAck cmdAckSSID = BleCmd.parseAck(mKey.getLockerType(), bs);
                if (cmdAckSSID == null) {
                    return;
                }
                if (cmdAckSSID instanceof BleAckWifiConnect) {
                    if (cmdAckSSID.getStatus() == 0 || cmdAckSSID.getStatus() == 1) {
                        BleAckWifiConnect ack = (BleAckWifiConnect) cmdAckSSID;
                        ssid = ack.getTSsid();
                        mWifiAdapters.setSsidAdpter(ssid);
                        Logger.error("已连接的 WiFi 名称：" + ssid.getSsId());
                        // Stepping i back after a removal re-checks the element that moved into
                        // place. With Home connected, [A, Home, Home] becomes [Home, A].
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getSsId().trim().equals(ssid.getSsId().trim())) {
                                list.remove(i);
                                i--;
                            }
                        }
                        list.add(0, ssid);//将当前链接WiFi填加到第一个
                    }
                    // Also runs when the status is neither 0 nor 1, and then shows the list
                    // unchanged.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mWifiAdapters.addKeys(list);
                            mWifiAdapters.notifyDataSetChanged();
                        }
                    }, 500);
                    // Runs at 200 ms, before the 500 ms list update, so the dialog closes and the
                    // service resets before the rows appear.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            mBleService.reset();
                        }
                    }, 200);
                }
            }
        });
    }

}
