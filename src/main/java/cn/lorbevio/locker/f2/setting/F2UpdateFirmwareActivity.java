/*
 * Drives an over-the-air firmware update of a Bluetooth lock from a settings screen. onCreate
 * resolves the key and loads the lock's hardware and software versions from the server, then asks
 * for the newest firmware, which fills the download URL, MD5 and check code. When the button is
 * pressed, startUpdate downloads the image, checks its MD5, and on a worker thread connects to the
 * lock and streams it in 256-byte packets. After that, a 100-second progress animation runs, then
 * verifyFirmware writes the check code and reportUpdateSuccess tells the server. The worker thread
 * and the lifecycle callbacks share the volatile finishing flag, the BleService reference and the
 * progress state.
 */
package cn.lorbevio.locker.f2.setting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;

import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.DataUtils;
import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiService;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.CheckCodeAck;
import cn.lorbevio.locker.ble.cmd.ack.BleUpdateAck;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.RoundProgressBar;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.utils.StorageUtils;

import org.xutils.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The blocking Bluetooth steps run on background threads, so they must look at finishing after
 * each wait to learn that the screen was destroyed.
 */
public class F2UpdateFirmwareActivity extends BaseActivity {

    /**
     * Key id read from the PARAM_KEY_ID extra; if it is empty, key stays null and the screen does
     * nothing else.
     */
    private String lockerKeyId;

    private Key key;

    /**
     * Set by serviceConnection once the bind that onResume starts completes; every BleInterface
     * call passes it, so an update started before the bind finishes would pass null.
     */
    private BleService bleService = null;
    /**
     * Records that bindService was called so onDestroy unbinds exactly once; it is cleared before
     * unbindService.
     */
    private boolean serviceBound = false;

    /**
     * Binding callbacks that keep bleService current.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The connect callback is cleared before the reference is dropped, so the service no
            // longer calls back into this screen.
            bleService.setConnectCallback(null);
            bleService = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bleService = ((BleService.LocalBinder) service).getService();
            // The service is reset as soon as it is bound, so the update starts from a fresh state
            // with no earlier connection.
            bleService.reset();
        }
    };

    /**
     * Filled from the key in initViews; -1 until then. Compared against the locker-type constants
     * to decide button and display behaviour.
     */
    private int lockerType = -1;
    /**
     * Hardware and current software versions arrive from loadLockInfo; latestVersion arrives from
     * requestLatestFirmware and stays -1 if that reply carries no data.
     */
    private short hardwareVersion = 0;
    private short currentVersion = 0;
    private short latestVersion = -1;

    /**
     * downloadUrl and firmwareMd5 stay null until the latest-firmware reply is parsed; startUpdate
     * refuses to run while either is null.
     */
    private String downloadUrl = null;
    private String firmwareMd5 = null;
    private String validateKey = null;
    private String md5Hex = null;
    /**
     * Bytes of the MD5 hex of validate_key; verifyFirmware sends them with checkCodeLength once
     * the lock has the new image.
     */
    private byte[] checkCode = null;
    int checkCodeLength;
    private String firmwarePath = null;

    private View progressContainer;
    private Button updateButton;
    private TextView currentVersionView;
    private TextView latestVersionView;

    /**
     * Volatile because onDestroy sets it on the main thread while connectAndBegin and
     * sendFirmwareData read it on their worker thread after each blocking wait.
     */
    private volatile boolean finishing = false;
    /**
     * Set from the ack callback when the lock answers a packet with status 160; it stops retries
     * at once and picks the flash error dialog.
     */
    private boolean flashWriteError = false;
    /**
     * Index of the packet being sent; the ack callback compares the echoed sequence against it, so
     * a late ack for an earlier packet does not count as success.
     */
    private int currentPacketIndex = -1;

    /**
     * Each packet is tried up to 10 times, 1100 ms apart, and each try waits up to 5000 ms for its
     * ack.
     */
    private final int maxRetries = 10;
    private final int retryDelayMs = 1100;

    SyncWaiter responseWaiter = new SyncWaiter();

    private TextView progressPercentView = null;
    private TextView progressHintView = null;
    RoundProgressBar progressBar = null;
    /**
     * Share of the 360-step progress ring already earned. It is 0.05 at start, 0.10 after
     * connecting, 0.75 after sending and 0.95 after the animation; verifyFirmware then sets the
     * ring to 360.
     */
    float progressFraction = 0.05f;

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    /**
     * 按旧规则格式化版本号
     *
     * @param version 当前版本
     * @return 版本号的显示文本
     */
    private String formatVersionText(short version) {
        LogUtils.debug("getSwReadable" + version);
        // Splits the short into high byte, then a 4-bit nibble and a low nibble, for example 291
        // (0x0123) becomes 1, (291>>4)&0xF = 2 and 291&0xF = 3, giving "1.2.3".
        return "" + ((version >> 8) & 0xFF) + "." + ((version >> 4) & 0xF) + "."
                + (version & 0xF);
    }

    /**
     * 针对现在的规则，格式化版本号
     */
    private String formatVersion(short version) {
        LogUtils.debug("getSwReadableVersion" + version);
        // Uses the same arithmetic as formatVersionText, so both return the same string for a
        // given version.
        return "" + ((version >> 8) & 0xFF) + "." + ((version >> 4) & 0xF) + "."
                + (version & 0xF);
    }

    /**
     * 设置进度的提示内容
     * @param hint 提示内容
     */
    private void setProgressHint(final String hint) {
        // The text change is handed to postDelayed instead of being set inline; connectAndBegin
        // and sendFirmwareData call this from their worker thread.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                progressHintView.setText(hint);
            }
        });
    }

    /**
     * 下载固件
     *
     * @param url      固件地址
     * @param md5Value 固件MD5值
     */
    private void downloadFirmware(final String url, final String md5Value) {
        // The cache file is named after the expected MD5, so images with different hashes land in
        // different files.
        firmwarePath = new File(StorageUtils.getCacheDirectory(this, true), md5Value)
                .getAbsolutePath();

        ApiService.download(url, firmwarePath, new ApiService.DownloadListener() {

            @Override
            public void onDownloadFailed(String desMessage) {
                showErrorDialog(getString(R.string.download_firmware_failed));
                LogUtils.debug("下载失败：" + desMessage);
                ToastUtils.show("门锁系统软件更新失败-下载失败" + desMessage);
            }

            @Override
            public void onDownloadSuccess(String filePath) {
                LogUtils.debug("下载成功：" + filePath);
                // The hash is taken of the file at firmwarePath, not of the filePath the listener
                // reports, and compared case-sensitively with the lowercased server value.
                final String md5 = DataUtils.md5(new File(firmwarePath));
                LogUtils.info("download md5 value:" + md5);
                LogUtils.info("md5Value:" + md5Value);
                if (md5Value.equals(md5)) {
                    // A new thread is needed because connectAndBegin and sendFirmwareData block on
                    // SyncWaiter for seconds per step.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            connectAndBegin();
                        }
                    }).start();
                } else {
                    showErrorDialog(getString(R.string.download_firmware_failed_md5_error));
                }
            }
        });
    }

    /**
     * 从网络获取最新固件版本信息
     */
    private void requestLatestFirmware(int hardwareVersion) {
        // The server is asked for the newest image for this lock type, hardware version, lock kind
        // and lock id.
        showProgressDialogIntederminate(false);
        String methodUrl = ApiUrls.GET_LATEST_FIRMWARE;
        RequestParams params = new RequestParams(methodUrl);
        params.addBodyParameter("type", "" + lockerType);
        params.addBodyParameter("hardware_version", "" + hardwareVersion);
        params.addBodyParameter("lock_kind", "" + lockKind);
        params.addBodyParameter("lock_id", key.getLockerId());
        HttpClient.request(params, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                ApiResponse response = new ApiResponse(result);
                // "HH0000" is the code the server uses for success; any other code shows a format
                // error dialog.
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = response.getJSONObject("data");
                    } catch (Exception ignore) {
                    }
                    // A missing or unreadable data object is treated as already up to date: the
                    // latest-version label shows the current version and download fields stay
                    // null.
                    if (jsonObject == null) {
                        latestVersionView
                                .setText(formatVersionText(currentVersion));
                        showToast(getString(R.string.hint_already_latest_version));
                        return;
                    }
                    try {
                        // Any exception while parsing these fields is caught below and ignored,
                        // which can leave earlier fields set and later ones null.
                        latestVersion = Short.valueOf(jsonObject
                                .getString("software_version"));
                        downloadUrl = jsonObject.getString("donwload_url");
                        // Lowercased so it can match the file hash computed in downloadFirmware.
                        firmwareMd5 = jsonObject.getString("vlidate_code")
                                .toLowerCase();
                        validateKey = jsonObject.getString("validate_key");
                        md5Hex = DataUtils.md5(validateKey);
                        checkCode = DateUtils.hexToBytes(md5Hex);
                        checkCodeLength = checkCode.length;
                        LogUtils.info("当前版本：" + currentVersion + "， 最新版本："
                                + latestVersion);
                        LogUtils.info("checkCodeLangth.length：" + DateUtils.bytesToHex(checkCode) + checkCodeLength + "， validate_key：" + validateKey + "mNewFirmwareMD5Code=:" + checkCode + "**mNewFirmwareMD5StringCode16**" + md5Hex);
                        // The button is enabled only here, for F1S locks with a newer version;
                        // other lock types keep whatever state the layout gives the button.
                        if (lockerType == Constants.LOCKER_TYPE_F1S) {
                            if (latestVersion > currentVersion) {
                                // 当最新版本比当前版本大的时候就能更新
                                updateButton
                                        .setBackgroundResource(R.drawable.black_btn_bg);
                                updateButton
                                        .setTextColor(getResources().getColor(R.color.text_black));
                                updateButton.setEnabled(true);
                            }
                        }
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // For BLE locks below versionThreshold the latest label repeats
                                // the current version instead of the server's.
                                if (lockerType == Constants.LOCKER_TYPE_BLE
                                        && currentVersion < versionThreshold) {
                                    latestVersionView
                                            .setText(formatVersionText(currentVersion));
                                } else {
                                    latestVersionView
                                            .setText(formatVersion(latestVersion));
                                }
                            }
                        });
                        // After this check the code returns early when the server version is not
                        // newer; otherwise it only posts an empty runnable.
                        if (URLUtil.isNetworkUrl(downloadUrl)
                                && firmwareMd5 != null
                                && firmwareMd5.length() == 32) {
                            if (latestVersion <= currentVersion) {
                                return;
                            }
                            postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                }
                            }, 0);
                        }
                    } catch (Exception ignore) {
                    }
                } else {
                    showErrorDialog("获取最新固件信息失败，服务器返回数据格式错误！");
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFinished(String info) {
                dismissProgressDialog();
                showErrorDialog("获取最新固件信息失败，请检查您的网络设置。");
            }
        });
    }

    /**
     * 初始化当前页面的控件
     */
    private void initViews() {
        // The locker type has to be set before the click listener runs, since the listener
        // compares it against LOCKER_TYPE_BLE.
        lockerType = key.getLockerType();
        progressContainer = findViewById(R.id.rl_progress);
        currentVersionView = (TextView) findViewById(R.id.current_firmware_version);
        latestVersionView = (TextView) findViewById(R.id.latest_firmware_version);
        updateButton = (Button) findViewById(R.id.start_update);
        // The check reads currentVersion as it is when initViews runs; onCreate calls initViews
        // before loadLockInfo fills the field, and if it is negative no click listener is
        // attached.
        if (currentVersion < 0) {
            showToast("未获取到硬件版本信息，请获取版本信息。");
            return;
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    // Old BLE locks (current version below 339) get a dialog saying they are up to
                    // date instead of starting an update.
                    if (lockerType == Constants.LOCKER_TYPE_BLE
                            && currentVersion < versionThreshold) {
                        showDialog(getString(R.string.dialog_already_latest_version));
                    } else {
                        startUpdate();
                    }
                } else {
                    showToast(R.string.network_exception);
                }
            }
        });
    }

    /**
     * 开始更新固件
     */
    private void startUpdate() {
        // Both values come only from a successfully parsed latest-firmware reply.
        if (downloadUrl == null || firmwareMd5 == null) {
            showToast(getString(R.string.hint_already_latest_version));
            return;
        }
        progressContainer.setVisibility(View.VISIBLE);
        initProgressBar();
        // Resetting to 0.05 restarts the ring at 18 of 360 when the user taps again after an
        // earlier attempt.
        progressFraction = 0.05f;
        progressBar.setProgress((int) (progressFraction * 360));
        downloadFirmware(downloadUrl, firmwareMd5);
    }

    /**
     * 连接蓝牙
     */
    private void connectAndBegin() {
        // Adds 0.05, so the ring moves from 18 to 36 of 360 before the connection attempt.
        progressFraction += 0.05;
        progressBar.setProgress((int) (progressFraction * 360));
        setProgressHint("连接门锁...");

        boolean sendingOk = false;

        // Blocking connect. The code treats 0 as connected, 1 as device not found and 3 as
        // notification setup failed; any other value is a generic failure.
        int sendError = BleInterface.connect(key.getLockerType(), bleService, key);
        // Checked right after the blocking connect so a destroyed screen stops before any command
        // is sent.
        if (finishing) {
            finish();
            return;
        }
        if (sendError == 0) {
            // Asks the lock to enter update mode for latestVersion on this hardware version; the
            // lock must accept before any data packet is sent.
            byte[] cmd = BleCmd.beginUpdate(latestVersion, hardwareVersion);
            LogUtils.debug("发送开始更新指令：" + DateUtils.bytesToHex(cmd));
            final SyncWaiter waiter = new SyncWaiter();
            waiter.reset();
            BleInterface.send(bleService, cmd, new BleCallback() {
                @Override
                public void onDataReceived(String address, byte[] data) {
                    BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                    // Only an ack whose command type is 8204 settles the wait; status 0 is read as
                    // acceptance.
                    if (ack != null && ack.getCmdType() == 8204) {
                        waiter.setResult(ack.getStatus() == 0);
                    }
                }
            });
            // Waits up to 5000 ms. 0 lets sending start, 1 is shown as no response from the lock,
            // and anything else as refusal to upgrade.
            int result = waiter.waitResult(5000);
            if (finishing) {
                finish();
            } else if (result == 0) {
                sendingOk = true;
                LogUtils.debug("门锁准备更新！");
            } else {
                if (result == 1) {
                    showErrorDialog(getString(R.string.locker_not_response));
                    ToastUtils.show("门锁系统软件更新失败-门锁无响应");
                } else {
                    showErrorDialog(getString(R.string.not_permit_to_upgrade));
                    ToastUtils.show("门锁系统软件更新失败-版本不匹配");
                }
            }

        } else if (sendError == 1) {
            showErrorDialog(getString(R.string.ble_error_not_found_device));
            ToastUtils.show("门锁系统软件更新失败-无法找到该门锁");
        } else if (sendError == 3) {
            showErrorDialog(getString(R.string.ble_error_init_failed));
            ToastUtils.show("门锁系统软件更新失败-设置通知失败");
        } else {
            showErrorDialog(getString(R.string.ble_error_failed));
            ToastUtils.show("门锁系统软件更新失败-连接失败");
        }
        // Sending stays on this worker thread, so packets follow the begin command in order.
        if (sendingOk) {
            sendFirmwareData();
        }
    }

    /**
     * 发送固件数据
     *
     * @return boolean 发送结果
     */
    private boolean sendFirmwareData() {
        FileInputStream in = null;
        boolean result = false;
        flashWriteError = false;
        long t1 = System.currentTimeMillis();
        try {
            in = new FileInputStream(firmwarePath);
            // available() is taken as the file size; the image is cut into 256-byte packets
            // numbered from 1.
            int totalSize = in.available();
            // Ceiling division, for example 1000 bytes gives (1000+255)/256 = 4 packets.
            int packetNum = (totalSize + 256 - 1) / 256;
            // Size of the final packet, for example 1000 % 256 = 232; an exact multiple such as
            // 512 gives 0, which is replaced by a full 256.
            short lastPacketSize = (short) (totalSize % 256);
            if (lastPacketSize == 0)
                lastPacketSize = 256;
            setProgressHint(getString(R.string.sending_upgrade_data));
            final SyncWaiter waiter = new SyncWaiter();
            boolean success = true;
            byte[] buffer = new byte[256];
            currentPacketIndex = 0;
            // Sequence numbers run from 1 to packetNum; an empty file gives no packets and success
            // stays true.
            for (short i = 1; i < packetNum + 1; i++) {
                // A read of 0 or fewer bytes ends the loop early; success keeps its last value.
                if (in.read(buffer, 0, 256) <= 0) {
                    break;
                }
                currentPacketIndex = i;
                // The last packet carries the isLast flag and the short length; every other packet
                // declares a full 256 bytes.
                short isLast = (short) (i == packetNum ? 1 : 0);
                byte[] cmd;
                if (isLast > 0) {
                    cmd = BleCmd
                            .execUpdate((short) 1, (short) i, isLast,
                                    lastPacketSize, buffer);
                } else {
                    cmd = BleCmd.execUpdate((short) 1, (short) i, (short) 0,
                            (short) 256, buffer);
                }
                // Retry loop for one packet; each try resets the shared waiter so an earlier
                // result cannot settle this wait.
                int retryCount = 0;
                do {
                    waiter.reset();
                    LogUtils.debug("发送固件更新数据:" + i + ", " + cmd.length + "字节");
                    String timeout = getString(R.string.send_data_timeout);
                    waiter.setMessage(timeout);
                    LogUtils.debug("发送数据包超时！");
                    // A send failure (status -1) or send timeout settles the wait as failed at
                    // once instead of waiting the full 5000 ms.
                    BleInterface.send(bleService, cmd, new BleCallback() {
                        @Override
                        public void onSendFinish(int status) {
                            if (status != 0) {
                                if (status == -1) {
                                    waiter.setMessage("发送数据失败。");
                                    ToastUtils.show("门锁系统软件更新失败-发送数据失败");
                                } else {
                                    waiter.setMessage("发送数据超时。");
                                    ToastUtils.show("门锁系统软件更新失败-发送数据超时");
                                }
                                waiter.setResult(false);
                            }
                        }

                        @Override
                        public void onDataReceived(String address, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                            if (ack != null && ack instanceof BleUpdateAck) {
                                LogUtils.debug("发送响应：" + ack);
                                if (ack.getStatus() != 0) {
                                    waiter.setMessage("更新数据响应失败！");
                                    ToastUtils.show("门锁系统软件更新失败-更新数据响应失败");
                                }
                                // Status 160 marks a flash write error, which is checked after the
                                // wait to end the update without retrying.
                                if (ack.getStatus() == 160) {
                                    flashWriteError = true;
                                }
                                // Success needs status 0 and an echoed sequence equal to
                                // currentPacketIndex.
                                waiter.setResult(ack.getStatus() == 0
                                        && ((BleUpdateAck) ack).getSeq() == currentPacketIndex);
                            }
                        }
                    });
                    // 0 means the packet was acknowledged; any other result falls through to the
                    // flash-error and retry checks.
                    int waitingResult = waiter.waitResult(5000);
                    LogUtils.debug("发送结果：" + waitingResult + ", " + waiter.getMessage());
                    if (waitingResult == 0) {
                        success = true;
                        break;
                    }
                    // A flash error ends the packet loop without using the remaining retries.
                    if (flashWriteError) {
                        success = false;
                        LogUtils.debug("门锁flash写入错误，退出更新流程");
                        break;
                    }
                    // After the tenth failed try success becomes false and the while condition
                    // ends the loop.
                    retryCount++;
                    if (retryCount < maxRetries) {
                        LogUtils.debug("发送失败：重试" + retryCount);
                        try {
                            Thread.sleep(retryDelayMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        success = false;
                        LogUtils.debug("发送重试失败了：" + i);
                    }
                } while (!finishing && retryCount < maxRetries);
                if (finishing) {
                    break;
                }
                if (!success) {
                    break;
                }
                // Packets fill 0.64 of the ring past progressFraction, for example packet 2 of 4
                // with fraction 0.10 gives (0.10 + 0.5*0.64)*360 = 151.
                progressBar.setProgress((int) ((progressFraction + i * 1.0
                        / packetNum * 0.64) * 360));
            }
            // A destroyed screen finishes quietly without the success or error paths.
            if (finishing) {
                finish();
                return success;
            }
            if (success) {
                // 0.10 + 0.65 = 0.75, so the ring jumps to 270 of 360 before the 100-second wait
                // that leads to verifyFirmware.
                progressFraction += 0.65f;
                progressBar.setProgress((int) (progressFraction * 360));
                startProgressAnimation(100);
            } else if (flashWriteError) {
                showErrorDialog(getString(R.string.locker_flash_error));
                ToastUtils.show("门锁系统软件更新失败-门锁flash错误");
            } else {
                showErrorDialog(getString(R.string.send_bin_failed));
                ToastUtils.show("门锁系统软件更新失败-发送更新包失败");
            }
            LogUtils.debug("发送固件数据完成：" + success + ", "
                    + (System.currentTimeMillis() - t1) + "ms, "
                    + ((packetNum - 1) * 289 + 33 + 31 + lastPacketSize));

            result = success;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 百分比进度条
     */
    private void initProgressBar() {
        // The listener keeps the percent label in step with the ring, for example 270 shows
        // 270*100/360 = 75.
        progressPercentView = (TextView) findViewById(R.id.progress_percent);
        progressHintView = (TextView) findViewById(R.id.progress_hint);
        progressBar = (RoundProgressBar) findViewById(R.id.progress);
        progressBar
                .setOnProgressChanged(new RoundProgressBar.ProgressListener() {
                    @Override
                    public void onProgressChanged(int progress) {
                        try {
                            progressPercentView
                                    .setText("" + progress * 100 / 360);
                        } catch (Exception ignore) {
                        }
                        // Reaching the full 360 is how success is shown: a dialog appears 2000 ms
                        // later. verifyFirmware sets 360 only when the check code is accepted.
                        if (progress == 360) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showDialog("门锁升级成功！");
                                }
                            }, 2000);
                        }
                    }
                });
        // The maximum of 360 matches every progress formula in the screen, which multiply a
        // fraction by 360.
        progressBar.setMax(360);
        progressBar.setUpdateInterval(250);
    }

    /**
     * 校验固件
     */
    final void verifyFirmware() {
        // Runs on its own thread because connect and the 30-second wait block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Connects again after the wait and restores the locker number before the
                // check-code command is built.
                int result = BleInterface.connect(key.getLockerType(),
                        bleService, key);
                if (result == 0) {
                    BleCmd.setLockerNo(DateUtils.parseLockerNo(key.getLockerNo()));
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.reset();
                    // Sends the bytes derived from validate_key; a CheckCodeAck with status 0
                    // marks the update complete.
                    byte[] cmd = BleCmd.setCheckCode(checkCodeLength, checkCode);
                    BleInterface.send(bleService, cmd, new BleCallback() {
                        @Override
                        public void onDataReceived(String address, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                            if (ack instanceof CheckCodeAck) {
                                if (ack.getStatus() == 0) {
                                    LogUtils.info("checkUpdate：设置 check码成功");
                                    setProgressHint("门锁更新完成。");
                                    // Setting 360 triggers the success dialog through the ring
                                    // listener, and the server report follows.
                                    progressBar.setProgress(360);
                                    reportUpdateSuccess();
                                } else {
                                    LogUtils.info("checkUpdate：门锁升级失败");
                                    setProgressHint("门锁升级失败");
                                    dismissProgressDialog();
                                }
                                waiter.setResult(ack.getStatus() == 0);
                            }
                        }
                    });
                    // Waits up to 30000 ms; on any non-zero result only the progress dialog is
                    // dismissed.
                    int waitingResult = waiter.waitResult(30000);
                    if (waitingResult != 0) {
                        dismissProgressDialog();
                    }
                } else if (result == 1) {
                    dismissProgressDialog();
                    LogUtils.info("固件校验失败-无法找到该门锁");
                } else {
                    dismissProgressDialog();
                    LogUtils.info("固件校验失败-其它异常");
                }
            }
        }).start();
    }

    /**
     * 上报升级结果
     */
    public void reportUpdateSuccess() {
        String reportUrl = ApiUrls.REPORT_FIRMWARE_UPDATE;
        RequestParams params = new RequestParams(reportUrl);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "2");
        // Reports latestVersion as the new software version, with op_type "2".
        params.addBodyParameter("software_version", latestVersion + "");
        HttpClient.request(params, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    ToastUtils.show("门锁系统软件更新成功");
                }
            }

            @Override
            public void onFinished(String info) {
                dismissProgressDialog();
                showToast(getString(R.string.key_detail_name_error_network_exception));
            }
        });
    }

    /**
     * Version below which BLE locks are treated as up to date by the click handler and the
     * latest-version label.
     */
    private int versionThreshold = 339;
    private short lockKind;

    /**
     * 启动进度条动画
     */
    public void startProgressAnimation(final int seconds) {
        setProgressHint(getString(R.string.locker_upgrading));
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Kept in a field so the runnable can post itself again each second.
                progressTask = new Runnable() {
                    private int remainingSeconds = seconds;

                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            remainingSeconds--;
                            // Each tick adds a share of 0.2, for example 50 of 100 seconds with
                            // fraction 0.75 gives (0.75 + 0.1)*360 = 306.
                            progressBar
                                    .setProgress((int) ((progressFraction
                                            + (seconds - remainingSeconds) * 1.0
                                            / seconds * 0.2) * 360));
                            if (remainingSeconds > 0) {
                                postDelayed(progressTask, 1000);
                            } else {
                                // After the last tick the fraction reaches 0.95 (342 of 360), and
                                // verifyFirmware starts one second later.
                                progressFraction += 0.2;
                                progressBar
                                        .setProgress((int) (progressFraction * 360));
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        verifyFirmware();
                                    }
                                }, 1000);
                            }
                        }
                    }
                };
                postDelayed(progressTask, 1000);
            }
        }, 0);
    }

    /**
     * Holds the countdown runnable from startProgressAnimation; isFinishing stops the chain at its
     * next tick.
     */
    Runnable progressTask;

    /**
     * 加载锁状态信息（版本号，标识位等）
     */
    public void loadLockInfo() {
        String networkUrl = ApiUrls.GET_LOCK_INFO;
        RequestParams params = new RequestParams(networkUrl);
        params.addBodyParameter("lock_id", key.getLockerId());
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    // The three versions are read as shorts; lockKind is sent back in the
                    // latest-firmware request, so this call must finish first.
                    JSONObject data = response.getJSON()
                            .getJSONObject("data");
                    hardwareVersion = data.getShort("hardware_version");
                    currentVersion = data.getShort("software_version");
                    lockKind = data.getShort("lock_kind");
                    currentVersionView
                            .setText(formatVersionText(currentVersion));
                    // Chained here so the firmware query always uses the freshly loaded hardware
                    // version.
                    requestLatestFirmware(hardwareVersion);
                } else {
                    showDialog(response.getReturnMsg());
                }
            }

            @Override
            public void onFinished(String info) {
                showDialog(R.string.network_exception);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f2_update_firmware);
        Bundle extras = getExtra();
        if (extras != null) {
            lockerKeyId = extras.getString("PARAM_KEY_ID", null);
        }
        if (!TextUtils.isEmpty(lockerKeyId)) {
            key = KeyManager.getInstance().getKeyById(lockerKeyId);
        }
        // Without a key none of the views or requests are set up.
        if (key != null) {
            initViews();
            loadLockInfo();
            // The locker number is set for BleCmd to use in later commands.
            BleCmd.setLockerNo(DateUtils.parseLockerNo(key.getLockerNo()));
        }
    }

    @Override
    protected void onDestroy() {
        // Set before teardown so the worker thread stops after its current blocking wait and does
        // not start a new one.
        finishing = true;
        super.onDestroy();
        // Resetting the service drops any connection left open by an interrupted update.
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
        // Binds only when no service is held, so returning to the screen does not bind twice.
        if (bleService == null) {
            Intent bindIntent = new Intent(this, BleService.class);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }
}
