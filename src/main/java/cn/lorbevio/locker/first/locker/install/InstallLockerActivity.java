/*
 * Runs the BLE scan screen used to install a lock. onResume binds BleService, and initViews starts
 * the first scan and locks the scan button. startScan and stopScan toggle the scan together: the
 * progress thread, the timeout task, the service's BLE scan, the scanning flag and swipe-back.
 * Helper objects (callbacks, tasks, listeners) receive this activity and reach its package-private
 * fields and lists. Found lock numbers wait in pendingLockNos until queryInstallStatus sends the
 * ones without a known status to the server and moves them into queriedLockNos.
 */
package cn.lorbevio.locker.first.locker.install;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleScanCallback;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.locker.manager.LockerManager;
import cn.lorbevio.locker.widget.RoundProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 安装智能门锁 (BLE 扫描界面)
 *
 */
public class InstallLockerActivity extends BaseActivity {

    /**
     * Set by startScan and cleared by stopScan. onDestroy checks it because stopScan dereferences
     * scanThread, which is null until a scan has started.
     */
    boolean scanning = false;
    BleService bleService = null;
    RoundProgressBar progressBar;
    TextView percentText;

    TextView scanText;
    Button scanButton;
    private ListView lockerList;
    private ScanThread scanThread;
    private boolean bound = false;
    
    /**
     * The same instance must be passed to bindService and unbindService, so it is created once and
     * kept final.
     */
    private final ServiceConnection serviceConnection = new InstallServiceConnection(this);

    LockerManager.LockerManagerCallback scanCallback = new InstallScanCallback(this);

    Runnable timeoutTask = new ScanTimeoutTask(this);
    HashMap<String, BleDevice> lockerKeys = new HashMap<>();
    /**
     * Keyed by lock number. queryInstallStatus leaves any number already present here out of the
     * request.
     */
    HashMap<String, Boolean> installedStatus = new HashMap<>();
    ArrayList<BleDevice> scannedLockers = new ArrayList<BleDevice>();
    /**
     * Lock numbers not yet sent to the server. queriedLockNos collects every number that has been
     * moved out of this list by a query.
     */
    ArrayList<String> pendingLockNos = new ArrayList<String>();
    ArrayList<String> queriedLockNos = new ArrayList<String>();

    int maxProgress = 360;
    private float scanDuration = 30000.0f;
    /**
     * 30000 / 360 = 83.33, truncated to 83, so 360 steps take 29880 ms, just under the 30 s scan.
     */
    int progressStep = (int) (scanDuration / maxProgress);
    LockerListAdapter lockerAdapter = new LockerListAdapter(this);

    HashSet<Integer> shownIds = new HashSet<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_locker);
        setTitle(R.string.install_locker_title);
    }

    @Override
    protected void onDestroy() {
        // Guarded because stopScan calls scanThread.cancel() without a null check.
        if (scanning) {
            stopScan();
        }
        super.onDestroy();
        if (bleService != null) {
            // Clearing the callback stops the shared service from keeping a callback that belongs
            // to this destroyed activity.
            bleService.setConnectCallback(null);
        }
        // bound is true only if bindService succeeded, so unbindService is never called for a
        // connection that was never registered.
        if (bound) {
            bound = false;
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds only while no service is held; onDestroy unbinds whenever a bind was issued.
        if (bleService == null) {
            Intent bindIntent = new Intent(this, BleService.class);
            if (bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE)) {
                bound = true;
            }
        }
    }


    /**
     * setMax makes the ring's range 0..maxProgress. The scan starts at once, and the button stays
     * unclickable until something makes it clickable again, such as DelayedInitTask, which is
     * posted 1500 ms later.
     */
    final void initViews() {
        scanText = (TextView) findViewById(R.id.scan_locker_text);
        scanButton = (Button) findViewById(R.id.scan_locker_btn);
        scanButton.setOnClickListener(new ScanButtonClickListener(this));
        progressBar = (RoundProgressBar) findViewById(R.id.progress);
        progressBar.setMax(maxProgress);
        percentText = (TextView) findViewById(R.id.progress_percent);
        lockerList = (ListView) findViewById(R.id.locker_list);
        lockerList.setAdapter(lockerAdapter);
        lockerList.setOnItemClickListener(new LockerItemClickListener(this));

        startScan();
        scanButton.setClickable(false);
        postDelayed(new DelayedInitTask(this), 1500);
    }

    void updateProgress(int progress) {
        progressBar.setProgress(progress);
        // The ring is set right away, and the same value is handed to a posted ProgressUpdateTask.
        postDelayed(new ProgressUpdateTask(this, progress));
    }

    private BleScanCallback bleListener = new ScanResultListener(this);

    void onLockerFound(Key key) {
        postDelayed(new LockerFoundTask(this, key));
    }

    void showError(String errorMsg) {
        postDelayed(new ErrorMessageTask(this, errorMsg));
    }

    final void queryInstallStatus() {
        Log.d("haha", "getLockerInstalledStatus:" + pendingLockNos.size());
        // Example: pending [A, B] with A already in installedStatus builds "B,", which is sent as
        // "B". A and B both move to queriedLockNos. If every pending number is already known,
        // nothing is sent and pending stays as it is.
        if (pendingLockNos.size() > 0) {
            String url = ApiUrls.LOCKER_INSTALLED_STATUS;
            com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
            String notInstalledIds = "";
            // 向服务器查询锁是否安装的状态
            for (String lockNo : pendingLockNos) {
                if (!installedStatus.containsKey(lockNo)) {
                    notInstalledIds += lockNo + ",";
                }
            }
            if (!TextUtils.isEmpty(notInstalledIds)) {
                queriedLockNos.addAll(pendingLockNos);
                pendingLockNos.clear();
                // The callback gets a copy, so numbers queried later do not change the list it
                // holds.
                final ArrayList<String> lockNos = new ArrayList<String>();
                lockNos.addAll(queriedLockNos);
                // Drops the trailing comma. The string is non-empty here because of the isEmpty
                // check above.
                params.addBodyParameter("lock_nos", notInstalledIds.substring(0, notInstalledIds.length() - 1));
                ApiClient.request(url, params, new InstalledStatusCallback(this, lockNos));
            }
        }
    }

    final void startScan() {
        postDelayed(new ScanStartedTask(this));
        // Cancels any earlier progress thread so that only one thread advances the ring.
        if (scanThread != null) {
            scanThread.cancel();
        }
        scanThread = new ScanThread(this);
        scanThread.start();
        postDelayed(timeoutTask, 1000);
        // With no service bound yet, the BLE scan is skipped, but the UI still enters the scanning
        // state.
        if (bleService != null) {
            bleService.startScan(bleListener);
        }
        scanning = true;
        setSwipeBackEnable(false);
    }

    /**
     * Requires that startScan has run before, because scanThread is used without a null check.
     */
    final void stopScan() {
        postDelayed(new ScanStoppedTask(this));
        scanThread.cancel();
        scanning = false;
        if (bleService != null) {
            bleService.stopScan();
        }
        setSwipeBackEnable(true);
        // Removes a pending timeout so that it cannot fire after the scan has been stopped by
        // hand.
        removeDelayed(timeoutTask);
    }
}
