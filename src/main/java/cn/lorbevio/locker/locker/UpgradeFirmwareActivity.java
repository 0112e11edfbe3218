/*
 * Updates a lock's firmware over Bluetooth, going by the class's OTA comment and by what its
 * methods do. onCreate resolves the key and the hex locker number from the intent, and onResume
 * binds BleService. checkLockerVersion scans for the lock and asks the server for firmware info,
 * downloadFirmware saves the image to the cache, and showUpgradeConfirm asks the user. startUpdate
 * then connects, sends the begin command and calls sendFirmwareData, which streams the file in
 * 256-byte packets; checkUpgradeResult runs on its own thread. Blocking steps wait on SyncWaiter
 * objects, while progressRatio, cancelled, flashError and upgrading are shared with the callback
 * classes, each of which is handed this activity.
 */
package cn.lorbevio.locker.locker;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.util.DialogBuilder;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.utils.ErrorLog;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.utils.HeaderUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.RoundProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 门锁OTA升级
 */
public class UpgradeFirmwareActivity extends BaseActivity {
    private final int maxRetries = 10;            //向门锁发送固件数据最大重试次数

    private final int retryIntervalMs = 1100;        //每次重试间隔

    /**
     * Key selected by the id in the launch extras; initViews reads its name and address, so it
     * must be non-null before views are built.
     */
    Key key;
    String lockerNo = null;    //门锁编号
    short hardwareVersion = -1; //硬件版本
    short currentVersion = -1;    //门锁当前版本
    short targetVersion = -1;    //需要更新的版本
    String firmwareName = null;    //需要更新的固件文件名
    String firmwareHash = null;
    int lockType = -1;

    Button startUpgradeButton = null;    //开始升级按钮
    TextView progressPercentView = null;    //进度百分比
    TextView progressHintView = null;    //进度文本提示
    RoundProgressBar progressBar = null;    //进度条

    /**
     * Cleared in onCreate when the extras or the locker number are unusable, which skips
     * initViews.
     */
    boolean initialized = true;
    boolean upgrading = false;
    BleService bleService = null;
    boolean serviceBound = false;

    private ServiceConnection bleConnection = new BleServiceConnection(this);

    SyncWaiter syncWaiter = new SyncWaiter();

    /**
     * Fraction of the progress bar shown, scaled by 360 because initViews sets the bar's maximum
     * to 360; 0.05 gives 18.
     */
    float progressRatio = 0.05f;    //进度百分比
    boolean cancelled = false;
    boolean flashError = false;    //flash写入错误。

    /**
     * Overwritten by downloadFirmware with the cached file's path before sendFirmwareData reads
     * it.
     */
    String firmwarePath = "/sdcard/1.bin";

    /**
     * Index of the last packet read in sendFirmwareData, starting from 1; it is 0 before the first
     * read and -1 before any send.
     */
    int packetIndex = -1;

    com.afollestad.materialdialogs.MaterialDialog progressDialog = null;
    Runnable pendingTask;
    /**
     * 固件版本信息转换为字符串表示
     */
    private String formatVersion(short version) {
        // Packs the version into three fields: bits 8–15 are major, 4–7 minor and 0–3 patch, so
        // 0x0123 gives "1.2.3". The masks drop sign extension, so -1 gives "255.15.15".
        int major = (version >> 8) & 0xFF;
        int minor = (version >> 4) & 0x0F;
        int patch = (version) & 0x0F;
        return major + "." + minor + "." + patch;
    }

    /**
     * 初始化View
     */
    private void initViews() {
        TextView nameTextView = (TextView) findViewById(R.id.lock_name);
        nameTextView.setText(key.getLockerName());

        TextView addressTextView = (TextView) findViewById(R.id.lock_address);
        addressTextView.setText(key.getAddress());

        startUpgradeButton = (Button) findViewById(R.id.start_upgrade);
        startUpgradeButton.setOnClickListener(new StartUpgradeClickListener(this));

        progressPercentView = (TextView) findViewById(R.id.progress_percent);
        progressHintView = (TextView) findViewById(R.id.progress_hint);

        // The progress bar is made square, with each side a quarter of the screen width.
        progressBar = (RoundProgressBar) findViewById(R.id.progress);
        ViewGroup.LayoutParams params = progressBar.getLayoutParams();
        params.height = ActivityUtils.getScreenWidth(this) / 4;
        params.width = params.height;
        progressBar.setLayoutParams(params);

        progressBar.setOnProgressChanged(new ProgressChangedListener(this));
        // Every setProgress call in this class passes 360 times a fraction, matching this maximum.
        progressBar.setMax(360);
        progressBar.setUpdateInterval(250);

        HeaderUtils.applyHeader(findViewById(R.id.locker_info_header_bg), key);
    }

    /**
     * 下载固件
     */
    final void downloadFirmware(String url, final String md5) {
        // The file is named by the expected MD5 inside the cache directory, so each firmware image
        // gets its own cache entry.
        final File firmwareFile = new File(com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(this, true), md5);
        firmwarePath = firmwareFile.getAbsolutePath();
        ApiClient.download(url, firmwarePath, new FirmwareDownloadCallback(this, md5));
    }

    /**
     * 检查门锁版本是否满足升级要求
     */
    final void checkLockerVersion() {
        // Blocks the calling thread for up to ten seconds, so this must not run on the UI thread;
        // UI changes go through the posted runnables.
        showStatusDelayed(getString(R.string.check_upgrade_validation));

        progressBar.setProgress((int) (360 * progressRatio));

        syncWaiter.reset();
        bleService.startScan(new LockerScanCallback(this));
        // A result of 0 means the scan callback answered in time; any other value is treated as a
        // timeout.
        int result = syncWaiter.waitResult(10 * 1000);

        if (cancelled) {
            finish();
            return;
        } else if (result != 0) {
            // 超时时提示
            showErrorDialog(getString(R.string.ble_error_not_found_device));

            ErrorLog.log("门锁系统软件更新失败-无法找到该门锁");
        } else if (hardwareVersion != -1 && currentVersion != -1 && lockType != -1) {
            String url = ApiUrls.FIRMWARE_UPGRADE;
            com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();

            params.addBodyParameter("type", "" + lockType);
            params.addBodyParameter("hardware_version", "" + hardwareVersion);
            // Only the lock type and hardware version come from the lock; lock_kind is always sent
            // as "1".
            params.addBodyParameter("lock_kind", "1");

            ApiClient.request(url, params, new FirmwareInfoCallback(this));
        } else {
            showErrorDialog(getString(R.string.error_can_not_get_locker_version));

            ErrorLog.log("门锁系统软件更新失败-无法获取门锁系统版本");
        }

        // Runs after the timeout, request and error branches alike, but the cancel branch returns
        // before reaching it.
        bleService.stopScan();

        dismissProgressDialog();
    }

    private void showErrorDelayed(final String errorMessage){
        // The message is wrapped in a runnable with zero delay instead of being shown inline, so
        // the caller can be a worker thread.
        postDelayed(new ErrorHintRunnable(this, errorMessage), 0L);
    }

    /**
     * 显示用户确认对话框
     */
    final void showUpgradeConfirm() {
        DialogBuilder builder = new DialogBuilder(this);

        // Not cancelable, so the dialog closes only through the upgrade or cancel button and one
        // of the two callbacks always runs.
        builder.setCancelable(false);
        builder.setContent(R.string.upgrade_hint, new Object[]{formatVersion(targetVersion), formatVersion(currentVersion)});
        builder.setPositiveText(R.string.upgrade_now);
        builder.onPositive(new UpgradeConfirmCallback(this));
        builder.setNegativeText(R.string.cancel);
        builder.onNegative(new UpgradeCancelCallback(this));

        builder.show();

    }


    final void showStatusDelayed(final String message){
        postDelayed(new StatusHintRunnable(this, message), 0L);
    }


    /**
     * 升级发生错误时
     */
    final void resetUpgradeState() {
        // upgrading is cleared at once, while the button and progress reset are done in a posted
        // runnable.
        upgrading = false;
        showStatusDelayed("");
        postDelayed(new ResetUpgradeRunnable(this), 0L);
    }

    /**
     * 开始更新固件
     */
    final void startUpdate() {
        boolean startResult = true;

        // Adds 0.05 to the ratio left by the version check; from 0.05 it becomes 0.10, and the bar
        // shows 36 of 360.
        progressRatio += 0.05;
        progressBar.setProgress((int) (360 * progressRatio));

        // Result codes handled below: 0 connected, 1 lock not found, 3 notification setup failed,
        // and any other value a general connection failure.
        int initResult = BleInterface.connect(key.getLockerType(), bleService, key);
        if (cancelled) {
            finish();
            return;
        } else if (initResult == 0) {
            byte[] cmd = BleCmd.beginUpdate(targetVersion, hardwareVersion);
            LogUtils.debug("发送开始更新指令：" + DateUtils.toHexString(cmd));

            SyncWaiter waiter = new SyncWaiter();
            waiter.reset();
            BleInterface.send(bleService, cmd, new BeginUpdateCallback(this, waiter));

            // Waits up to five seconds: 0 means the lock is ready, 1 means no reply, and any other
            // value is reported as no permission to upgrade.
            final int result = waiter.waitResult(5000);
            if (cancelled) {
                finish();
                startResult = false;
            } else if (result == 0) {
                //门锁准备就绪后，继续发送更新数据
                LogUtils.debug("门锁准备更新！");
            } else if (result == 1) {
                //开始更新指令没有响应
                showMessageDelayed(getString(R.string.locker_not_response));
                ErrorLog.log("门锁系统软件更新失败-门锁无响应");

                resetUpgradeState();
                startResult = false;
            } else {
                showMessageDelayed(getString(R.string.not_permit_to_upgrade));
                ErrorLog.log("门锁系统软件更新失败-没有权限更新该门锁");

                resetUpgradeState();
                startResult = false;
            }
        } else if (initResult == 1) {
            showErrorDelayed(getString(R.string.ble_error_not_found_device));
            ErrorLog.log("门锁系统软件更新失败-无法找到该门锁");

            startResult = false;
        } else if (initResult == 3) {
            showErrorDelayed(getString(R.string.ble_error_init_failed));
            ErrorLog.log("门锁系统软件更新失败-设置通知失败");

            startResult = false;
        } else {
            showErrorDelayed(getString(R.string.ble_error_failed));
            ErrorLog.log("门锁系统软件更新失败-连接失败");

            startResult = false;
        }

        // sendFirmwareData runs only when the lock accepted the begin command; every failure path
        // ends in resetUpgradeState instead.
        if (startResult) {
            sendFirmwareData();
        } else {
            resetUpgradeState();
        }

        // Runs on every path except an early cancel, so the BLE link is closed after sending ends,
        // whatever the result.
        upgrading = false;
        bleService.setConnectCallback(null);
        bleService.reset();
    }

    /**
     * Streams the firmware file to the lock one packet at a time, waiting for each acknowledgement
     * before sending the next. Returns false when a packet fails after its retries, on a flash
     * error or on a file error; a cancel or an early end of the stream returns true.
     */
    private boolean sendFirmwareData() {
        // 发送数据给门锁
        boolean result = true;
        flashError = false;

        long start = System.currentTimeMillis();

        // 开始发送固件数据
        FileInputStream firmwareStream = null;
        int bytesPerPacket = 256;
        try {
            firmwareStream = new FileInputStream(firmwarePath);

            // available() is used as the file size to work out the packet count and the length of
            // the last packet.
            int minSize = firmwareStream.available();
            // Ceiling division: a 1000-byte file gives (256 + 999) / 256 = 4 packets with a last
            // packet of 1000 % 256 = 232 bytes. For 1024 bytes the remainder is 0, so the last
            // packet is a full 256.
            int sizeToPackets = (bytesPerPacket + minSize - 1) / bytesPerPacket;
            int lastByteCount = minSize % bytesPerPacket;
            if (lastByteCount == 0) {
                lastByteCount = bytesPerPacket;
            }

            // 发送固件数据
            showStatusDelayed(getString(R.string.sending_upgrade_data));

            SyncWaiter waiter = new SyncWaiter();
            // One buffer is reused for every packet; the length passed to execUpdate tells how
            // many of its bytes count, which matters for the shorter final packet.
            final byte[] data = new byte[bytesPerPacket];

            packetIndex = 0;
            for (int i = 1; i < sizeToPackets + 1; i++) {
                int byteCount = firmwareStream.read(data, 0, bytesPerPacket);
                if (byteCount > 0) {
                    packetIndex = i;

                    // Only the final index sets the last-packet flag and uses lastByteCount as its
                    // length.
                    short lastPackage = (short) (i == sizeToPackets ? 1 : 0);
                    byte[] writePackage = null;
                    if (lastPackage > 0) {
                        writePackage = BleCmd.execUpdate((short) 1, (short) i, lastPackage, (short) lastByteCount, data);
                    } else {
                        writePackage = BleCmd.execUpdate((short) 1, (short) i, lastPackage, (short) bytesPerPacket, data);
                    }

                    // 循环并发送
                    int sendResult;
                    int retries = 0;
                    // Each packet gets up to maxRetries sends. After a failure the counter rises,
                    // and below 10 the thread sleeps retryIntervalMs before trying again; so 10
                    // failures mean 9 sleeps of 1.1 s, then the loop gives up.
                    while (true) {
                        waiter.reset();

                        LogUtils.debug("发送固件更新数据:" + i + ", " + writePackage.length + "字节");

                        String sendTimeout = getString(R.string.send_data_timeout);
                        waiter.setMessage(sendTimeout);
                        LogUtils.debug("发送数据包超时！");

                        BleInterface.send(bleService, writePackage, new SendDataCallback(this, waiter));
                        sendResult = waiter.waitResult(5000);

                        LogUtils.debug("发送结果：" + sendResult + ", " + waiter.getMessage());

                        if (sendResult == 0) {
                            //发送成功
                            break;
                        } else {
                            // flashError is not set anywhere in this class, only cleared at the
                            // start of this method, so a true value here comes from outside code;
                            // it ends the retries at once.
                            if(flashError){
                                LogUtils.debug("门锁flash写入错误，退出更新流程");
                                break;
                            }
                            //发送其它错误，重试
                            if (++retries < maxRetries) {
                                LogUtils.debug("发送失败：重试" + retries);

                                try {
                                    Thread.sleep(retryIntervalMs);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                LogUtils.debug("发送重试失败了：" + i);
                            }

                            if (cancelled) {
                                break;
                            } else {
                                //退出重试
                                if (retries >= maxRetries) {
                                    break;
                                }
                            }
                        }
                    }

                    // A cancel counts as a non-failure here, so the resetUpgradeState call at the
                    // end is skipped and finish runs instead.
                    if (cancelled) {
                        result = true;
                        break;
                    } else {
                        if (sendResult != 0) {
                            result = false;
                            break;

                        } else {
                            //刷新进度
                            double percent = i * 1.0 / sizeToPackets;
                            // Sending takes 74% of the bar on top of the current ratio. With the
                            // ratio at 0.10, half the packets sent gives 0.10 + 0.5 × 0.74 = 0.47,
                            // or 169 of 360.
                            double percentToPackets = progressRatio + percent * 0.74;
                            progressBar.setProgress((int) (360 * percentToPackets));
                        }
                    }
                } else {
                    // A read of zero or fewer bytes ends the loop early without marking a failure.
                    result = true;
                    break;
                }
            }

            //固件数据发送完毕，检查其结果：
            if (cancelled) {
                finish();
            } else {
                //固件发送完成：

                if (result) {
                    //75%
                    progressRatio += 0.75f;
                    progressBar.setProgress((int) (360 * progressRatio));

                    delayProgress(100);

                    showStatusDelayed(getString(R.string.locker_upgrading));
                } else {
                    if(flashError){
                        showMessageDelayed(getString(R.string.locker_flash_error));
                    }else {
                        showMessageDelayed(getString(R.string.send_bin_failed));

                        ErrorLog.log("门锁系统软件更新失败-发送更新包失败");
                    }
                }

                long elapsed = System.currentTimeMillis() - start;

                LogUtils.debug("发送固件数据完成：" + result + ", " + elapsed + "ms, " + (((sizeToPackets - 1) * 289) + 33 + 31 + lastByteCount));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            result = false;
        } catch (IOException e) {
            e.printStackTrace();

            result = false;
        }finally {
            // The stream is closed on success and on every exception path.
            if(firmwareStream != null){
                try {
                    firmwareStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if(!result){
            this.resetUpgradeState();
        }

        return result;
    }

    /**
     * 检查更新结果
     */
    final void checkUpgradeResult() {
        // Jumps straight to 0.98, or 352 of 360, whatever earlier steps reached.
        progressRatio = 0.98f;
        progressBar.setProgress((int) (360 * progressRatio));
        showStatusDelayed("检查更新结果");

        // The check runs on a new thread, so any blocking waits inside it stay off the UI thread.
        Thread checkVersionThread = new Thread(new CheckUpgradeResultRunnable(this));
        checkVersionThread.start();
    }

    public void delayProgress(final int millis){
        postDelayed(new DelayProgressRunnable(this, millis), 0);
    }



    protected void showMessageDelayed(final String message){
        postDelayed(new MessageHintRunnable(this, message), 0);
    }


    @Override
    public void onBackPressed() {
        // While an upgrade is running, Back does not leave the screen; it asks whether to stop,
        // and StopUpgradeCallback handles the answer.
        if (!upgrading) {
            super.onBackPressed();
        } else {
            DialogBuilder builder = new DialogBuilder(this);
            builder.setContent("门锁正在更新，是否停止？");
            builder.setPositiveText(R.string.stop_upgrade);
            builder.onPositive(new StopUpgradeCallback(this));
            builder.setNegativeText(R.string.cancel);
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getExtra();
        if(bundle == null){
            showErrorDialog(getString(R.string.param_error_hint));

            initialized = false;
        }else {
            // If the id is missing or matches no key, lockerNo stays null and the hex check below
            // decides the outcome.
            String keyId = bundle.getString("UpgradeFirmwareActivity.PARAM_KEY_ID", null);
            if (keyId != null) {
                KeyManager keyManager = KeyManager.getInstance();
                key = keyManager.getKeyById(keyId);
                if (key != null) {
                    lockerNo = key.getLockerNo();
                }
            }

            if (!DateUtils.isHexString(lockerNo)) {
                //提示门锁编号错误
                showErrorDialog(getString(R.string.param_error_hint));

                initialized = false;
            } else {
                byte[] byteLockerNo = DateUtils.hexToBytes(lockerNo);
                // The locker number bytes are handed to BleCmd through a static setter, so the
                // command builders used later depend on this having run.
                BleCmd.setLockerNo(byteLockerNo);
            }
        }

        setContentView(R.layout.activity_locker_firmware_upgrade);

        // initViews dereferences key, so it runs only after the parameter checks pass.
        if (initialized) {
            initViews();
        }

        this.setTitle(R.string.update_firmware_title);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        dismissProgressDialog();

        // A non-null service means the connection was delivered, so only then is it reset.
        if(bleService != null){
            //取消响应通知
            bleService.setConnectCallback(null);
            //关闭连接
            bleService.reset();
        }

        //解绑service
        if(serviceBound){
            // The flag is cleared before unbinding, so a later pass through here does not unbind
            // twice.
            serviceBound = false;
            unbindService(bleConnection);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The bind is requested only while no service has been delivered, so a resume after a
        // successful connection does not bind again.
        if(bleService == null){
            Intent gattServiceIntent = new Intent(this, BleService.class);
            // BIND_AUTO_CREATE starts the service if needed; serviceBound is set only when the
            // system accepts the bind, so onDestroy unbinds only a real binding.
            if (bindService(gattServiceIntent, bleConnection, BIND_AUTO_CREATE)) {
                serviceBound = true;
            }
        }
    }

    @Override
    protected void showErrorDialog(final String message){
        // Overrides the base dialog so it is posted as a runnable with zero delay, which lets the
        // blocking steps above call it from worker threads.
        postDelayed(new ErrorDialogRunnable(this, message), 0L);
    }

}
