/*
 * Updates a locker's firmware over Bluetooth after a chain of server calls. onCreate resolves the
 * Key and runs queryFirmwareInfo, whose success stores the current versions and calls
 * requestLatestVersion to learn the download URL and file name. Once a hardware version is known,
 * the update button asks the server for permission. startUpdate then downloads the file into the
 * cache directory, connectAndBeginUpdate sends the begin command, sendFirmware streams the file in
 * 256-byte pages, and checkUpdateResult reconnects and finishes the activity. Progress is tracked
 * as progressFraction of a 360-step round bar, and the cancelled flag set by the dialog's cancel
 * button is checked between the blocking steps.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.Builder;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.ErrorLog;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.widget.RoundProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UpdateFirmwareActivity extends BaseActivity {

    private String keyId;
    Key key;

    /**
     * 初始化视图
     */
    private void initViews() {
        currentVersionText = (TextView) findViewById(R.id.current_firmware_version);
        latestVersionText = (TextView) findViewById(R.id.latest_firmware_version);

        updateButton = findViewById(R.id.start_update);
        // Maps the key's locker type to the lock_kind value sent in requestLatestVersion: 2 for
        // LOCKER_TYPE_F1 and 1 for every other type.
        lockerType = key.getLockerType();
        if (lockerType == Constants.LOCKER_TYPE_F1) {
            lockerType = 2;
        } else {
            lockerType = 1;
        }
        updateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // hardwareVersion starts at -1 and only a successful queryFirmwareInfo overwrites
                // it, so the update can't start before the version query has answered.
                if (hardwareVersion < 0) {
                    showToast("未获取到硬件版本信息，请获取版本信息。");
                } else {
                    requestPermission();
                }
            }
        });
    }

    /**
     * Splits the 16-bit version into an 8-bit high field and two 4-bit fields, so 0x0123 gives
     * high 1, mid 2 and low 3, read as "1.2.3". The masks undo sign extension of a negative short,
     * so -1 (0xFFFF) reads "255.15.15".
     */
    private String formatSoftwareVersion(short version) {
        LogUtils.debug("getSwReadableVersion" + version);
        int high = (version >> 8) & 0xFF;
        int mid = (version >> 4) & 0x0F;
        int low = version & 0x0F;
        return "" + high + "." + mid + "." + low;
    }

    /**
     * Uses the same bit layout as formatSoftwareVersion.
     */
    private String formatHardwareVersion(short version) {
        LogUtils.debug("getSwReadable" + version);
        int high = (version >> 8) & 0xFF;
        int mid = (version >> 4) & 0x0F;
        int low = version & 0x0F;
        return "" + high + "." + mid + "." + low;
    }

    TextView currentVersionText, latestVersionText;

    private View updateButton;

    private short lockerType;

    /**
     * Routes the status text through postDelayed rather than setting the TextView directly.
     * progressHintText exists only after showProgressDialog has run.
     */
    private void showStatusMessage(final String msg) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                progressHintText.setText(msg);
            }
        });
    }

    Runnable pollTask;

    private void downloadFirmware(String fileUrl, String fileName) {
        // Files go into the cache directory from StorageUtils. fileName comes from the server
        // response, so the target is checked before use.
        File baseDir = com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(this, true);
        File destFile = new File(baseDir, fileName);
        // A name such as "../x.bin" resolves outside baseDir; it is rejected with the download
        // error and no request is made.
        if (!isInsideDir(baseDir, destFile)) {
            showErrorDialog(getString(R.string.download_firmware_error));
            ErrorLog.record("门锁-固件下载失败：" + fileName);
            return;
        }
        // Stored for sendFirmware, which reads the firmware back from this path.
        localFilePath = destFile.getAbsolutePath();
        ApiClient.download(fileUrl, localFilePath, new ResponseCallback() {

            @Override
            public void onSuccess(String response) {
                // A completed download goes straight into the Bluetooth phase.
                connectAndBeginUpdate();
            }

            @Override
            public void onFailure(String msg) {
                showErrorDialog(getString(R.string.download_firmware_error));
                ErrorLog.record("门锁-固件下载失败：" + msg);
            }
        });
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
     * stops a sibling such as "/cache2/f" from matching "/cache". A path that fails to resolve
     * counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void requestLatestVersion(int hardwareVersion) {
        showProgressDialogIntederminate(false);
        String url = ApiUrls.LATEST_FIRMWARE;
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        // The type comes from BleInterface.mType, the hardware version from queryFirmwareInfo, and
        // lock_kind from the mapping in initViews.
        params.addBodyParameter("type", "" + (int) BleInterface.mType);
        params.addBodyParameter("hardware_version", "" + hardwareVersion);
        params.addBodyParameter("lock_kind", "" + lockerType);
        ApiClient.post(url, params, new ResponseCallback() {

            @Override
            public void onFailure(String msg) {
                dismissProgressDialog();
                ErrorLog.record("门锁-获取固件信息失败：" + msg);
            }

            @Override
            public void onSuccess(String response) {
                dismissProgressDialog();
                try {
                    JSONObject json = new JSONObject(response).getJSONObject("data");
                    String desc = json.optString("description");
                    // url and file_name default to null when absent, which makes startUpdate
                    // report that the firmware is already the latest.
                    downloadUrl = json.optString("url", null);
                    fileName = json.optString("file_name", null);

                    latestVersionText.setText(desc);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    final void startUpdate() {
        if (downloadUrl != null && fileName != null) {
            showProgressDialog();
            // Progress begins at 5%: 0.05 of the 360-step bar is 18 steps.
            progressFraction = 0.05f;
            progressBar.setProgress((int) (360.0F * progressFraction));
            downloadFirmware(downloadUrl, fileName);
        } else {
            showToast(getString(R.string.hint_already_latest_version));
        }
    }

    int lastResult = -1;
    boolean flashError = false;

    final void connectAndBeginUpdate() {
        // Adds another 5%, so 0.10 × 360 = 36 steps are shown before the connection attempt.
        progressFraction += 0.05;
        progressBar.setProgress((int) (360.0F * progressFraction));

        int code;
        boolean beginUpdateOk = false;
        showStatusMessage("连接门锁...");

        // Blocks until the connection attempt returns. A cancellation during it finishes the
        // activity without sending anything.
        code = BleInterface.connect(key.getLockerType(), bleService, key);
        if (cancelled) {
            finish();
            return;
        }
        if (code == 0) {
            // The begin command carries the software version and hardware type read by
            // queryFirmwareInfo.
            byte[] cmd = BleCmd.beginUpdate(softwareVersion, hardwareType);
            LogUtils.debug("发送开始更新指令：" + DateUtils.toHexString(cmd));
            final SyncWaiter waiter = new SyncWaiter();
            waiter.reset();
            BleInterface.send(bleService, cmd, new BleCallback() {

                @Override
                public void onSendFinish(int result) {
                    waiter.setResult(result == 0);
                }

                public void onReceive(byte[] packet) {

                }

                public void onConnectionChange(boolean isConnected) {

                }

            });
            // Waits up to 5000 ms. Result 0 means ready, 1 is reported as no response, and any
            // other value as a version the locker won't accept.
            int result = waiter.await(5000);
            if (cancelled) {
                finish();
            } else if (result == 0) {
                LogUtils.debug("门锁准备更新！");
                beginUpdateOk = true;
            } else {
                if (result == 1) {
                    showErrorDialog(getString(R.string.locker_not_response));
                    ErrorLog.record("门锁系统软件更新失败-门锁无响应");
                } else {
                    showErrorDialog(getString(R.string.not_permit_to_upgrade));
                    ErrorLog.record("门锁系统软件更新失败-版本不匹配");
                }
            }
        } else if (code == 1) {
            showErrorDialog(getString(R.string.ble_error_not_found_device));
            ErrorLog.record("门锁系统软件更新失败-无法找到该门锁");
        } else if (code == 3) {
            showErrorDialog(getString(R.string.ble_error_init_failed));
            ErrorLog.record("门锁系统软件更新失败-设置通知失败");
        } else {
            showErrorDialog(getString(R.string.ble_error_failed));
            ErrorLog.record("门锁系统软件更新失败-连接失败");
        }

        // sendFirmware runs to completion here, so the BLE reset below happens only after all
        // pages are sent or the transfer stops.
        if (beginUpdateOk) {
            sendFirmware();
        } else {
            dismissProgressDialog();
        }
        // Runs on every path, including failure and cancellation.
        bleService.setConnectCallback(null);
        bleService.reset();

    }

    String downloadUrl = null;
    String fileName = null;
    String localFilePath = null;

    /**
     * Set only by the cancel button; the BLE steps check it after each blocking wait.
     */
    private boolean cancelled = false;

    SyncWaiter responseWaiter = new SyncWaiter();

    /**
     * 0 before the first page goes out and the current page number after that. The cancel button
     * uses it to decide whether it may reset BLE itself.
     */
    int sentPacketIndex = -1;

    private boolean sendFirmware() {
        long ts = System.currentTimeMillis();
        // 取消发送时不视为发送失败
        boolean allSended = true;
        FileInputStream inputStream = null;
        flashError = false;
        try {
            inputStream = new FileInputStream(localFilePath);
            // The bytes available from the freshly opened local file serve as the file size, which
            // sets the page count.
            int fileSize = inputStream.available();
            // 固件按256字节分页发送
            int pageSize = 256;
            // Rounds up. A 1000-byte file gives (1000 + 255) / 256 = 4 pages with a last page of
            // 1000 % 256 = 232 bytes. A 512-byte file gives 2 pages, and the zero remainder
            // becomes a full 256-byte last page.
            int pageCount = (fileSize + pageSize - 1) / pageSize;
            short lastPageSize = (short) (fileSize % pageSize);
            if (lastPageSize == 0) {
                lastPageSize = (short) pageSize;
            }
            showStatusMessage(getString(R.string.sending_upgrade_data));

            final SyncWaiter waiter = new SyncWaiter();

            byte[] packet = new byte[256];
            sentPacketIndex = 0;
            // Pages are numbered from 1. The last page is flagged and sent with its actual size;
            // every other page is sent with 256.
            for (int i = 1; i < pageCount + 1; i++) {
                int readed = inputStream.read(packet, 0, pageSize);
                if (readed <= 0) {
                    allSended = true;
                    break;
                }

                sentPacketIndex = i;

                short isLastPage = (short) ((i == pageCount) ? 1 : 0);
                int sendRetry = 0;
                byte[] cmd;
                if (isLastPage > 0) {
                    cmd = BleCmd.execUpdate((short) 1, (short) i, isLastPage, lastPageSize, packet);
                } else {
                    cmd = BleCmd.execUpdate((short) 1, (short) i, (short) 0, (short) pageSize, packet);
                }
                boolean sendPacketOk = false;
                int maxRetryCount = 10;
                int retryDelay = 1100;
                // Each page gets up to 10 attempts, with a 1100 ms sleep after each failed attempt
                // except the last. The loop stops early on cancellation or a flash error.
                do {
                    waiter.reset();
                    LogUtils.debug("发送固件更新数据:" + i + ", " + cmd.length + "字节");
                    waiter.setTimeoutHint(getString(R.string.send_data_timeout));
                    LogUtils.debug("发送数据包超时！");
                    BleInterface.send(bleService, cmd, new BleCallback() {

                        @Override
                        public void onSendFinish(int result) {
                            waiter.setResult(result == 0);
                        }

                        public void onReceive(byte[] packet) {

                        }

                        public void onConnectionChange(boolean isConnected) {

                        }

                    });

                    // Waits up to 5000 ms per attempt for onSendFinish.
                    int result = waiter.await(5000);
                    LogUtils.debug("发送结果：" + result + ", " + waiter.getHint());
                    sendPacketOk = (result == 0);
                    if (sendPacketOk == false && flashError) {
                        LogUtils.debug("门锁flash写入错误，退出更新流程");
                        break;
                    }
                    sendRetry++;
                    if (sendPacketOk == false) {
                        if (sendRetry < maxRetryCount) {
                            LogUtils.debug("发送失败：重试" + sendRetry);
                            try {
                                Thread.sleep(retryDelay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            LogUtils.debug("发送重试失败了：" + i);
                        }
                    }
                    if (cancelled) {
                        break;
                    }

                } while (!sendPacketOk && (sendRetry < maxRetryCount));

                // Cancellation leaves allSended true, so it is not treated as a send failure. A
                // page that failed every retry ends the whole transfer.
                if (cancelled) {
                    break;
                } else if (sendPacketOk == false) {
                    allSended = false;
                    break;
                }

                // Maps the pages onto 64% of the bar after the 10% already shown. With 4 pages,
                // page 2 gives 360 × (0.10 + 2/4 × 0.64) = 151.
                this.progressBar.setProgress((int) (360.0 * (progressFraction + 1.0 * i / pageCount * 0.64)));
            }

            if (cancelled) {
                finish();
            } else {
                if (allSended) {
                    // Jumps to 0.75 (270 steps) once every page is sent, and checkUpdateResult
                    // runs 100 ms later.
                    progressFraction += 0.65f;
                    progressBar.setProgress((int) (360.0F * progressFraction));
                    startUpdateDelayed(100);
                } else {
                    if (flashError) {
                        showErrorDialog(getString(R.string.locker_flash_error));
                        ErrorLog.record("门锁系统软件更新失败-门锁flash错误");
                    } else {
                        showErrorDialog(getString(R.string.send_bin_failed));
                        ErrorLog.record("门锁系统软件更新失败-发送更新包失败");
                    }
                }
                LogUtils.debug("发送固件数据完成："
                        + allSended
                        + ", "
                        + (System.currentTimeMillis() - ts)
                        + "ms, "
                        + ((pageCount - 1) * 289 + 33 + 31 + lastPageSize));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            allSended = false;
        } catch (IOException e) {
            e.printStackTrace();
            allSended = false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only failures dismiss the dialog here. On success it stays up for checkUpdateResult, and
        // on cancellation finish has already been called.
        if (!allSended) {
            dismissProgressDialog();
        }
        return allSended;
    }

    BleService bleService = null;
    float progressFraction = 0.05f;
    private final int maxRetries = 10;
    private final int retryDelayMs = 1100;

    final void checkUpdateResult() {
        // The final stage shows 98% (352 of 360 steps) while reconnecting.
        progressFraction = 0.98f;
        this.progressBar.setProgress((int) (360.0F * progressFraction));
        showStatusMessage("检查更新结果");
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Reconnects on a fresh thread after the update. Only failure codes produce a
                    // dialog; code 0 just closes the session.
                    int code = BleInterface.connect(key.getLockerType(), bleService, key);
                    if (cancelled) {
                        return;
                    }
                    if (code == 1) {
                        showErrorDialog(getString(R.string.locker_off_line));
                        ErrorLog.record("门锁系统软件更新失败-连接失败，门锁不在线");
                    } else if (code != 0) {
                        showErrorDialog(getString(R.string.ble_error_failed));
                        ErrorLog.record("门锁系统软件更新失败-连接失败");
                    }
                    dismissProgressDialog();
                    bleService.setConnectCallback(null);
                    bleService.reset();
                } finally {
                    // finish runs on every path, including the early return after cancellation.
                    finish();
                }
            }
        }).start();
    }

    private Dialog progressDialog;

    TextView progressPercentText, progressHintText;
    RoundProgressBar progressBar;

    private void showProgressDialog() {
        Builder builder = new Builder(this);
        builder.setNegativeText(R.string.cancel);
        builder.setButtonsHidden(false);
        // Not cancelable, so the negative button is the only way to cancel.
        builder.setCancelable(false);
        builder.setContentLayout(R.layout.update_firmware_progress_dialog_content);
        builder.setNegativeListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelled = true;
                // Before any page is sent there is no transfer loop to clean up, so the dialog and
                // BLE are reset here. Once pages are going, sendFirmware sees cancelled and
                // finishes.
                if (sentPacketIndex <= 0) {
                    LogUtils.debug("手动取消！");
                    dismissProgressDialog();
                    bleService.setConnectCallback(null);
                    bleService.reset();
                }
                finish();
            }

        });
        progressDialog = builder.create();
        View content = builder.getContentView();
        progressPercentText = (TextView) content.findViewById(R.id.progress_percent);
        progressHintText = (TextView) content.findViewById(R.id.progress_hint);
        progressBar = (RoundProgressBar) content.findViewById(R.id.progress);
        progressBar.setOnProgressChanged(new RoundProgressBar.OnProgressChanged() {

            @Override
            public void onProgressChanged(int progress, int max) {
                // Shows a whole percentage of the 360 maximum; for example, 180 gives 50%.
                progressPercentText.setText(progress * 100 / max + "%");
            }
        });
        progressBar.setMax(360);
        progressBar.setUpdateInterval(250);
        progressDialog.show();
    }

    /**
     * Swallows exceptions from dismiss and nulls the field, so later calls from the cancel, error
     * and onDestroy paths do nothing.
     */
    public final void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            progressDialog = null;
        }
    }

    public void requestPermission() {

        String url = ApiUrls.UPGRADE_PERMISSION;
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        params.addBodyParameter("lock_id", key.getLockerId());
        // op_type "2" is sent with the locker id and the current software version. Only success
        // continues to startUpdate.
        params.addBodyParameter("op_type", "2");
        params.addBodyParameter("software_version", "" + softwareVersion);
        ApiClient.post(url, params, new ResponseCallback() {

            @Override
            public void onFailure(String msg) {
                dismissProgressDialog();
                ErrorLog.record("门锁-申请升级权限失败：" + msg);
                showToast("升级失败");
            }

            @Override
            public void onSuccess(String response) {
                dismissProgressDialog();
                startUpdate();
            }

        });
    }

    /**
     * Shows the upgrading status, then posts checkUpdateResult after the given delay.
     */
    public void startUpdateDelayed(int delay) {
        showStatusMessage(getString(R.string.locker_upgrading));
        postDelayed(new Runnable() {

            @Override
            public void run() {
                checkUpdateResult();
            }
        }, delay);
    }

    /**
     * -1 marks versions not yet read; a successful queryFirmwareInfo fills all three fields.
     */
    short hardwareType = 0;
    short hardwareVersion = -1;
    short softwareVersion = -1;

    public void queryFirmwareInfo() {

        String url = ApiUrls.FIRMWARE_INFO;
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        params.addBodyParameter("lock_id", key.getLockerId());
        ApiClient.post(url, params, new ResponseCallback() {

            @Override
            public void onFailure(String msg) {
                showErrorDialog(msg);
                ErrorLog.record("门锁-查询固件版本信息失败：" + msg);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response).getJSONObject("data");
                    // software_version defaults to -1 when absent, while hardware_type and
                    // hardware_version default to 0, which already passes the update button's
                    // check.
                    softwareVersion = (short) object.optInt("software_version", -1);
                    hardwareType = (short) object.optInt("hardware_type");
                    hardwareVersion = (short) object.optInt("hardware_version");
                    String readableSoftwareVersion = formatSoftwareVersion(softwareVersion);
                    currentVersionText.setText(readableSoftwareVersion);
                    // Chains straight into the latest-version lookup.
                    requestLatestVersion(hardwareVersion);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorDialog("查询固件版本信息失败");
                    ErrorLog.record("门锁-查询固件版本信息失败：" + e.getMessage());
                }
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_first_update_firmware);

        Bundle extra = getExtra();
        if (extra != null) {
            keyId = extra.getString("PARAM_KEY_ID", null);
        }

        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKey(keyId);
        }
        if (key != null) {
            queryFirmwareInfo();

            initViews();
            // Passes the key's locker number, as bytes, to BleCmd before any update command is
            // built.
            BleCmd.setLockerNo(DateUtils.toBytes(key.getLockerNo()));

        }
        setTitle(R.string.locker_firmware_update);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the progress dialog before BLE cleanup so that no dialog stays attached to the
        // destroyed activity.
        dismissProgressDialog();
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            BleService.LocalBinder bleBinder = (BleService.LocalBinder) service;
            bleService = bleBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bleService = null;
        }
    };

    private boolean serviceBound = false;

    protected void onResume() {
        super.onResume();
        // Binds on each resume while the service is not yet connected; onServiceConnected then
        // fills bleService.
        if (bleService == null) {
            Intent bindServiceIntent = new Intent(this, BleService.class);
            bindService(bindServiceIntent, serviceConnection, Service.BIND_AUTO_CREATE);
            serviceBound = true;
        }

    }
}
