/*
 * Scans over Bluetooth LE for nearby gateway devices, asks a server whether each one is already
 * installed, and lists the results so the user can open the add screen for gateways that are not.
 * Binding BleService in onResume leads to init, which wires the views and starts the first scan.
 * The scan callback queues each new gateway number in mGatewayNotHandled. A self-reposting
 * runnable sends queued numbers to the node-status endpoint on a background thread, and the
 * replies fill mGatewayDevices and mGatewayInstalled, which the list adapter reads.
 * ScanLockerThread drives a 30-second progress ring and stops the scan when it runs out.
 */
package cn.lorbevio.locker.newble.gateway;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleScanCallback;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.ConfirmDialog;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.locker.manager.LockerManager;
import cn.lorbevio.locker.widget.RoundProgressBar;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class InstallGatewayActivity extends BaseActivity {
    private TextView mScanText;
    private Button mScanBtn;
    private RoundProgressBar mProgress;
    private TextView mProgressPercent;
    private ListView mLockerListView;
    private ScanLockerThread mScanningThread;
    /**
     * True from startScanLocker until stopScanLocker; it decides what the scan button does and
     * whether the status runnable keeps reposting itself.
     */
    private boolean mScanningLocker = false;

    private BleService mBleService = null;
    /**
     * Set as soon as bindService is called, not when the connection arrives; onDestroy unbinds
     * only when it is set and clears it first, so unbindService runs at most once.
     */
    private boolean serviceBound = false;

    /**
     * init runs only once the binder arrives, so the views, click listeners and the first scan all
     * wait for the service to be bound.
     */
    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();
            InstallGatewayActivity.this.init();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The scan connection callback is cleared before the reference is dropped, so the
            // service no longer calls back into this activity.
            mBleService.setConnectCallback(null);
            mBleService = null;
        }
    };
    /**
     * On success, the comment dialog is shown for the new key and the preference
     * LockerListActivity.KEY_UPDATE is set to 1. On failure, the service is reset before the
     * message is shown with a retry button.
     */
    private LockerManager.LockerManagerCallback mInstallCallback = new LockerManager.LockerManagerCallback() {
        @Override
        public void onSucc(Key key) {
            showSetLockerCommentDialog(key);
            PreferenceUtils.putInt("LockerListActivity.KEY_UPDATE", 1);
        }

        @Override
        public void onFailed(String message) {
            mBleService.reset();
            showInfoDialog(message);
        }


    };

    /**
     * Each run starts a fresh background thread for the status query, because
     * getLockerInstalledStatus starts a network request. It then schedules itself 3000 ms later
     * while a scan is running or numbers still wait in the queue. removeDelayed is called before
     * postDelayed to drop a copy that is already queued.
     */
    private Runnable mGatewayInstalledRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getLockerInstalledStatus();
                }
            }).start();

            synchronized (mGatewayInstalledRunnable) {
                if (mScanningLocker || mGatewayNotHandled.size() > 0) {
                    removeDelayed(mGatewayInstalledRunnable);
                    postDelayed(mGatewayInstalledRunnable, 3000);
                }
            }
        }
    };

    /**
     * Maps a lock number to its scanned device; status replies carry only numbers, so this map
     * turns them back into devices for the list.
     */
    private HashMap<String, BleDevice> mAllLockerGateway = new HashMap<>();
    /**
     * Server answer per lock number. A number that has a key here is left out of later status
     * requests.
     */
    private HashMap<String, Boolean> mGatewayInstalled = new HashMap<>();
    /**
     * Backing list for the adapter. It grows only when a status reply arrives, so a gateway is
     * shown only after the server has answered for it.
     */
    private ArrayList<BleDevice> mGatewayDevices = new ArrayList<>();
    /**
     * Lock numbers waiting for a status request. Written on the main thread and read on the query
     * thread, so it is only touched while holding the activity's monitor.
     */
    private ArrayList<String> mGatewayNotHandled = new ArrayList<>();
    /**
     * Lock numbers whose status request is in flight.
     */
    private ArrayList<String> mGatewayInHandling = new ArrayList<>();

    private int MAX_PROGRESS = 360;
    private float DURATION = 30000;
    /**
     * 30000f / 360 = 83.33, truncated to 83 ms per step, so 360 steps sleep about 29.9 s in total,
     * plus the time the work takes.
     */
    private int INTERVAL = (int) (DURATION / MAX_PROGRESS); //毫秒

    private LockerListAdapter mLockerAdapter = new LockerListAdapter();
    /**
     * Lock numbers, as ints, already seen in this activity. The set is never cleared, so a
     * restarted scan does not add a device that was already seen.
     */
    private HashSet<Integer> mScannedLockerIds = new HashSet<>();

    private BleScanCallback mBleScanCallback = new BleScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, final BleDevice bleDevice) {
            if (bleDevice == null) {
                return;
            }

            //过滤其他设备的
            int deviceId = bleDevice.getLockNoInt();
            bleDevice.getLockerType();
            if (!mScannedLockerIds.contains(deviceId)) {
                mScannedLockerIds.add(deviceId);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bleDevice.getLockerType() == 160) {
                            LogUtils.log("bleDevice.getLockerType()" + bleDevice.getLockerType());
                            mAllLockerGateway.put(bleDevice.getLockNo(),bleDevice);
                            // Uses the same monitor as the synchronized getLockerInstalledStatus
                            // and the HTTP callbacks, so adding a number cannot interleave with a
                            // request being built or re-queued.
                            synchronized (InstallGatewayActivity.this) {
                                mGatewayNotHandled.add(bleDevice.getLockNo());
                            }
                            mLockerAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_install_gateway);
        setTitle(R.string.install_gateway_title);

    }

    @Override
    protected void onDestroy() {
        // Cancels the progress thread, stops scanning and detaches the callback before unbinding,
        // so no scan result or progress step reaches a destroyed activity.
        super.onDestroy();
        if (mScanningThread != null) {
            mScanningThread.cancel();
        }
        if (null != mBleService) {
            mBleService.stopScan();
            mBleService.setConnectCallback(null);
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(mConn);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Binds only while no service is held, so coming back from the add screen does not bind
        // again or rerun init.
        if (null == mBleService) {
            bindService(new Intent(this, BleService.class), mConn, BIND_AUTO_CREATE);
            serviceBound = true;
        }

    }

    /**
     * Runs on a background thread while holding the activity's monitor. It joins each queued
     * number that has no stored answer into a comma list: for a queue [A, B] with A already known,
     * it builds "B," and sends "B". When that list is not empty, the whole queue moves to
     * in-handling and is cleared. If every queued number is already known, nothing is sent and the
     * queue is left as is.
     */
    private synchronized void getLockerInstalledStatus() {
        if (mGatewayNotHandled.size() > 0) {
            String url = ApiUrls.NODE_STATUS_URL;
            final RequestParams params = new RequestParams(url);
            String nolist = "";
            Iterator<String> iterator = mGatewayNotHandled.iterator();
            while (iterator.hasNext()) {
                String nodeNo = iterator.next();
                if (!mGatewayInstalled.containsKey(nodeNo)) {
                    nolist += nodeNo + ",";
                }
            }
            if (!TextUtils.isEmpty(nolist)) {
                mGatewayInHandling.addAll(mGatewayNotHandled);
                mGatewayNotHandled.clear();
                // A snapshot of the numbers in this request, so both callbacks remove and re-queue
                // exactly these numbers even if later requests add to mGatewayInHandling.
                final ArrayList<String> currentHandling = new ArrayList<>();
                currentHandling.addAll(mGatewayInHandling);
                params.addBodyParameter("node_nos", nolist.substring(0, nolist.length() - 1));
                HttpClient.request(params, new HttpCallback() {

                    @Override
                    public void onSuccess(String response) {
                        ApiResponse result = new ApiResponse(response);
                        // Parses the reply only when the result code is HH0000. Each entry gives
                        // node_no and status; any status other than "00" counts as installed. The
                        // device is appended to the list and its flag stored. A parsing exception
                        // ends the loop but keeps the entries already stored.
                        if ("HH0000".equals(result.getCode())) {
                            try {
                                JSONObject data = result.getJson();
                                JSONArray array = data.getJSONArray("data");
                                for (int i = 0; i < array.size(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    String nodeNo = object.getString("node_no");
                                    boolean installed = !"00".equals(object.getString("status"));
                                    if(installed){
                                        mGatewayDevices.add(mAllLockerGateway.get(nodeNo));
                                    }else{
                                        mGatewayDevices.add(mAllLockerGateway.get(nodeNo));
                                    }
                                    mGatewayInstalled.put(nodeNo, installed);
                                }

                            } catch (Exception e) {

                            }
                        }

                        synchronized (InstallGatewayActivity.this) {
                            mGatewayInHandling.removeAll(currentHandling);
                        }
                        // The adapter refresh is posted to the main thread, because this callback
                        // runs outside the ListView's own work.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mLockerAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onFinished(String response) {
                        synchronized (InstallGatewayActivity.this) {
                            mGatewayInHandling.removeAll(currentHandling);
                            for (String nodeNo : currentHandling) {
                                if (!mGatewayInstalled.containsKey(nodeNo)) {
                                    mGatewayNotHandled.add(nodeNo);
                                }
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * Called from onServiceConnected. It starts a scan right away and blocks clicks on the scan
     * button for 1500 ms, so an early tap does not stop the scan that was just started.
     */
    private void init() {
        mScanText = (TextView) findViewById(R.id.scan_locker_text);
        mScanBtn = (Button) findViewById(R.id.scan_locker_btn);
        mScanBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticUtil.onEvent(AnalyticsEvents.SCAN_LOCKER_CLICK, null);
                if (mScanningLocker) {
                    stopScanLocker();
                } else {
                    startScanLocker();
                }
            }

        });
        // 滚动进度条
        mProgress = (RoundProgressBar) findViewById(R.id.progress);
        mProgress.setMax(MAX_PROGRESS);

        mProgressPercent = (TextView) findViewById(R.id.progress_percent);

        // 网关设备列表
        mLockerListView = (ListView) findViewById(R.id.locker_list);
        mLockerListView.setAdapter(mLockerAdapter);
        mLockerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // getItemId returns the position, so id is the row index here; getItem gives null
                // for an index out of range.
                BleDevice bleDevice = mLockerAdapter.getItem((int) id);
                if (bleDevice == null) {
                    return;
                }

                ArrayList<BleDevice> arrayList = new ArrayList<BleDevice>();
                arrayList.add(bleDevice);

                // Opens AddGatewayCommentActivity only for gateways whose stored flag is false.
                // The bundle carries the lock number, the firmware and hardware versions, the
                // gateway type, and a list holding just this device.
                if(true != mGatewayInstalled.get(mLockerAdapter.getItem((int) id).getLockNo())){
                    Bundle bundle = new Bundle();
                    bundle.putString("LOCKERON",bleDevice.getLockNo());
                    bundle.putInt("FVERSION",bleDevice.getSwVersion());
                    bundle.putInt("HVERSION",bleDevice.getHwVersion());
                    bundle.putShort("GATEWAY_TYPE", bleDevice.getLockerType());
                    bundle.putParcelableArrayList("ARRARY_BLE",arrayList);
                    ActivityUtils.startActivity(InstallGatewayActivity.this, AddGatewayCommentActivity.class,bundle);
                }



            }
        });

        startScanLocker();
        mScanBtn.setClickable(false);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mScanBtn.setClickable(true);
            }
        }, 1500);
    }

    /**
     * Called from the scan thread. The ring is set directly and the percentage text is posted. For
     * example, progress 180 gives 180 * 100 / 360 = 50, using integer math.
     */
    private void setScanProgress(final int progress) {
        mProgress.setProgress(progress);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgressPercent.setText((progress * 100 / MAX_PROGRESS) + "");
            }
        });
    }

    private void showInfoDialog(final String info) {
        // Posted so it can be called from a callback thread. The dialog has only the message and a
        // retry button, and tapping outside closes it.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogBuilder2 builder = new DialogBuilder2(InstallGatewayActivity.this);
                builder.setCancelable(true);
                builder.setContent(info);
                builder.setPositiveText(R.string.add_locker_retry);
                builder.show();
            }
        });
    }

    private void showSetLockerCommentDialog(final Key key) {
        // Builds a dialog whose text field hint is the locker number. An empty entry falls back to
        // that number. When saving the comment succeeds, it opens LockerListActivity and finishes
        // this screen; on failure, it toasts the message and hides the dialog's progress bar.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogBuilder2 builder = new DialogBuilder2(InstallGatewayActivity.this);
                builder.setCustomView(R.layout.install_locker_set_comment_dialog_content);
                builder.setPositiveText(R.string.save);
                final Dialog dialog = builder.build();
                final TextView commentTextView = (TextView) dialog.findViewById(R.id.locker_comment);
                commentTextView.setHint(key.getLockerNo());
                builder.setPositiveListener(new DialogBuilder2.DialogClickListener() {
                    @Override
                    public boolean onClick(@NonNull Dialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction action) {
                            if (commentTextView != null) {
                                String com = commentTextView.getText().toString();
                                if (com.isEmpty()) {
                                    com = key.getLockerNo();
                                }
                                final String comment = com;
                                if (!TextUtils.isEmpty(comment)) {
                                    LockerManager.setLockerComment(key, comment, new LockerManager.LockerManagerCallback() {
                                        @Override
                                        public void onSucc(Key key) {
                                            dialog.dismiss();
                                            ActivityUtils.startActivity(InstallGatewayActivity.this, LockerListActivity.class);
                                            InstallGatewayActivity.this.finish();
                                        }

                                        @Override
                                        public void onFailed(String message) {
                                            showToast("设置网关备注失败：" + message);
                                            dialog.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                                        }
                                    });
                                } else {
                                    showToast("网关备注不能为空！");
                                }
                            }

                        return false;
                    }
                });
                // The posted runnable can run after the activity began closing, so the dialog is
                // shown only while it is not finishing.
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Cancels any earlier progress thread before starting a new one, so two threads never drive
     * the ring. The first status query runs 1000 ms later, and the BLE scan starts only if the
     * service is bound. Swipe-back is turned off while the scan runs.
     */
    private void startScanLocker() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mScanBtn.setText(R.string.stop_scan_locker);
                mScanText.setText(R.string.scanning_gateway);
            }
        });
        if (mScanningThread != null) {
            mScanningThread.cancel();
        }
        mScanningThread = new ScanLockerThread();
        mScanningThread.start();

        postDelayed(mGatewayInstalledRunnable, 1000);

        if (mBleService != null) {
            mBleService.startScan(mBleScanCallback);
        }
        mScanningLocker = true;
        setSwipeBackEnable(false);
    }

    /**
     * Reached from the button on the main thread or from the progress thread when time runs out,
     * so the label updates are posted rather than set directly.
     */
    private void stopScanLocker() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mScanBtn.setText(R.string.restart_scan_locker);
                mScanText.setText(R.string.stop_scan_locker);
            }
        });
        // Assumes a thread exists. Every path here comes after startScanLocker, which always
        // creates one.
        mScanningThread.cancel();
        mScanningLocker = false;
        if (mBleService != null) {
            mBleService.stopScan();
        }
        setSwipeBackEnable(true);

        // Ends the status polling loop. A request already in flight still completes and updates
        // the list.
        removeDelayed(mGatewayInstalledRunnable);
    }


    /**
     * Counts steps from 1 to MAX_PROGRESS, sleeping INTERVAL between them, and calls
     * stopScanLocker on exit unless it was cancelled, since whoever cancels it handles the stop.
     */
    class ScanLockerThread extends Thread {

        /**
         * Set only through cancel(); run checks it before each sleep and at the top of the loop.
         */
        private boolean cancel = false;

        public void cancel() {
            cancel = true;
        }

        @Override
        public void run() {
            // Each pass advances one step and sleeps unless it has reached MAX_PROGRESS. At i ==
            // 360 it falls through to the end-of-scan handling and then breaks, so the ring ends
            // full.
            mProgress.reset();
            int i = 0;
            while (!cancel) {
                i++;
                setScanProgress(i);
                if (i != MAX_PROGRESS && !cancel) {
                    try {
                        Thread.sleep(INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // 扫描结束：若未发现网关则提示
                ToastUtils.show("设备列表的大小是" + mGatewayDevices.size());
                // Shows the "no gateway found" dialog when the list is still empty after a full
                // scan.
                if (mLockerAdapter.getCount() == 0) {
                    // The dialog is built on a new thread given its own Looper; loop() returns once
                    // the dialog is confirmed or fails to show, and the thread ends.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Looper.prepare();
                            try {
                                final ConfirmDialog confirmDialog = new ConfirmDialog(InstallGatewayActivity.this);
                                confirmDialog.setTitleText(R.string.hint).setHeading(R.string.not_search_gateway_title).setFirstText(InstallGatewayActivity.this.getString(R.string.not_search_gateway_text_1))
                                        .setSecondText(InstallGatewayActivity.this.getString(R.string.not_search_gateway_text_2)).setThirdText(InstallGatewayActivity.this.getString(R.string.not_search_gateway_text_3))
                                        .setConfirmText(R.string.ok).setConfirmListener(new ConfirmDialog.ConfirmDialogListener() {
                                    @Override
                                    public boolean onClick(@NonNull Dialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction action) {
                                        confirmDialog.dismissDialog();
                                        Looper.myLooper().quit();
                                        return false;
                                    }
                                }).showDialog();
                            } catch (Exception e) {
                                Looper.myLooper().quit();
                            }

                            Looper.loop();
                        }

                    }.start();
                }
                break;
            }
            if (!cancel) {
                stopScanLocker();
            }
        }

    }

    /**
     * Shows mGatewayDevices in arrival order; a row's id is its position, which the item click
     * handler relies on.
     */
    class LockerListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mGatewayDevices.size();
        }

        @Override
        public BleDevice getItem(int position) {
            if (position >= 0 && position < getCount()) {
                return mGatewayDevices.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BleDevice device = getItem(position);
            View view = convertView;
            if (view == null) {
                // Inflates a new row only when no recycled view is passed in, using the
                // application context and the button selector background.
                view = View.inflate(GoPlusApplication.getContext(), R.layout.scan_locker_list_item, null);
                view.setBackgroundResource(R.drawable.button_selector);
            }
            if (device != null) {
                ((TextView) view.findViewById(R.id.locker_no)).setText(device.getLockNo());
                // Labels the row "已安装" (installed) when the stored flag is true, otherwise "添加"
                // (add), which matches the rows the click handler acts on.
                if(true == mGatewayInstalled.get(device.getLockNo())){
                    ((TextView)view.findViewById(R.id.installed_status)).setText("已安装");
                }else{
                    ((TextView)view.findViewById(R.id.installed_status)).setText("添加");
                }

            }
            return view;
        }


    }

}
