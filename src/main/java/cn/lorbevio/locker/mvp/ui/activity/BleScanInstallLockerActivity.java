/*
 * Scans for lock devices over BLE for 20 seconds and lists each new one. It then asks
 * AddLockHelper.checkBindStatus whether each lock number can be added, and installs the one the
 * user confirms. scannedDevices is shared by the scan callbacks, the list adapter and the
 * bind-status callback. Each device's bind status sets its row text and what a tap does: 1 while a
 * query is pending, 2 when the reply allows adding, 3 for a conflict, and 0 after a failed query.
 * Install callbacks reach installListener, which may open LockInstallCodeActivity; an OK result
 * from it closes this screen.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.addlock.AddLockHelper;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.bean.LockInstallStatusBean;
import cn.lorbevio.locker.ble.callback.BleScanListener;
import cn.lorbevio.locker.ble.exception.BleNotEnableException;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.BleScanProgressBar;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.utils.LeadManager;
import cn.lorbevio.locker.utils.LockHelper;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.log.Logger;

import com.blankj.utilcode.util.SizeUtils;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BleScanInstallLockerActivity extends BaseActivity {

    private BleScanProgressBar progressBar;
    private ListView deviceListView;
    /**
     * Created with the activity, so progressUpdater runs on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Devices from the current scan, cleared by resetScan.
     */
    private ArrayList<BleDevice> scannedDevices = new ArrayList<>();
    private BleDeviceAdapter deviceAdapter;
    private AddLockHelper lockInstaller;
    private long scanStartTime;
    /**
     * Time of the last accepted tap on the scan button, for the 800 ms guard.
     */
    private long lastClickTime;
    LeadManager lockerHelper;

    /**
     * Kept so a second confirm dialog is not stacked and so showErrorDialog can close it.
     */
    private MessageDialog confirmDialog;
    /**
     * Device confirmed while its status was 1; onBindStatus acts on it when the reply arrives.
     */
    private BleDevice pendingDevice;

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long current = System.currentTimeMillis();
            long delta = current - scanStartTime;
            // A zero or negative gap (same millisecond, or a clock set back) restarts timing
            // instead of showing negative progress.
            if (delta <= 0) {
                scanStartTime = System.currentTimeMillis();
                delta = 0;
            }
            // Progress is a percentage of the 20000 ms scan, e.g. 5000 ms elapsed gives 100 * 5000
            // / 20000 = 25.
            float v = 100 * delta;
            float precent = v / 20000L;
            progressBar.setProgress(precent);
            // Reposts every 60 ms until the bar is stopped or 20 s have passed; the isStopped
            // check ends the loop even when stopScan removed no callback.
            if (!progressBar.isStopped() && delta <= 20000L) {
                handler.postDelayed(this, 60);
            }
        }
    };

    final void checkBindStatusForAll() {
        // With no devices nothing is queried.
        if (scannedDevices.isEmpty()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        Iterator<BleDevice> iterator = scannedDevices.iterator();
        // Lock numbers are joined with commas, e.g. devices A1 and B2 give A1,B2.
        while (iterator.hasNext()) {
            BleDevice device = iterator.next();
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(device.getLockNo());
        }
        // Every device is marked 1 before the query, so rows and taps treat them as waiting for
        // the reply.
        for (BleDevice lockDevice : scannedDevices) {
            lockDevice.setBindStatus(1);
        }
        lockInstaller.checkBindStatus(builder.toString(), 16, null);
    }

    private void addLock(BleDevice device) {
        // The loading indicator is hidden by openInstallCode or showErrorDialog.
        showLoading(false, getString(R.string.ble_scan_install_lock));
        lockInstaller.startAddLock(device.getMac(), device.getLockNo(), device.getLockerType(),
                null, device.getHwVersion(), device.getSwVersion());
    }

    private void openInstallCode(String lockNo, int lockerType) {
        hideLoading();
        Intent intent = new Intent(BleScanInstallLockerActivity.this, LockInstallCodeActivity.class);
        intent.putExtra("lock_no", lockNo);
        intent.putExtra("type", lockerType);
        intent.putExtra("mac", lockInstaller.mac);
        // Request code 101 is matched in onActivityResult.
        startActivityForResult(intent, 101);
    }

    private AddLockHelper.AddLockCallback installListener = new AddLockHelper.AddLockCallback() {
        @Override
        public void onKeyReady(Lock lock, String friendlyName) {
            LockHelper.handleInstallResult(BleScanInstallLockerActivity.this, lock, friendlyName);
        }

        @Override
        public void onInstallCodeRequired(boolean newInstallCode, final String lockNo, final int lockerType) {
            // When newInstallCode is false nothing happens here.
            if (newInstallCode) {
                openInstallCode(lockNo, lockerType);
            }
        }

        @Override
        public void onError(String tag, String errorDescription) {
            showErrorDialog(errorDescription);
            Logger.reportError(tag + " add_lock_fail " + errorDescription);
        }

        @Override
        public void onBindStatus(List<LockInstallStatusBean> lockInstallStatusBeen, String error,
                                 String desc, int errorCode, String errorDescription) {
            // A list counts as success only if there is no error text and it is non-empty. Locks
            // missing from the reply stay at status 1; a confirmed one goes back to 0.
            if (TextUtils.isEmpty(error) &&
                    lockInstallStatusBeen != null &&
                    !lockInstallStatusBeen.isEmpty()) {
                for (BleDevice lockDevice : scannedDevices) {
                    for (LockInstallStatusBean bean : lockInstallStatusBeen) {
                        if (lockDevice.getLockNo().equals(bean.getLock_no())) {
                            // "00"表示可以添加，其他表示不可以添加
                            int status = "00".equals(bean.getStatus()) ? 2 : 3;
                            lockDevice.setBindStatus(status);
                        }
                    }

                }
                // Collections.sort needs BleDevice to be comparable, and the order may change
                // once statuses are known.
                Collections.sort(scannedDevices);
                if (deviceAdapter != null) {
                    deviceAdapter.notifyDataSetChanged();
                }
                // A device confirmed while the query ran is handled now: 3 gets the conflict
                // toast, 2 starts the install, and one still at 1 gets an error and is reset to 0.
                if (pendingDevice != null) {
                    if (pendingDevice.getBindStatus() == 3) {
                        hideLoading();
                        ToastUtils2.showShortToast(getString(R.string.ble_scan_lock_conflict));
                    } else if (pendingDevice.getBindStatus() == 2) {
                        addLock(pendingDevice);
                    } else {
                        showErrorDialog("查询绑定状态失败");
                        pendingDevice.setBindStatus(0);
                    }
                }
            } else {
                // Every device goes back to 0, so a later tap stops the scan or sends a new query.
                showErrorDialog(TextUtils.isEmpty(error) ? "查询绑定状态失败" : error);
                for (BleDevice lockDevice : scannedDevices) {
                    lockDevice.setBindStatus(0);
                }
            }
            // Cleared on both paths so a later reply cannot act on an old selection.
            pendingDevice = null;
        }
    };
    /**
     * Hides loading, shows a non-cancelable message and closes any open confirm dialog so only the
     * error stays on screen.
     */
    private void showErrorDialog(String description) {
        hideLoading();
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(BleScanInstallLockerActivity.this);
        builder.setMessage(description);
        builder.setCancelable(false);
        builder.build().show();
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    private void startScan() {
        // The 20000 ms scan length matches the span progressUpdater divides by.
        BleManager.startScan(20000L, new BleScanListener() {
            @Override
            public void onScanStarted() {
                resetScan();
            }

            @Override
            public void onDeviceFound(final com.clj.fastble.data.BleDevice bleDevice, final BleDevice device) {
                // Duplicates are filtered with equals on BleDevice. The adapter is created on
                // the first new device.
                if (device != null && !scannedDevices.contains(device)) {
                    scannedDevices.add(device);
                    if (deviceAdapter == null) {
                        deviceAdapter = new BleDeviceAdapter();
                        deviceListView.setAdapter(deviceAdapter);
                    }
                    deviceAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onDeviceConnected(com.clj.fastble.data.BleDevice bleDevice, BleDevice lockerDevice) {
            }

            @Override
            public void onScanError(BleException e) {
                // Only a disabled adapter is handled, by asking BleManager to enable Bluetooth;
                // other scan errors are ignored.
                if (e instanceof BleNotEnableException) {
                    BleManager.enableBluetooth(null);
                }
            }

            @Override
            public void onDevicesScanned(List<com.clj.fastble.data.BleDevice> deviceList) {
                // The device list arrives asynchronously, so bind status is queried only while
                // this activity is still alive.
                if (!BleScanInstallLockerActivity.this.isFinishing() && !BleScanInstallLockerActivity.this.isDestroyed()) {
                    Logger.info("onScanLocker isFinish");
                    BleScanInstallLockerActivity.this.checkBindStatusForAll();
                }
            }
        });
    }

    private void resetScan() {
        // The bar must be unstopped before posting, or progressUpdater would quit on its first
        // run.
        progressBar.setStop(false);
        scannedDevices.clear();
        if (deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
        }
        scanStartTime = System.currentTimeMillis();
        handler.postDelayed(progressUpdater, 60);
    }

    final void stopScan() {
        // The bar is marked stopped even with no scan running; cancelling and callback removal
        // happen only during a scan.
        progressBar.setStop(true);
        if (BleManager.isScanning()) {
            BleManager.cancelScan();
            if (handler != null && progressUpdater != null) {
                handler.removeCallbacks(progressUpdater);
            }
        }
    }

    class BleDeviceAdapter extends BaseAdapter {
        private BleDeviceAdapter() {
        }

        @Override
        public int getCount() {
            return scannedDevices == null ? 0 : scannedDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return scannedDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceViewHolder holder;
            if (convertView == null) {
                // Rows are recycled, with a DeviceViewHolder kept in the tag so views are looked
                // up once per row.
                convertView = LayoutInflater.from(BleScanInstallLockerActivity.this)
                        .inflate(R.layout.ble_device_item, parent, false);
                holder = new DeviceViewHolder();
                holder.nameLabel = convertView.findViewById(R.id.text_device_name);
                holder.statusLabel = convertView.findViewById(R.id.text_status);
                convertView.setTag(holder);
            } else {
                holder = (DeviceViewHolder) convertView.getTag();
            }
            final BleDevice device = scannedDevices.get(position);
            // Colors are reset on every bind because a recycled row may still carry the status 3
            // colors.
            holder.nameLabel.setTextColor(getResources().getColor(R.color.black_one));
            holder.statusLabel.setTextColor(getResources().getColor(R.color.black_one));
            holder.nameLabel.setText(device.getLockNo());
            // Statuses 0 and 1 show no label, 2 shows the ble_foreign_lock text and 3 shows the
            // conflict text in R.color.black_three.
            switch (device.getBindStatus()) {
                case 0:
                    holder.statusLabel.setText("");
                    break;
                case 1:
                    holder.statusLabel.setText("");
                    break;
                case 2:
                    holder.statusLabel.setText(getString(R.string.ble_foreign_lock));
                    break;
                case 3:
                    holder.statusLabel.setText(getString(R.string.ble_lock_conflict));
                    holder.nameLabel.setTextColor(getResources().getColor(R.color.black_three));
                    holder.statusLabel.setTextColor(getResources().getColor(R.color.black_three));
                    break;
            }

            // A new listener on every bind captures the device now at this position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A device at 0 needs a status first: during a scan the tap only stops it,
                    // otherwise it queries all devices and sets them to 1.
                    if (device.getBindStatus() == 0) {
                        if (BleManager.isScanning()) {
                            stopScan();
                        } else {
                            checkBindStatusForAll();
                        }
                    }
                    // Any non-conflict device goes through lockerHelper.runTask with its locker
                    // type before the confirm dialog opens.
                    if (device.getBindStatus() != 3) {
                        lockerHelper.runTask(device.getLockerType(), new Runnable() {
                            @Override
                            public void run() {
                                showAddConfirmDialog(device);
                            }
                        });
                    }
                }
            });
            return convertView;
        }


        private class DeviceViewHolder {
            TextView nameLabel;
            TextView statusLabel;
        }
    }

    final void showAddConfirmDialog(final BleDevice device) {
        // Only one confirm dialog at a time; taps while it shows are ignored.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            return;
        }
        String description = String.format("确定要添加%s吗?", device.getLockNo());
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage(description);
        builder.setShowDivider();
        builder.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status is read when the user confirms, so a reply that came after the dialog
                // opened counts. Status 1 defers the install to onBindStatus, and status 0 matches
                // no branch.
                if (device.getBindStatus() == 3) {
                    ToastUtils2.showShortToast(getString(R.string.ble_scan_lock_conflict));
                }else if (device.getBindStatus() == 1) {
                    selectDeviceForBind(device);
                } else if (device.getBindStatus() == 2) {
                    addLock(device);
                }
            }
        });
        confirmDialog = builder.build();
        confirmDialog.show();
    }

    private void selectDeviceForBind(BleDevice device) {
        // Loading stays up until onBindStatus hides it or starts the install.
        showLoading(false, getString(R.string.ble_scan_install_lock));
        pendingDevice = device;
    }

    @Override
    public void initViews() {
        common.ui.statusbar.StatusBarHelper.applyTranslucentStatusBar(this, 0, null);
        ImageView back = (ImageView) findViewById(R.id.btn_back);
        int statusBar = com.blankj.utilcode.util.BarUtils.getStatusBarHeight();
        int padding = SizeUtils.dp2px(20.0F);
        // Padding makes room for the translucent status bar, e.g. a 72 px bar and 20 dp = 60 px at
        // 3x density give top 72 + 30 = 102 and bottom 30.
        back.setPadding(padding, statusBar + padding / 2, padding, padding / 2);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });
        // lockInstaller must exist before the scan ends, since onDevicesScanned calls
        // checkBindStatusForAll.
        lockInstaller = new AddLockHelper(installListener);
        startScan();
        lockerHelper = new LeadManager(true);
    }

    @Override
    public void initParams(Bundle bundle) {
        setContentView(R.layout.activity_ble_scan_lock);
        deviceListView = findViewById(R.id.list_lock);
        progressBar = findViewById(R.id.btn_scan);
        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 800 ms of the last accepted one are dropped, e.g. one 500 ms later
                // does nothing.
                if (System.currentTimeMillis() - lastClickTime < 800) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                // A stopped bar starts a new scan; a running one stops it.
                if (progressBar.isStopped()) {
                    startScan();
                } else {
                    stopScan();
                }
            }
        });
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 101 closes this screen; any other result returns to the
        // list.
        if (101 == requestCode && RESULT_OK == resultCode) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running scan and ends the progress loop.
        stopScan();
    }
}
