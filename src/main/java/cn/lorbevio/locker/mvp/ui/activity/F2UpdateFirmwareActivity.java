/*
 * Runs a firmware update of a Bluetooth lock from one screen. onCreate loads the lock's configured
 * versions from the server (lockVersion), then the latest firmware info (getLatestSwVersion). The
 * update button then runs startUpdate, which downloads and MD5-checks the image. Worker threads
 * then connect and announce the update (_beginUpdate), stream 256-byte packets with retries and a
 * resume index kept in preferences (execUpdate), run a timed progress animation, set the check
 * code on the lock (checkCode) and report the new version (sfVersion). Worker threads share
 * progressFraction, cancelled, flashError and the version fields with the UI thread; hint and
 * button changes are posted back, while progressBar.setProgress is called from whichever thread is
 * running.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.CheckCodeAck;
import cn.lorbevio.locker.ble.cmd.ack.BleUpdateAck;
import cn.lorbevio.locker.ble.BleCoreService;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.callback.BleScanCallback;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.locker.old.utils.NetworkUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.widget.RoundProgressBar;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.FirmwareStream;
import cn.lorbevio.locker.utils.log.Logger;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class F2UpdateFirmwareActivity extends OldBaseActivity {

    private String keyId;
    private Key key;
    private View progressLayout;
    private TextView percentView;
    private TextView hintView;
    RoundProgressBar progressBar;
    /**
     * Fraction of the 0 to 360 progress arc earned by finished stages: 0.05 at start, 0.10 after
     * connecting, 0.75 after all packets and 0.95 after the wait. Later stages draw their own
     * progress on top of it. It is package-private so ProgressTicker can read and advance it.
     */
    float progressFraction;
    private String lockerId;
    private short lockKind;
    private BleService bleService;
    /**
     * Set when bindService is called in onResume, so that onDestroy unbinds at most once.
     */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection;

    /**
     * Holds the current ProgressTicker so it can re-post itself every second through the activity.
     */
    Runnable tickRunnable;
    /**
     * The button handler refuses an update for BLE-type locks whose software version is below this
     * value, and getLatestSwVersion then shows their current version instead of the latest.
     */
    private int minSupportedVersion;

    public F2UpdateFirmwareActivity() {
        lockerId = "";

        minSupportedVersion = 339;
        hardwareVersion = 0;
        softwareVersion = -1;
        updating = false;
        bleService = null;
        // The bound BleService is reset on connect. On disconnect its connect callback is cleared
        // before the reference is dropped, so every user of bleService has to null-check it.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                F2UpdateFirmwareActivity.this.bleService = ((cn.lorbevio.locker.ble.BleService.LocalBinder) ibinder).getService();
                F2UpdateFirmwareActivity.this.bleService.reset();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentname) {
                F2UpdateFirmwareActivity.this.bleService.setConnectCallback(null);
                F2UpdateFirmwareActivity.this.bleService = null;
            }
        };
        lockType = -1;

        latestVersion = -1;
        downloadUrl = null;
        validateCode = null;
        validateKey = null;
        checkCodeHex = null;
        checkCodeBytes = null;
        firmwarePath = null;
        cancelled = false;
        flashError = false;
        new SyncWaiter();
        progressFraction = 0.05F;
        // Message 2 stops the BLE scan once scanForLock has found the lock already up to date.
        // Message 1, sent from onResume, checks the lock connection only while the preference
        // under DID is 1, which execUpdate sets while packets are in flight, and shows a toast
        // when isConnected returns 0.
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    default:
                        break;

                    case 2: // '\002'
                        if (F2UpdateFirmwareActivity.this.bleService != null) {
                            F2UpdateFirmwareActivity.this.bleService.stopScan();
                        }
                        break;

                    case 1: // '\001'
                        if (PreferenceUtils.getInt(DID, 0) == 1) {
                            F2UpdateFirmwareActivity.this.connectState = F2UpdateFirmwareActivity.this.bleService
                                    .isConnected(F2UpdateFirmwareActivity.this.key.getLockerMac());
                            if (F2UpdateFirmwareActivity.this.connectState == 0) {
                                F2UpdateFirmwareActivity.this
                                        .showToast(F2UpdateFirmwareActivity.this.getString(R.string.ota_update_dis_Connect));
                            }
                        }
                        break;
                }
            }
        };
    }

    /**
     * Colors the first occurrence of each part black inside s and returns the styled text. Each
     * part is expected to occur in s, because indexOf gives -1 otherwise and that value becomes
     * the span start.
     */
    private SpannableStringBuilder highlightParts(String s, String... parts) {
        SpannableStringBuilder builder = new SpannableStringBuilder(s);
        int startPosition;
        int endPosition;
        for (String target : parts) {
            startPosition = s.indexOf(target);
            endPosition = startPosition + target.length();
            builder.setSpan(new ForegroundColorSpan(Color.BLACK), startPosition, endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Sets cancelled, which _beginUpdate and the packet loop in execUpdate check between steps to
     * stop early, and resets the BLE service. The worker thread itself is not interrupted, so it
     * finishes its current wait first.
     */
    private void cancelUpdate() {
        setUpdating(false);
        cancelled = true;
        if (bleService != null) {
            bleService.reset();
        }
    }

    /**
     * Stores the flag at once but applies the button text and progress-layout visibility through
     * runOnUiThread, because worker threads also call this.
     */
    private void setUpdating(boolean updating) {
        this.updating = updating;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateButton.setVisibility(View.VISIBLE);
                if (F2UpdateFirmwareActivity.this.updating) {
                    updateButton.setText(R.string.cancel_update);
                    F2UpdateFirmwareActivity.this.progressLayout.setVisibility(View.VISIBLE);
                } else {
                    updateButton.setText(R.string.update_firmware);
                    F2UpdateFirmwareActivity.this.progressLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Runs on a worker thread after the download. It advances the arc to 0.10 (36 of 360),
     * connects to the lock, sends the begin-update command carrying latestVersion and
     * hardwareVersion, and blocks up to 5 seconds for the ack. Connect errors 1 and 3 and every
     * other non-zero code each show their own dialog. On success it goes straight on to
     * execUpdate; otherwise it clears the updating state.
     */
    private void _beginUpdate() {
        progressFraction += 0.050000000000000003D;
        progressBar.setProgress((int) (360F * progressFraction));
        setProgressHint("\u8FDE\u63A5\u95E8\u9501...");
        int err = BleInterface.connect(key.getLockerType(), bleService, key);
        boolean succ = true;
        // A cancel during the connect returns without touching the updating state, because
        // cancelUpdate has already cleared it.
        if (cancelled) {
            return;
        }
        if (err == 0) {
            byte[] cmd = BleCmd.beginUpdate(latestVersion, hardwareVersion);
            Logger.debug("\u53D1\u9001\u5F00\u59CB\u66F4\u65B0\u6307\u4EE4\uFF1A" + ByteUtils.bytesToHexString(cmd));
            final SyncWaiter waitEvent = new SyncWaiter();
            waitEvent.init();
            BleInterface.send(bleService, cmd, new BleCallback() {
                @Override
                public void onDataReceived(String s, byte[] data) {
                    BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                    // Only an ack of type 0x200c releases the waiter: status 0 counts as success
                    // and any other status as failure.
                    if (ack.getCmdType() == 0x200c) {
                        waitEvent.setSignal(ack.getStatus() == 0);
                    }
                }
            });
            // Here a result of 0 means the lock is ready and 1 means no reply; any other result is
            // reported with the version-mismatch message.
            int waitResult = waitEvent.waitSignal(5000);
            if (!cancelled) {
                if (waitResult == 0) {
                    Logger.debug("\u95E8\u9501\u51C6\u5907\u66F4\u65B0\uFF01");
                } else if (waitResult == 1) {
                    showErrorDialog(getString(R.string.update_timeout));
                    Logger.debug("\u95E8\u9501\u7CFB\u7EDF\u8F6F\u4EF6\u66F4\u65B0\u5931\u8D25-\u95E8\u9501\u65E0\u54CD\u5E94");
                    succ = false;
                } else {
                    showErrorDialog(getString(R.string.locker_version_mismatch_new));
                    Logger.debug("\u95E8\u9501\u7CFB\u7EDF\u8F6F\u4EF6\u66F4\u65B0\u5931\u8D25-\u7248\u672C\u4E0D\u5339\u914D");
                    succ = false;
                }
            } else {
                succ = false;
            }
        } else if (err == 1) {
            showErrorDialog(getString(R.string.cannot_find_the_lock));
            Logger.debug("\u95E8\u9501\u7CFB\u7EDF\u8F6F\u4EF6\u66F4\u65B0\u5931\u8D25-\u65E0\u6CD5\u627E\u5230\u8BE5\u95E8\u9501");
            succ = false;
        } else if (err == 3) {
            showErrorDialog(getString(R.string.set_notification_failed));
            Logger.debug("\u95E8\u9501\u7CFB\u7EDF\u8F6F\u4EF6\u66F4\u65B0\u5931\u8D25-\u8BBE\u7F6E\u901A\u77E5\u5931\u8D25");
            succ = false;
        } else {
            showErrorDialog(getString(R.string.cannot_connect_the_locker));
            Logger.debug("\u95E8\u9501\u7CFB\u7EDF\u8F6F\u4EF6\u66F4\u65B0\u5931\u8D25-\u8FDE\u63A5\u5931\u8D25");
            succ = false;
        }
        if (succ) {
            execUpdate();
        } else {
            setUpdating(false);
        }
    }

    /**
     * Downloads the image into the app cache, in a file named after the expected MD5. It then
     * compares the MD5 of the written file with md5Value (the lower-cased validate code from the
     * server). Only on a match does it start _beginUpdate on a new thread; a mismatch or a failed
     * download shows an error and clears the updating state.
     */
    private void beginUpdate(final String url, final String md5Value) {
        final File path = new File(com.blankj.utilcode.util.PathUtils.getInternalAppCachePath(), md5Value);
        firmwarePath = path.getAbsolutePath();
        NetworkUtils.downloadFile(url, firmwarePath, new NetworkUtils.NetworkCallback() {
            @Override
            public void onSucc(String response) {
                Logger.debug("\u4E0B\u8F7D\u6210\u529F\uFF1A"+response);
                final String fileMd5 = ByteUtils.getFileMd5(new File(firmwarePath));
                Logger.error("download md5 value:"+fileMd5);
                Logger.error("md5Value:"+md5Value);
                if (!md5Value.equals(fileMd5)) {
                    showErrorDialog(getString(R.string.download_firmware_failed_md5_error));
                    setUpdating(false);
                    return;
                }
                // The BLE connect and the acknowledgement waits in _beginUpdate block, so they run
                // off the caller's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        _beginUpdate();
                    }
                }).start();
            }

            @Override
            public void onfailed(String response) {
                showErrorDialog(getString(R.string.updating_download_published_error));
                setUpdating(false);
                Logger.debug("\u4E0B\u8F7D\u5931\u8D25\uFF1A" + response);
                Logger.debug("\u95E8\u9501\u7CFB\u7EDF\u8F6F\u4EF6\u66F4\u65B0\u5931\u8D25-\u4E0B\u8F7D\u5931\u8D25" + response);
            }
        });
    }

    /**
     * 设置固件校验码和长度
     */
    final void checkCode() {
        // 1. 尝试连接蓝牙
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This is the final step, reached from CheckCodeStarter after the wait animation.
                // On its own thread it reconnects, then sends the check code bytes derived from
                // validate_key together with their length, and blocks up to 30 seconds for a
                // CheckCodeAck.
                int err = BleInterface.connect(key.getLockerType(), bleService, key);
                // Clearing updateProgress to 0 lets onResume send its connection-check message
                // again.
                PreferenceUtils.setInt("updateProgress", 0);
                // 2. 设置校验码和长度
                if (err == 0) {
                    BleCmd.setKey(ByteUtils.ipToInt(key.getLockerNo()));
                    final SyncWaiter waitEvent = new SyncWaiter();
                    waitEvent.init();
                    byte[] cmd = BleCmd.setCheckCode(checkCodeLength, checkCodeBytes);

                    // 3. 启动通讯 start send data
                    PreferenceUtils.setInt(lockerId, 1);
                    // The resume index for this lock was just reset to packet 1, so the next
                    // update streams from the first packet; the ack status decides the outcome.
                    BleInterface.send(bleService, cmd, new BleCallback() {
                        @Override
                        public void onDataReceived(String s, byte[] rawdata) {
                            int status = -1;
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, rawdata);
                            if (ack instanceof CheckCodeAck) {
                                status = ack.getStatus();
                                // On status 0 the arc jumps to the full 360, which makes the
                                // listener from showProgressDialog show the success dialog two
                                // seconds later. The update button is also hidden, and the new
                                // version is reported through sfVersion.
                                if (status == 0) {
                                    Logger.error("checkUpdate：设置 check码成功");
                                    setProgressHint("门锁更新完成。");
                                    progressBar.setProgress(360);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateButton.setVisibility(View.GONE);
                                        }
                                    });
                                    sfVersion();
                                } else {
                                    Logger.error("checkUpdate：门锁升级失败");
                                    setProgressHint("门锁升级失败");
                                    dismissProgressDialog();
                                }
                                waitEvent.setSignal(status == 0);
                            }
                        }
                    });
                    // Any result other than 0 only dismisses the progress dialog; no retry is
                    // made.
                    int result = waitEvent.waitSignal(30000);
                    if (result != 0) {
                        dismissProgressDialog();
                    }
                } else {
                    // 失败原因判断
                    String msg = null;
                    // Connect error 1 and every other connect error are only logged here, with no
                    // dialog shown.
                    if (err == 1) {
                        dismissProgressDialog();
                        msg = "固件校验失败-无法找到该门锁";
                    } else {
                        dismissProgressDialog();
                        msg = "固件校验失败-其它异常";
                    }
                    Logger.error(msg);
                }
            }
        }).start();
    }

    /**
     * Streams the firmware file to the lock in 256-byte packets numbered from 1 and returns
     * whether all of them were acknowledged. The resume index stored under lockerId (default 1)
     * lets an interrupted update continue. Each ack stores its sequence plus one, and the next run
     * starts at that packet after skipping (sn - 1) * 256 bytes of the file.
     */
    private boolean execUpdate() {
        boolean result = false;
        this.flashError = false;
        long beginTime = System.currentTimeMillis();
        FileInputStream inputStream = null;
        try {
            int sz;
            int packets;
            short sn;
            short lastSize;
            byte[] tmpBuf;
            final SyncWaiter waitEvent;
            int ret, progressPercent;
            boolean allSent = true;

            inputStream = new FileInputStream(firmwarePath);
            sz = inputStream.available();
            // Ceiling division: a 1000-byte image gives (1000 + 255) / 256 = 4 packets, and a
            // 1024-byte image also gives 4.
            packets = (sz + 256 - 1) / 256;

            // Payload size of the final packet: 1000 % 256 = 232, while an exact multiple such as
            // 1024 gives 0, which is raised to a full 256.
            lastSize = (short) (sz % 256);
            if (lastSize == 0) {
                lastSize = 256;
            }
            // show notification
            setProgressHint(getString(R.string.sending_upgrade_data_to_lock));
            waitEvent = new SyncWaiter();
            tmpBuf = new byte[256];
            sn = (short) PreferenceUtils.getInt(lockerId, 1);

            // skip the packets the lock has already acknowledged
            FirmwareStream.getInstance().skip(inputStream, (sn - 1) * 256);

            // sn counts up to packets, and a zero or negative read also ends the loop.
            while (sn < packets + 1 && inputStream.read(tmpBuf, 0, 256) > 0) {
                // Only the last packet carries end flag 1 and the real lastSize; the others pass 0
                // and 256.
                boolean isLastOne = (sn == packets);
                byte[] data = null;
                if (!isLastOne) { // not last one
                    data = BleCmd.execUpdate((short) 1, sn, (short) 0, (short) 256, tmpBuf);
                } else {
                    data = BleCmd.execUpdate((short) 1,sn, (short) 1, lastSize, tmpBuf);
                }
                int retryCnt = 0;
                // Each packet is sent at most three times, with 1.1 seconds between attempts. A
                // success ack, a flash error or a cancel ends the attempts early.
                while (true) {
                    waitEvent.init();
                    Logger.debug("\u53D1\u9001\u56FA\u4EF6\u66F4\u65B0\u6570\u636E:" + sn + ", " + data.length + "\u5B57\u8282");
                    waitEvent.setErrorOtherMsg(getString(R.string.updating_timeout));
                    // DID = 1 marks that packets are in flight; the handler's message 1 uses this
                    // to decide whether to check the connection on resume.
                    PreferenceUtils.setInt(DID, 1);
                    Logger.debug("\u53D1\u9001\u6570\u636E\u5305\u8D85\u65F6\uff01");
                    BleInterface.send(bleService, data, new BleCallback() {

                        @Override
                        public void onDataReceived(String s, byte[] rawData) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, rawData);
                            if (ack instanceof BleUpdateAck) {
                                Logger.debug("\u53D1\u9001\u54CD\u5E94\uff1a" + ack);

                                // The lock's sequence number plus one becomes the resume point.
                                // For example, an ack for packet 7 stores 8, so a later run skips
                                // 7 * 256 bytes.
                                short currentIdx = ((BleUpdateAck) ack).getSeq();
                                PreferenceUtils.setInt(lockerId, currentIdx + 1);
                                waitEvent.setErrorOtherMsg("更新数据响应失败！");
                                Logger.debug("\u95E8\u9501\u7CFB\u7EDF\u8F6F\u4EF6\u66F4\u65B0\u5931\u8D25-\u66F4\u65B0\u6570\u636E\u54CD\u5E94\u5931\u8D25");
                                int status = ack.getStatus();
                                // Status 0x00a0 sets flashError, which stops the attempts and
                                // later selects the flash-error dialog.
                                if (status == 0x00a0) {
                                    flashError = true;
                                }
                                waitEvent.setSignal(status == 0);
                            }
                        }

                        // After a successful send the ack is awaited. A failed or timed-out send
                        // releases the waiter at once with failure and a matching message.
                        @Override
                        public void onSendFinish(int code) {
                            if (code == BleCoreService.SEND_SUCC) {
                                return;
                            }
                            if (code == BleCoreService.SEND_FAILED) {
                                waitEvent.setErrorOtherMsg("发送数据失败。");
                                Logger.debug("门锁系统软件更新失败-发送数据失败");
                            } else {
                                waitEvent.setErrorOtherMsg("发送数据超时。");
                                Logger.debug("门锁系统软件更新失败-发送数据超时");
                            }
                            waitEvent.setSignal(false);
                        }
                    });
                    retryCnt++;
                    ret = waitEvent.waitSignal(5000);
                    Logger.debug("\u53D1\u9001\u7ED3\u679C\uff1a" + ret + ", " + waitEvent.getErrorOtherMsg());
                    if (ret == 0) {
                        break;
                    }

                    if (flashError) {
                        Logger.debug("\u95E8\u9501flash\u5199\u5165\u9519\u8BEF\uff0c\u9000\u51FA\u66F4\u65B0\u6D41\u7A0B");
                        break;
                    }
                    if (retryCnt < 3) {
                        Logger.debug("\u53D1\u9001\u5931\u8D25\uff1a\u91CD\u8BD5" + retryCnt);

                        try {
                            Thread.sleep(1100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Logger.debug("\u53D1\u9001\u91CD\u8BD5\u5931\u8D25\u4E86\uff1a" + sn);
                        break;
                    }
                    if ((this.cancelled) || (retryCnt >= 3)) {
                        break;
                    }
                }

                if (cancelled) {
                    break;
                }
                // A single packet that fails all its attempts ends the whole transfer with allSent
                // false.
                if (ret != 0) {
                    allSent = false;
                    break;
                }
                // Packets fill 64% of the arc on top of the earlier stages. With progressFraction
                // 0.10, packet 2 of 4 gives (0.10 + 0.64 * 0.5) * 360 = 151.
                progressPercent = (int) ((this.progressFraction + 0.64D * (sn * 1D * 1D / packets)) * 360D);
                progressBar.setProgress(progressPercent);

                sn = (short) (sn + 1);
            }
            result = allSent;
            if (!cancelled) {
                if (result) {
                    // When all packets are sent, the fraction rises from 0.10 to 0.75 (270 of
                    // 360), updateProgress is set to 1 so onResume skips its connection check, and
                    // a 100-second wait animation starts that ends in checkCode.
                    progressFraction += 0.65F;
                    progressBar.setProgress((int) (360F * progressFraction));
                    PreferenceUtils.setInt("updateProgress", 1);
                    waitingLockUpdate(100);
                } else {
                    if (flashError) {
                        showErrorDialog(getString(R.string.update_flash_error));
                        Logger.debug("\u95E8\u9501\u7CFB\u7EDF\u8F6F\u4EF6\u66F4\u65B0\u5931\u8D25-\u95E8\u9501flash\u9519\u8BEF");
                    } else {
                        showErrorDialog(getString(R.string.send_updating_data_failed));
                        Logger.debug("\u95E8\u9501\u7CFB\u7EDF\u8F6F\u4EF6\u66F4\u65B0\u5931\u8D25-\u53D1\u9001\u66F4\u65B0\u5305\u5931\u8D25");
                    }
                }
                Logger.debug("\u53D1\u9001\u56FA\u4EF6\u6570\u636E\u5B8C\u6210\uff1a" + result + ", " + (System.currentTimeMillis() - beginTime) + "ms, " + ((packets - 1) * 289 + 33 + 31 + lastSize));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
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
        // A failure, a cancel or an I/O error leaves result false and clears the updating state.
        // On success the cancel button stays shown while the wait runs.
        if (!result) {
            setUpdating(false);
        }
        return result;
    }

    private Handler handler;

    /**
     * 获取最新固件版本
     */
    private void getLatestSwVersion(int hardwareVersion) {
        // Sends type, hardware version, lock kind and lock id to the firmware-update endpoint. On
        // return code HH0000 it fills latestVersion, downloadUrl, the lower-cased validateCode
        // used as the expected MD5, and the check code bytes and length that checkCode later
        // sends.
        showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams(Urls.FIRMWARE_UPDATE);
        params.addQueryStringParameter("type", "" + lockType);
        params.addQueryStringParameter("hardware_version", "" + hardwareVersion);
        params.addQueryStringParameter("lock_kind", "" + lockKind);
        params.addQueryStringParameter("lock_id", key.getLockerId());

        NetworkHttps.postHttpRequest(params, new HttpCallback() {
            @Override
            public void onSuccess(String successJsonStr) {

                dismissProgressDialog();
                Response response = new Response(successJsonStr);
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    JSONObject dataJson = null;
                    try {
                        dataJson = response.getJsonObject("data");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (dataJson != null) {
                        try {
                            latestVersion = Short.valueOf(dataJson.getString("software_version"));
                            downloadUrl = dataJson.getString("donwload_url");
                            validateCode = dataJson.getString("vlidate_code").toLowerCase(Locale.CHINESE);
                            validateKey = dataJson.getString("validate_key");
                            checkCodeHex = ByteUtils.formatHexWithPrefix(validateKey);
                            checkCodeBytes = ByteUtils.hexStringToBytes(checkCodeHex);
                            checkCodeLength = checkCodeBytes.length;
                            Logger.error("当前版本：" + softwareVersion + "， 最新版本：" + latestVersion);
                            Logger.error("checkCodeLength.length：" + ByteUtils.bytesToHexString(checkCodeBytes) + checkCodeLength + "， validate_key：" + validateKey + "mNewFirmwareMD5Code=:"+(checkCodeBytes) +
                                    "**mNewFirmwareMD5StringCode16**"+checkCodeHex);

                            // The update button appears only when the server's version is newer
                            // than the lock's configured one.
                            if (latestVersion > softwareVersion) {
                                updateButton.setVisibility(View.VISIBLE);
                            } else {
                                updateButton.setVisibility(View.GONE);
                            }
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String sw = "";
                                    if (lockType == Constants.LOCKER_TYPE_BLE && softwareVersion < minSupportedVersion) {
                                        sw = getSwReadable(softwareVersion);
                                    } else {
                                        sw = getSwReadableVersion(latestVersion);
                                    }
                                    versionView.setText(sw);
                                }
                            });

                            if (URLUtil.isNetworkUrl(downloadUrl) && (validateCode != null && validateCode.length() == 32) && latestVersion > softwareVersion) {
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }, 0L);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        versionView.setText(getSwReadable(softwareVersion));
                        showToast(getString(R.string.data_get_failed));
                    }
                } else {
                    showErrorDialog("获取最新固件信息失败，服务器返回数据格式错误！");
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFinished(String s) {
                dismissProgressDialog();
                showErrorDialog("获取最新固件信息失败，请检查您的网络设置。");
            }
        });
    }

    /**
     * Splits the 16-bit version into major (bits 8 to 15), minor (bits 4 to 7) and build (bits 0
     * to 3). For example, 0x0212 (530) reads as 2.1.2.
     */
    private String getSwReadable(short sw) {
        Logger.debug("getSwReadable" + sw);
        int major = (sw >> 8) & 0xff;
        int minor = (sw >> 4) & 0x0f;
        int build = (sw & 0x0f);
        return major + "." + minor + "." + build;
    }

    /**
     * Uses the same decoding as getSwReadable; it is called for the latest version.
     */
    private String getSwReadableVersion(short sw) {
        Logger.debug("getSwReadableVersion" + sw);
        int major = (sw >> 8) & 0xff;
        int minor = (sw >> 4) & 0x0f;
        int build = (sw & 0x0f);
        return major + "." + minor + "." + build;
    }

    private TextView currentVersionView;
    private TextView versionView;
    private Button updateButton;
    private TextView titleView;
    /**
     * True while an update runs; it switches the update button between start and cancel.
     */
    private boolean updating = false;
    /**
     * Result of isConnected for the lock's MAC; the handler treats 0 as disconnected.
     */
    private int connectState;

    /**
     * Requires key to be set. It resets the DID marker to 2, caches the views and wires the update
     * button, which either starts an update or cancels the running one.
     */
    private void init() {

        PreferenceUtils.setInt(DID, 2);

        lockType = key.getLockerType();
        currentVersionView = (TextView) findViewById(R.id.version_name);
        versionView = (TextView) findViewById(R.id.update_version_view);
        updateButton = (Button) findViewById(R.id.update_button);
        progressLayout = findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);

        percentView = (TextView) findViewById(R.id.progress_text_view);
        hintView = (TextView) findViewById(R.id.hint_text_view);
        progressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);

        titleView = (TextView)findViewById(R.id.txt_title);
        titleView.setText(highlightParts(getString(R.string.update_guide),
                getString(R.string.update_guide_1),
                getString(R.string.update_guide_2)));

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                boolean networkAvailable = NetworkUtils.isNetworkAvailable(getApplicationContext());
                if (!updating) {
                    progressBar.setProgress(0);

                    // softwareVersion stays -1 until lockVersion has loaded it from the server.
                    if (softwareVersion < 0) {
                        showToast("未获取到硬件版本信息，请获取版本信息。");
                    } else if (networkAvailable) {

                        if (lockType == Constants.LOCKER_TYPE_BLE && softwareVersion < minSupportedVersion) {
                            showDialog(getString(R.string.lockversion_notmactch_key_version));
                        } else {
                            // The scan runs alongside the download. If the lock turns out to be
                            // already current, its version is reported and the scan is stopped.
                            scanForLock();
                            startUpdate();
                        }
                    } else {
                        showToast(R.string.network_is_unavailable);
                    }
                } else {
                    progressBar.setProgress(0);
                    cancelUpdate();
                }
            }
        });
    }

    /**
     * Hands the text change to postDelayed, because worker threads call this too.
     */
    private void setProgressHint(final String hint) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                hintView.setText(hint);
            }
        });
    }

    /**
     * Installs the listener that shows progress as a percentage (270 of 360 shows 75) and opens
     * the success dialog two seconds after progress reaches 360.
     */
    private void showProgressDialog() {
        progressBar.setOnProgressChanged(new RoundProgressBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                try {
                    percentView.setText(progress * 100 / 360 + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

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
        progressBar.setMax(360);
        progressBar.setUpdateInterval(250);
    }

    /**
     * Requires the firmware info from getLatestSwVersion. It resets the arc to 0.05 (18 of 360),
     * clears cancelled and begins the download.
     */
    private void startUpdate() {
        if (downloadUrl != null && validateCode != null) {
            progressLayout.setVisibility(View.VISIBLE);
            showProgressDialog();
            progressFraction = 0.05f;
            progressBar.setProgress((int) (360F * progressFraction));

            setUpdating(true);
            cancelled = false;
            beginUpdate(downloadUrl, validateCode);
        } else {
            showToast(getString(R.string.data_get_failed));
        }
    }

    private int lockType = -1;
    /**
     * Holds the server's newest version, raised by scanForLock when the lock already reports an
     * equal or newer one. It is sent in the begin-update command and reported by sfVersion.
     */
    private short latestVersion = -1;
    private String downloadUrl = null;
    /**
     * Expected lower-case MD5 of the image; it also names the cached file.
     */
    private String validateCode = null;
    private String validateKey = null;
    private String checkCodeHex = null;
    /**
     * Length in bytes of checkCodeBytes; it is sent together with them in setCheckCode.
     */
    private int checkCodeLength;
    private byte[] checkCodeBytes = null; // 固件校验码
    private boolean cancelled = false;
    private boolean flashError = false;

    private String firmwarePath = null;

    /**
     * 扫描实体锁，更新其硬件及软件版本
     */
    public void scanForLock() {
        // Scans for the lock whose number matches the key and takes hardware version, software
        // version and type from each matching advert. If the lock already runs latestVersion or
        // newer, it records that version, stops the scan via message 2 and reports it with
        // sfVersion.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                bleService.startScan(new BleScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, BleDevice bleLockDevice) {
                        if (bleLockDevice != null) {
                            String lockNo = bleLockDevice.getLockNo();
                            if (key.getLockerNo().equals(lockNo)) {
                                // The hardware version from the advert replaces the server's value
                                // and goes into the begin-update command.
                                hardwareVersion = bleLockDevice.getHwVersion();
                                deviceSwVersion = bleLockDevice.getSwVersion();
                                lockType = bleLockDevice.getLockerType();
                                if (deviceSwVersion >= latestVersion) { // 为锁最新
                                    latestVersion = deviceSwVersion;
                                    handler.sendEmptyMessage(2);
                                    sfVersion();
                                }
                            }
                        }
                    }
                });
            }
        }, 0L);
    }

    /**
     * The lock's software version as configured on the server. It stays -1 until loaded, which
     * blocks the update button.
     */
    private short softwareVersion = -1;
    private short hardwareVersion = 0;
    private short deviceSwVersion = 0;

    /**
     * 获取配置的锁版本，
     */
    public void lockVersion() {
        // Loads the configured hardware version, software version and lock kind, shows the current
        // version, then chains into getLatestSwVersion. It is the first server call made from
        // onCreate.
        RequestParams params = new RequestParams(Urls.MY_KEY_INFO);
        params.addQueryStringParameter("lock_id", key.getLockerId());
        NetworkHttps.postHttpRequest(params, new HttpCallback() {
            @Override
            public void onSuccess(String successJsonStr) {
                Response response = new Response(successJsonStr);
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    JSONObject dataJson = response.getDatas().getJSONObject("data");
                    hardwareVersion = dataJson.getShort("hardware_version");
                    softwareVersion = dataJson.getShort("software_version");
                    lockKind = dataJson.getShort("lock_kind");
                    currentVersionView.setText(getSwReadable(softwareVersion));
                    getLatestSwVersion(hardwareVersion);
                } else {
                    showDialog(response.getErrorMsg());
                }
            }

            @Override
            public void onFinished(String failedStr) {
                // 数据获取失败
                showDialog(R.string.network_is_unavailable);
            }
        });
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_firmware_layout);
        Bundle bundle = getExtra();
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID", null);
        }
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKeyById(keyId);
        }
        if (key != null) {
            init();
            lockVersion();
            lockerId = key.getLockerId();
            // The lock number is converted with ipToInt and handed to BleCmd before any command is
            // built; checkCode sets it again after reconnecting.
            BleCmd.setKey(ByteUtils.ipToInt(key.getLockerNo()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(F2UpdateFirmwareActivity.this, BleService.class);
            bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
        if (PreferenceUtils.getInt("updateProgress", 0) != 1) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Preference key of the in-flight marker: 2 after init, 1 while packets are sent.
     */
    private static final String DID = "1";

    /**
     * Reports latestVersion to the server as the lock's software version with op_type 2. It is
     * called after a successful check code and when a scan finds the lock already current.
     */
    public void sfVersion() {
        RequestParams params = new RequestParams(Urls.UPDATE_LOCK_INFO);
        params.addQueryStringParameter("lock_id", key.getLockerId());
        params.addQueryStringParameter("op_type", "2");
        params.addQueryStringParameter("software_version", "" + latestVersion);
        NetworkHttps.postHttpRequest(params, new HttpCallback() {
            @Override
            public void onSuccess(String successJsonStr) {
                Response response = new Response(successJsonStr);
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    Logger.debug("门锁系统软件更新成功");
                }
            }

            @Override
            public void onFinished(String failedStr) {
                dismissProgressDialog();
                // 数据获取失败
                showToast(getString(R.string.fail_to_change_version));
            }
        });
    }

    /**
     * Shows the wait hint and starts the timed animation. ProgressStarter builds a ProgressTicker
     * that advances the arc once per second for i seconds and then calls checkCode.
     */
    public void waitingLockUpdate(int i) {
        setProgressHint(getString(R.string.lock_update_waittime_pretty));
        postDelayed(new ProgressStarter(this, i), 0L);
    }
}
