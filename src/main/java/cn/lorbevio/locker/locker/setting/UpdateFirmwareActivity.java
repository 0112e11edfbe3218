/*
 * Runs a lock firmware upgrade over Bluetooth, driven by server data. loadLockerInfo reads the
 * lock's current hardware and software versions, then requestLatestFirmware fetches the newest
 * firmware's URL, MD5 and check code. Pressing the start button downloads the file, checks its MD5
 * and then moves to a worker thread: beginUpdate connects to the lock and asks it to begin, and
 * sendFirmwareData sends the file in numbered 256-byte packets, waiting for each acknowledgement.
 * After that, animateProgress fills a timed stretch of the progress ring. Depending on lock type
 * and old version, verifyCheckCode then sends the check code before success is shown. The progress
 * dialog, progressBar and progressValue are shared by the UI thread and the worker thread
 * throughout.
 */
package cn.lorbevio.locker.locker.setting;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.DialogBuilder2;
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
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.RoundProgressBar;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xutils.http.RequestParams;

/**
 * Most update state lives in fields because it is filled in by asynchronous HTTP and Bluetooth
 * callbacks and read later, often on a different thread.
 */
public class UpdateFirmwareActivity extends BaseActivity {

    /**
     * Update progress dialog built in showProgressDialog; hideProgressDialog sets it back to null
     * so repeated hides do nothing.
     */
    private Dialog progressDialog;

    private String keyId;
    /**
     * Lock record looked up from the key id in the launch extras; when it is null, onCreate skips
     * view setup and loading.
     */
    private Key key;

    private TextView currentVersionText;

    private TextView latestVersionText;

    private Button startUpdateButton;

    /**
     * Only one of these two layouts is visible: the first for F1S locks, the second for every
     * other type.
     */
    private View f1sHardwareLayout;

    private View notF1sHardwareLayout;
    /**
     * Read from the locker info response and sent back unchanged in the latest-firmware request.
     */
    private short lockKind;

    // Firmware newer than these versions is verified with a check code after the upgrade
    int type1UpgradeVersion = 0x0185;
    int type3UpgradeVersion = 0x0185;
    int type64UpgradeVersion = 0x0123;
    int type16UpgradeVersion = 0x0106;
    int type21UpgradeVersion = 0x0144;
    /**
     * BLE-type locks whose current version is below this are told they are already up to date, and
     * the update is refused.
     */
    private int type1MinVersion = 0x0153;

    /**
     * Set once the bound service connects; beginUpdate and verifyCheckCode pass it to every
     * BleInterface call.
     */
    private BleService bleService = null;
    /**
     * Records that bindService was called, so onDestroy unbinds only a binding it made.
     */
    private boolean serviceBound = false;

    private short hardwareVersion = 0;
    /**
     * Stays -1 until loadLockerInfo succeeds; the start button treats a negative value as "version
     * not known yet".
     */
    short softwareVersion = -1;

    /**
     * Links bleService to the bound BleService, resetting the service on connect and clearing its
     * connect callback on disconnect.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            BleService.LocalBinder binder = (BleService.LocalBinder) service;
            bleService = binder.getService();
            bleService.reset();
        }

        public void onServiceDisconnected(ComponentName className) {
            bleService.setConnectCallback(null);
            bleService = null;
        }
    };

    /**
     * Copied from the key in initViews; it selects the layouts, the start-button rules and which
     * version threshold applies after the upgrade.
     */
    int lockerType = -1;
    /**
     * Latest version from the server; it is sent in the begin-update command and the success
     * report.
     */
    private short newSoftwareVersion = -1;
    private String downloadUrl = null;
    /**
     * Lower-cased MD5 text from the server; it must be 32 characters, is compared with the
     * downloaded file's digest and also names the cache file.
     */
    private String validateCode = null;
    private String validateKey = null;
    private String firmwareMd5 = null;
    /**
     * Check code bytes decoded from validate_key; verifyCheckCode sends them to the lock after the
     * upgrade.
     */
    private byte[] checkCodeBytes = null;
    /**
     * Set to the byte count of checkCodeBytes, not to the firmware file size, and sent alongside
     * those bytes.
     */
    int firmwareLength;
    private String localFilePath = null;
    private boolean finishing = false;
    /**
     * Set by the packet acknowledgement callback when the lock reports status 160; the send loop
     * then stops retrying and shows the flash error.
     */
    private boolean flashError = false;
    /**
     * Packet number being sent, shared with the acknowledgement callback so it can reject an ack
     * whose sequence number is for a different packet.
     */
    private int packetIndex = -1;

    /**
     * Each packet is tried at most retryLimit times, with retryDelayMillis between tries; 10
     * failed tries at 1.1 s apart take over 10 s before the update gives up.
     */
    private final int retryLimit = 10;
    private final int retryDelayMillis = 1100;
    SyncWaiter waiter = new SyncWaiter();

    private TextView progressPercentText = null;
    private TextView progressHintText = null;
    RoundProgressBar progressBar = null;
    /**
     * Fraction of the ring already completed, as a value from 0 to 1 that is multiplied by 360.
     * Trace: 0.05 at start, 0.10 after beginUpdate, 0.75 after all packets, and 0.95 after
     * animateProgress.
     */
    float progressValue = 0.05f;

    /**
     * The text change is posted instead of being set directly, because beginUpdate and
     * sendFirmwareData call this from a worker thread.
     */
    private void showProgressHint(final String hint) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                progressHintText.setText(hint);
            }
        });
    }

    /**
     * Splits a version into high byte, middle nibble and low nibble, so 0x0123 becomes "1.2.3";
     * the & masks remove sign-extended bits left by the short shift.
     */
    private String formatVersion(short version) {
        LogUtils.info("getSwReadableVersion" + version);
        int major = (version >> 8) & 0xff;
        int minor = (version >> 4) & 0xf;
        int sub = version & 0xf;
        return major + "." + minor + "." + sub;
    }

    /**
     * The file is cached under the expected MD5 as its name. The update starts only if the
     * downloaded file's MD5 matches the expected value; otherwise, or if the download fails, the
     * progress dialog closes with an error.
     */
    private void startDownload(final String url, final String md5Value) {
        localFilePath = new File(StorageUtils.getCacheDirectory(this, true), md5Value).getAbsolutePath();
        ApiService.download(url, localFilePath, new ApiService.DownloadListener() {
            @Override
            public void onSuccess(String filePath) {
                LogUtils.info("下载成功：" + filePath);
                String fileMD5 = DateUtils.fileMd5(new File(localFilePath));
                LogUtils.debug("download md5 value:" + fileMD5);
                LogUtils.debug("md5Value:" + md5Value);
                if (!md5Value.equals(fileMD5)) {
                    hideProgressDialog();
                    showErrorDialog(getString(R.string.download_firmware_failed_md5_error));
                } else {
                    // beginUpdate blocks on Bluetooth waits for many seconds, so it runs on its
                    // own thread instead of in the download callback.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            beginUpdate();
                        }
                    }).start();
                }
            }

            @Override
            public void onFailure(String message) {
                hideProgressDialog();
                showErrorDialog(getString(R.string.download_firmware_failed));
                LogUtils.info("下载失败：" + message);
                ToastUtils.reportError("门锁系统软件更新失败-下载失败" + message);
            }
        });
    }

    /**
     * Gives the same major.minor.sub text as formatVersion; used for the current version and for
     * showing it as the latest.
     */
    private String formatVersionLabel(short version) {
        LogUtils.info("getSwReadable" + version);
        int major = (version >> 8) & 0xff;
        int minor = (version >> 4) & 0xf;
        int sub = version & 0xf;
        return "" + major + "." + minor + "." + sub;
    }

    /**
     * Opens an indeterminate dialog, then posts the lock type, hardware version, kind and id. It
     * stores the newest firmware's URL, MD5 and check code, which startUpdate needs. It must run
     * after loadLockerInfo, because it compares the server's version with softwareVersion.
     */
    private void requestLatestFirmware(int hardwareVersion) {
        showProgressDialogIntederminate(false);
        String url = ApiUrls.LATEST_FIRMWARE;
        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("type", "" + lockerType);
        requestParams.addBodyParameter("hardware_version", "" + hardwareVersion);
        requestParams.addBodyParameter("lock_kind", "" + lockKind);
        requestParams.addBodyParameter("lock_id", key.getLockerId());
        HttpClient.send(requestParams, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                ApiResponse response = new ApiResponse(result);
                // Only a response code equal to "HH0000" counts as success; any other code is
                // reported as a bad response.
                if ("HH0000".equalsIgnoreCase(response.getCode())) {
                    JSONObject data = null;
                    try {
                        data = response.getData();
                    } catch (Exception e) {
                        showErrorDialog("获取最新固件信息失败，服务器返回数据格式错误！");
                        return;
                    }
                    // An empty data object means no newer firmware, so the latest label shows the
                    // current version.
                    if (data == null) {
                        latestVersionText.setText(formatVersionLabel(softwareVersion));
                        showToast(getString(R.string.hint_already_latest_version));
                        return;
                    }
                    try {
                        // Any missing or malformed field, such as a non-numeric version or a null
                        // validate code, throws into the catch below.
                        newSoftwareVersion = Short.valueOf(data.getString("software_version"));
                        downloadUrl = data.getString("donwload_url");
                        validateCode = data.getString("vlidate_code").toLowerCase();
                        validateKey = data.getString("validate_key");
                        firmwareMd5 = DateUtils.parseMd5(validateKey);
                        checkCodeBytes = DateUtils.hexToBytes(firmwareMd5);
                        firmwareLength = checkCodeBytes.length;
                        LogUtils.debug("当前版本：" + softwareVersion + "， 最新版本：" + "***" + DateUtils.bytesToHex(checkCodeBytes) + "==mNewFirmwareMD5StringCode==" + validateKey);
                        // The F1S button was disabled in initViews and is enabled again only when
                        // the server version is strictly newer.
                        if (lockerType == Constants.LOCKER_TYPE_F1S) {
                            if (newSoftwareVersion > softwareVersion) {
                                startUpdateButton.setBackgroundResource(R.drawable.black_btn_bg);
                                startUpdateButton.setTextColor(getResources().getColor(R.color.text_black));
                                startUpdateButton.setEnabled(true);
                            }
                        }

                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // For a BLE lock below type1MinVersion, the latest label repeats
                                // the current version, to match the click handler's refusal.
                                if (lockerType == Constants.LOCKER_TYPE_BLE && softwareVersion < type1MinVersion) {
                                    latestVersionText.setText(formatVersionLabel(softwareVersion));
                                } else {
                                    latestVersionText.setText(formatVersion(newSoftwareVersion));
                                }
                            }
                        });
                        if (URLUtil.isNetworkUrl(downloadUrl)
                                && validateCode != null && validateCode.length() == 32) {
                            if (newSoftwareVersion > softwareVersion) {
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }, 0);
                            }
                        }
                    } catch (Exception e) {
                        // Clearing downloadUrl makes startUpdate refuse later attempts, so a
                        // half-parsed response cannot start a download.
                        downloadUrl = null;
                        showErrorDialog("获取最新固件信息失败，服务器返回数据格式错误！");
                    }
                } else {
                    showErrorDialog("获取最新固件信息失败，服务器返回数据格式错误！");
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFinished(String message) {
                hideProgressDialog();
                dismissProgressDialog();
                showErrorDialog("获取最新固件信息失败，请检查您的网络设置。");
            }
        });
    }

    /**
     * Must run before loadLockerInfo, because that callback writes into currentVersionText and the
     * button fields set here.
     */
    private void initViews() {
        lockerType = key.getLockerType();
        currentVersionText = (TextView) findViewById(R.id.current_firmware_version);
        latestVersionText = (TextView) findViewById(R.id.latest_firmware_version);
        startUpdateButton = (Button) findViewById(R.id.start_update);
        // At this point newSoftwareVersion and softwareVersion are both still -1, so -1 <= -1
        // holds and an F1S button always starts greyed out and disabled.
        if (lockerType == Constants.LOCKER_TYPE_F1S) {
            if (newSoftwareVersion <= softwareVersion) {
                startUpdateButton.setBackgroundResource(R.color.btn_grey_background);
                startUpdateButton.setTextColor(getResources().getColor(R.color.btn_grey_text));
                startUpdateButton.setEnabled(false);
            }
        }
        f1sHardwareLayout = findViewById(R.id.ll_f1s_hardware);
        notF1sHardwareLayout = findViewById(R.id.not_f1s_hardware);
        if (lockerType == Constants.LOCKER_TYPE_F1S) {
            f1sHardwareLayout.setVisibility(View.VISIBLE);
            notF1sHardwareLayout.setVisibility(View.GONE);
        } else {
            f1sHardwareLayout.setVisibility(View.GONE);
            notF1sHardwareLayout.setVisibility(View.VISIBLE);
        }
        startUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is checked in this order: version known, network available, BLE lock
                // not below the minimum version, then startUpdate.
                if (softwareVersion < 0) {
                    showToast("未获取到硬件版本信息，请获取版本信息。");
                    return;
                }
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    if (lockerType == Constants.LOCKER_TYPE_BLE && softwareVersion < type1MinVersion) {
                        showDialog(getString(R.string.dialog_already_latest_version));
                        return;
                    }
                    startUpdate();
                } else {
                    showToast(R.string.network_exception);
                }
            }
        });
    }

    /**
     * Needs downloadUrl and validateCode from requestLatestFirmware; without them the lock is
     * reported as already up to date.
     */
    private void startUpdate() {
        if (downloadUrl == null || validateCode == null) {
            showToast(getString(R.string.hint_already_latest_version));
            return;
        }
        // The dialog has to be built first, because progressBar is created inside
        // showProgressDialog and is null before that.
        showProgressDialog();
        progressValue = 0.05f;
        progressBar.setProgress((int) (progressValue * 360));
        startDownload(downloadUrl, validateCode);
    }

    /**
     * Runs on a worker thread. It connects, sends the begin-update command with the new software
     * and current hardware versions, and waits up to 5 s for a matching acknowledgement. Packet
     * sending starts only when the lock accepts; every other path closes the progress dialog, and
     * failures with an error text are reported.
     */
    private void beginUpdate() {
        boolean started = false;
        progressValue += 0.05;
        progressBar.setProgress((int) (progressValue * 360));

        showProgressHint("连接门锁...");
        // Blocks until the connection attempt ends. The code treats 0 as connected, 1 as lock not
        // found, 3 as init failure and any other value as a general failure.
        int errorCode = BleInterface.connect(key.getLockerType(), bleService, key);
        String error = null;
        if (finishing) {
            finish();
            return;
        }
        if (errorCode == 0) {
            byte[] data = BleCmd.beginUpdate(newSoftwareVersion, hardwareVersion);
            LogUtils.info("发送开始更新指令：" + DateUtils.bytesToHex(data));
            final SyncWaiter waiter = new SyncWaiter();
            waiter.reset();
            BleInterface.send(bleService, data, new BleCallback() {
                @Override
                public void onDataReceived(String address, byte[] data) {
                    BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                    // Only an acknowledgement whose command type is 8204 ends the wait; its status
                    // decides accept or refuse.
                    if (ack != null && ack.getCmdType() == 8204) {
                        waiter.setResult(ack.getStatus() == 0);
                    }
                }
            });
            int waitResult = waiter.await(5 * 1000);//5秒钟
            if (finishing) finish();
            else if (waitResult == 0) {
                started = true;
                LogUtils.info("门锁准备更新！");
            } else {
                String text;
                // The code reads an await result of 1 as no reply within 5 s; any other non-zero
                // result is taken as the lock refusing the new version.
                if (waitResult == 1) {
                    text = getString(R.string.locker_not_response);
                    error = "门锁系统软件更新失败-门锁无响应";
                } else {
                    text = getString(R.string.not_permit_to_upgrade);
                    error = "门锁系统软件更新失败-版本不匹配";
                }
                showErrorDialog(text);
            }
        } else {
            String message;
            if (errorCode == 1) {
                message = getString(R.string.ble_error_not_found_device);
                error = "门锁系统软件更新失败-无法找到该门锁";
            } else if (errorCode == 3) {
                message = getString(R.string.ble_error_init_failed);
                error = "门锁系统软件更新失败-设置通知失败";
            } else {
                message = getString(R.string.ble_error_failed);
                error = "门锁系统软件更新失败-连接失败";
            }
            showErrorDialog(message);
        }

        // Only failures that set an error text are reported remotely; a started update reports
        // nothing here.
        if (!started && error != null) {
            ToastUtils.reportError(error);
        }
        if (started) {
            sendFirmwareData();
        } else {
            hideProgressDialog();
        }
    }

    /**
     * Sends the whole cached file as numbered 256-byte packets and returns true only if every
     * packet was acknowledged. A failed packet is resent until it succeeds, a flash error is
     * reported or retryLimit is reached; one packet that still fails ends the transfer. On failure
     * the progress dialog is closed and an error dialog shown.
     */
    private boolean sendFirmwareData() {
        flashError = false;
        long startTime = System.currentTimeMillis();
        FileInputStream inputStream = null;
        boolean result = false;
        try {
            inputStream = new FileInputStream(localFilePath);
            // On a newly opened FileInputStream, available() gives the bytes left to read, which
            // here is the file size.
            int fileLength = inputStream.available();
            // Rounds up: a 1000-byte file gives (1000 + 255) / 256 = 4 packets.
            int packetCount = (fileLength + 256 - 1) / 256;
            // Byte count of the final packet: 1000 % 256 = 232. A file that divides exactly, such
            // as 512 bytes, gives 0, which is changed to a full 256.
            short remaining = (short) (fileLength % 256);
            if (remaining == 0) remaining = 256;
            showProgressHint(getString(R.string.sending_upgrade_data));

            final SyncWaiter waiter = new SyncWaiter();
            result = true;
            // The buffer is reused, so on the last packet the bytes past the read count still hold
            // earlier data; remaining tells the lock how many are valid.
            byte[] packet = new byte[256];

            packetIndex = 0;

            for (short i = 1; i < packetCount + 1 && result; i++) {
                int readCount = inputStream.read(packet, 0, 256);
                if (readCount > 0) {
                    // Written before sending so the acknowledgement callback compares against this
                    // packet's number.
                    packetIndex = i;
                    short updateFinish = 0;
                    // Only the last packet carries the finish flag and the shorter length; all
                    // others say 256 bytes.
                    if (i == packetCount) {
                        updateFinish = 1;
                    }
                    byte[] data;
                    if (updateFinish > 0) {
                        data = BleCmd.execUpdate((short) 1, i, updateFinish, remaining, packet);
                    } else {
                        data = BleCmd.execUpdate((short) 1, i, (short) 0, (short) 256, packet);
                    }
                    int status = 0;
                    for (int n = 0; ; n++) {
                        waiter.reset();
                        LogUtils.info("发送固件更新数据:" + i + ", " + data.length + "字节");
                        waiter.setErrorMessage(getString(R.string.send_data_timeout));
                        LogUtils.info("发送数据包超时！");
                        BleInterface.send(bleService, data, new BleCallback() {
                            @Override
                            public void onDataReceived(String address, byte[] data) {
                                BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                                // An acknowledgement succeeds only with status 0 and a sequence
                                // number equal to packetIndex; otherwise the wait ends as failed.
                                if (ack != null && ack instanceof BleUpdateAck) {
                                    LogUtils.info("发送响应：" + ack);
                                    int status = ack.getStatus();
                                    if (status == 160) {
                                        flashError = true;
                                    }
                                    boolean success = status == 0;
                                    if (success) {
                                        BleUpdateAck updateAck = (BleUpdateAck) ack;
                                        if (updateAck.getSeq() != packetIndex) {
                                            success = false;
                                        }
                                    }
                                    if (!success) {
                                        waiter.setErrorMessage("更新数据响应失败！");
                                        ToastUtils.reportError("门锁系统软件更新失败-更新数据响应失败");
                                    }
                                    waiter.setResult(success);
                                }
                            }

                            @Override
                            public void onSendFinish(int errorCode) {
                                // A non-zero send result ends the wait at once: -1 is reported as
                                // a send failure, anything else as a timeout.
                                if (errorCode != 0) {
                                    String text;
                                    if (errorCode == -1) {
                                        text = "发送数据失败。";
                                        ToastUtils.reportError("门锁系统软件更新失败-发送数据失败");
                                    } else {
                                        text = "发送数据超时。";
                                        ToastUtils.reportError("门锁系统软件更新失败-发送数据超时");
                                    }
                                    waiter.setErrorMessage(text);
                                    waiter.setResult(false);
                                }
                            }
                        });
                        // The waiter is reset before each try, so a late answer to an earlier try
                        // cannot complete this one.
                        int error = waiter.await(5 * 1000);
                        LogUtils.info("发送结果：" + error + ", " + waiter.getResult());
                        if (error == 0) {//成功了，退出
                            status = 1;
                            break;
                        } else if (flashError) {
                            LogUtils.info("门锁flash写入错误，退出更新流程");
                            break;
                        } else {
                            if (n + 1 < retryLimit) {
                                LogUtils.info("发送失败：重试" + (n + 1));
                                try {
                                    Thread.sleep(retryDelayMillis);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                LogUtils.info("发送重试失败了：" + i);
                                break;
                            }
                        }
                        if (finishing) {
                            break;
                        }
                    }
                    // status stays 0 unless a try succeeded, so one packet that keeps failing
                    // stops the whole transfer.
                    if (status == 0) {
                        result = false;
                        break;
                    }
                    if (result) {
                        // Fills the 0.64 share of the ring in proportion to packets sent: with
                        // progressValue 0.10 and packet 2 of 4, (0.10 + 0.5 × 0.64) × 360 = 151.
                        progressBar.setProgress((int) ((progressValue + i * 1.0 / packetCount * 0.64) * 360));
                    }
                    if (finishing) {
                        break;
                    }
                }
            }
            if (finishing) finish();
            else if (result) {
                // Adds 0.65 instead of the 0.64 used per packet, so the ring reaches 0.75 of 360 =
                // 270 before the timed stage.
                progressValue += 0.65f;
                progressBar.setProgress((int) (progressValue * 360));
                animateProgress(100);
            } else if (flashError) {
                showErrorDialog(getString(R.string.locker_flash_error));
                ToastUtils.reportError("门锁系统软件更新失败-门锁flash错误");
            } else {
                showErrorDialog(getString(R.string.send_bin_failed));
                ToastUtils.reportError("门锁系统软件更新失败-发送更新包失败");
            }
            LogUtils.info("发送固件数据完成：" + result + ", " + (System.currentTimeMillis() - startTime) + "ms, " + ((packetCount - 1) * 289 + 33 + 31 + remaining));
        } catch (FileNotFoundException e) {
            result = false;
            e.printStackTrace();
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Only a failed transfer closes the dialog here; after success the dialog stays open for
        // animateProgress.
        if (!result) {
            hideProgressDialog();
        }
        return result;
    }

    /**
     * Builds the non-cancellable dialog that holds the ring, percent text and hint text, and
     * stores those views in fields for the worker thread's updates. A ring value of 360 is treated
     * as success.
     */
    private void showProgressDialog() {
        DialogBuilder2 builder = new DialogBuilder2(this);
        builder.setNegativeText(R.string.cancel);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.setContentLayout(R.layout.update_firmware_progress_dialog_content);
        builder.setNegativeClickListener(new DialogBuilder2.DialogClickListener() {

            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction action) {
                return true;
            }
        });
        progressDialog = builder.build();
        View v = builder.getContentView();
        progressPercentText = (TextView) v.findViewById(R.id.progress_percent);
        progressHintText = (TextView) v.findViewById(R.id.progress_hint);
        progressBar = (RoundProgressBar) v.findViewById(R.id.progress);
        progressBar.setOnProgressChanged(new RoundProgressBar.ProgressListener() {
            @Override
            public void onProgressChanged(int progress) {
                try {
                    // Converts ring units to percent: 270 × 100 / 360 = 75.
                    progressPercentText.setText("" + (progress * 100 / 360));
                } catch (Exception e) {

                }
                // Reaching the full 360 closes the dialog and, half a second later, reports the
                // new version to the server and shows the success dialog.
                if (progress == 360) {
                    hideProgressDialog();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reportUpdateResult();
                            showDialog("门锁升级成功！");
                        }
                    }, 500);
                }
            }
        });
        progressBar.setMax(360);
        progressBar.setUpdateInterval(250);
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismiss errors are ignored, and the field is cleared either way, so later calls do nothing.
     */
    final void hideProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {

            }
            progressDialog = null;
        }
    }

    /**
     * Runs on its own thread. It connects to the lock again, sends the check code and waits up to
     * 30 s. A status 0 sets the ring to 360, which brings up the success path; a non-zero status
     * or a timeout shows a failure dialog. A connection failure only logs the reason.
     */
    final void verifyCheckCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int errorCode = BleInterface.connect(key.getLockerType(), bleService, key);
                if (errorCode == 0) {
                    // Sets the locker number before building the check-code command, as onCreate
                    // does before the upgrade.
                    BleCmd.setLockerNo(DateUtils.parseLockerNo(key.getLockerNo()));
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.reset();
                    byte[] data = BleCmd.setCheckCode(firmwareLength, checkCodeBytes);
                    BleInterface.send(bleService, data, new BleCallback() {
                        @Override
                        public void onDataReceived(String charaUuid, byte[] result) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, result);
                            if (ack instanceof CheckCodeAck) {
                                // Both branches finish the wait with the status, so the 30 s await
                                // below returns as soon as an acknowledgement arrives.
                                if (ack.getStatus() == 0) {
                                    LogUtils.debug("checkUpdate：设置 check码成功");
                                    showProgressHint("门锁更新完成。");
                                    progressBar.setProgress(360);
                                    progressBar.setUpdateInterval(15);
                                } else {
                                    LogUtils.debug("checkUpdate：门锁升级失败");
                                    showProgressHint("门锁升级失败");
                                    dismissProgressDialog();
                                }
                                waiter.setResult(ack.getStatus() == 0);
                            }
                        }
                    });
                    // Any non-zero result, whether a timeout or a status other than 0, is shown as
                    // a failed upgrade after the progress dialog is closed.
                    int error = waiter.await(30 * 1000);
                    if (error != 0) {
                        dismissProgressDialog();
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                showErrorDialog("门锁升级失败");
                            }
                        });
                    }
                } else {
                    dismissProgressDialog();
                    String message;
                    if (errorCode == 1) {
                        message = "固件校验失败-无法找到该门锁";
                    } else {
                        message = "固件校验失败-其它异常";
                    }
                    LogUtils.debug(message);
                }
            }
        }).start();
    }

    /**
     * Reports to the server that this lock now runs newSoftwareVersion, with op_type 2. A success
     * code is logged by passing a success text to ToastUtils.reportError, the same call used for
     * failures.
     */
    public void reportUpdateResult() {
        String url = ApiUrls.REPORT_UPDATE;
        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("lock_id", key.getLockerId());
        requestParams.addBodyParameter("op_type", "2");
        requestParams.addBodyParameter("software_version", "" + newSoftwareVersion);
        HttpClient.send(requestParams, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(response.getCode())) {
                    ToastUtils.reportError("门锁系统软件更新成功");
                }
            }

            @Override
            public void onFinished(String message) {
                dismissProgressDialog();
                showToast(getString(R.string.key_detail_name_error_network_exception));
            }
        });
    }

    /**
     * Kept in a field so the tick runnable can post itself again by reference.
     */
    Runnable tickRunnable;

    /**
     * Moves the ring through a 0.2 share over a timed stretch, one tick per second: 100 ticks take
     * about 100 s and go from 270 to 0.95 × 360 = 342. It stops if the activity is finishing. One
     * second after the last tick it either verifies the check code or completes directly.
     */
    public void animateProgress(final int ticks) {
        showProgressHint(getString(R.string.locker_upgrading));
        postDelayed(new Runnable() {
            @Override
            public void run() {
                tickRunnable = new Runnable() {
                    int t = ticks;

                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            t--;
                            // After k ticks the ring shows progressValue + k / ticks × 0.2; with
                            // 100 ticks, each tick adds about 0.72 of 360.
                            progressBar.setProgress((int) ((progressValue + (ticks - t) * 1.0 / ticks * 0.2) * 360));
                            if (t > 0) {
                                postDelayed(tickRunnable, 1000);
                            } else {
                                progressValue += 0.2;
                                progressBar.setProgress((int) (progressValue * 360));
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The old softwareVersion, not the new one, is compared
                                        // with the threshold for the lock's type. Lock types not
                                        // listed here always complete without a check code.
                                        if ((lockerType == Constants.LOCKER_TYPE_BLE && softwareVersion > type1UpgradeVersion) || (lockerType == Constants.LOCKER_TYPE_BLE_INSIDE && softwareVersion > type3UpgradeVersion)
                                                || (lockerType == Constants.LOCKER_TYPE_F1 && softwareVersion > type16UpgradeVersion) || (lockerType == Constants.LOCKER_TYPE_F1S && softwareVersion > type21UpgradeVersion)
                                                || (lockerType == Constants.LOCKER_TYPE_F0 && softwareVersion > type64UpgradeVersion)) {
                                            verifyCheckCode();
                                        } else {
                                            showProgressHint("门锁更新完成。");
                                            // 360 is the value onProgressChanged treats as
                                            // completion, so this starts the success dialog and
                                            // the result report.
                                            progressBar.setProgress(360);
                                            progressBar.setUpdateInterval(15);
                                            hideProgressDialog();
                                        }
                                    }
                                }, 1000);
                            }
                        }
                    }
                };
                postDelayed(tickRunnable, 1000);
            }
        }, 0);
    }

    /**
     * First network step: fills hardwareVersion, softwareVersion and lockKind, shows the current
     * version, then chains to requestLatestFirmware with those values.
     */
    public void loadLockerInfo() {
        String url = ApiUrls.LOCKER_INFO;
        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("lock_id", key.getLockerId());
        HttpClient.send(requestParams, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(response.getCode())) {
                    JSONObject object = response.getJson().getJSONObject("data");
                    // getShort fails if these fields are missing or not numbers, so the chain
                    // below does not run.
                    hardwareVersion = object.getShort("hardware_version");
                    softwareVersion = object.getShort("software_version");
                    lockKind = object.getShort("lock_kind");
                    currentVersionText.setText(formatVersionLabel(softwareVersion));
                    requestLatestFirmware(hardwareVersion);
                } else {
                    showDialog(response.getMessage());
                }
            }

            @Override
            public void onFinished(String message) {
                showDialog(R.string.network_exception);
            }
        });
    }

    /**
     * Reads the key id from the extras and looks up the key. Without a key, the screen shows only
     * its title. With a key, it sets up the views, starts loading, and gives BleCmd the locker
     * number used by later commands.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_update_firmware);
        Bundle bundle = getExtra();
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID", null);
        }
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKey(keyId);
        }
        if (key != null) {
            initViews();
            loadLockerInfo();
            BleCmd.setLockerNo(DateUtils.parseLockerNo(key.getLockerNo()));
        }
        setTitle(R.string.locker_firmware_update);
    }

    /**
     * Closes the update dialog, detaches and resets the Bluetooth service, and unbinds only if
     * this activity bound it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideProgressDialog();
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    /**
     * Binds the Bluetooth service each time the activity resumes until onServiceConnected has set
     * bleService.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(this, BleService.class);
            bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }
}
