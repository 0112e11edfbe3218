/*
 * Updates a door lock's firmware over BLE, driven by one key whose id arrives in the launching
 * extras. onCreate looks up the key; lockVersion then fetches the lock's current hardware and
 * software versions, and getLatestSwVersion fetches the newest version, download URL, MD5 and
 * check code. A click on the start button leads to startUpdate, which downloads the file, checks
 * its MD5 and hands off to a worker thread. That thread connects, sends a begin command and
 * streams the file in 256-byte packages, each acknowledged. waitingLockUpdate then counts down,
 * and a check code is sent or the update is finished directly. mProgressRatio carries the progress
 * bar across all these stages.
 */
package cn.lorbevio.locker.old.locker.setting;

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

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.CheckCodeAck;
import cn.lorbevio.locker.ble.cmd.ack.BleUpdateAck;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.DialogUtils;
import cn.lorbevio.locker.old.utils.NetworkUtils;
import cn.lorbevio.locker.widget.RoundProgressBar;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.PathUtils;

import org.xutils.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * Binds BleService in onResume and unbinds it in onDestroy. Worker threads started by the update
 * steps report to the UI through showErrorDialog and setProgressHint, which post their work.
 */
public class UpdateFirmwareActivity extends OldBaseActivity {

    /**
     * Passed as the package type argument of every BleCmd.execUpdate call in execUpdate.
     */
    private static final short PACKAGE_TYPE = 1;

    /**
     * A BLE-type lock whose current version is below this value is refused on click, and its
     * "latest" label shows the current version. For example, 0x153 reads as "1.5.3" through
     * getSwReadable.
     */
    private int mBleNotUpdateVersion = 0x153; // BLE不支持升级的
    /**
     * This and the next four thresholds are compared with mSwVersion once the countdown ends. A
     * version strictly above its type's threshold goes on to checkCode; otherwise the update is
     * finished without a check code.
     */
    private int mBleOldUpdate221Version = 0x185; // BLE旧版更新固件221的版本
    private int mBleOldUpdate121Version = 0x185; // BLE旧版更新固件121的版本
    private int mBleOldUpdatef0Version = 0x123;   // F0的
    private int mBleOldUpdatef1Version = 0x106;   // F1的
    private int mBleOldUpdatef1sVersion = 0x144;   // F1s的
    /**
     * Filled by lockVersion; sent in the begin-update command and as the hardware_version query of
     * getLatestSwVersion.
     */
    private short mHwVersion = 0; // 当前硬件版本
    /**
     * -1 means not yet loaded; the start button refuses to proceed while it is negative.
     */
    private short mSwVersion = -1; // 当前软件版本
    private Button mStartUpdate; // 开始更新按钮
    private TextView currentFirmwareVersion;
    private TextView mLatestFirmwareVersion;
    private Key mKey;
    private String mKeyId;
    private Dialog mProgressDialog; // 更新进度对话框
    private Runnable mUpdateWaitingRunnable;
    /**
     * lock_kind from lockVersion, forwarded as a query parameter when asking for the latest
     * firmware.
     */
    private short mKindType;

    private BleService mBleService = null;
    /**
     * Set when bindService is called, so that onDestroy unbinds only after a bind and only once.
     */
    private boolean serviceBound = false;
    /**
     * On connect the service is stored and reset. On disconnect the reference is dropped, so the
     * next onResume binds again.
     */
    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();
            mBleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService.setConnectCallback(null);
            mBleService = null;
        }
    };
    private int mLockerType = -1; // 门锁类型
    /**
     * -1 until the server answers. It is compared with mSwVersion to enable the F1S button, and it
     * is the version sent in the begin command and reported by sfVersion.
     */
    private short mNewSwVersion = -1; // 远程获取的当前最新版本
    /**
     * startUpdate proceeds only when this URL and mNewFirmwareMD5Value are both non-null; a parse
     * failure in getLatestSwVersion clears both.
     */
    private String mNewFirmwareUrl = null; // 远程获取的当前最新固件地址
    private String mNewFirmwareMD5Value = null; // 远程获取的当前最新固件md5值
    /**
     * validate_key after formatHexWithPrefix; hexStringToBytes turns it into mNewFirmwareMD5Code,
     * whose length becomes checkCodeLength.
     */
    private String mNewFirmwareMD5StringCode16 = null; // 远程获取的当前最新固件md5值
    private String mNewFirmwareMD5StringCode = null; // 远程获取的当前最新固件md5值
    /**
     * Byte length of mNewFirmwareMD5Code, sent alongside it by BleCmd.setCheckCode in checkCode.
     */
    private int checkCodeLength;
    /**
     * Makes sfVersion report at most once per update, although several success paths call it.
     * startUpdate resets it for a new attempt.
     */
    private volatile boolean mVersionReported = false;

    /**
     * Checked after connecting, after the begin ack and during the transfer loop; when true the
     * activity finishes instead of continuing.
     */
    private boolean mQuitUpgrade = false;
    /**
     * Set when a package ack carries status 0xA0. It stops retries and selects the flash-error
     * message.
     */
    private boolean mEndExec = false;

    /*升级部分-------------------------------------------------------*/
    private int mCurrentSeq = -1;  // 当前发送的数据package
    /**
     * Each package is tried at most this many times; failed tries are spaced by
     * SEND_RETRY_INTERVAL, 1100 ms.
     */
    private final int SEND_RETRY = 10;
    private final int SEND_RETRY_INTERVAL = (int) (1.1 * 1000); // 重试间隔时间，单位毫秒

    // 扫描3分钟超时等待
    SyncWaiter mScanWaitEvent = new SyncWaiter();
    private static final short BASE_SIZE_PER_PACKAGE = 128;
    private TextView mProgressPercent = null;
    private TextView mProgressHint = null;
    private RoundProgressBar mProgressBar = null;
    /**
     * Fraction of the bar reached by completed stages. It is 0.05 after startUpdate, 0.1 after the
     * connect step, 0.75 after transfer and 0.95 after the countdown, i.e. 342 of 360.
     */
    private float mProgressRatio = 0.05f;
    /**
     * Maximum of the round bar. The shown percentage is progress * 100 / 360, so 342 shows as 95.
     */
    private static final int MAX_PROGRESS = 360;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_firmware);

        // The key id is read from the extras under "PARAM_KEY_ID"; a missing bundle or empty id
        // leaves mKey null.
        Bundle bundle = getExtra();

        if (bundle != null) {
            mKeyId = bundle.getString("PARAM_KEY_ID", null);
        }
        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }

        // Without a key, init and lockVersion are skipped, so the button gets no listener and no
        // version is requested.
        if (mKey != null) {
            init(); // 初始化控件
            lockVersion();
            // Sets the lock number used by BleCmd, derived from the key's locker number through
            // ipToInt, before any command is built.
            BleCmd.setLockerNo(ByteUtils.ipToInt(mKey.getLockerNo()));
        }

        setTitle(R.string.old_page_locker_firmware_update);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is closed first, then the service callback is cleared and the service reset,
        // and only then is the bind released.
        closeProgressDialog();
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
        // The service is bound only while mBleService is null. onDestroy unbinds whenever a bind
        // was made.
        if (mBleService == null) {
            // BIND_AUTO_CREATE starts the service if it is not running; onServiceConnected fills
            // mBleService later.
            bindService(new Intent(this, BleService.class), mConn, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * @Title: init
     * @Description: 初始化控件
     */
    private void init() {
        // The lock type chosen here controls the F1S button state, which header view is visible
        // and the click checks.
        mLockerType = mKey.getLockerType();
        currentFirmwareVersion = (TextView) findViewById(R.id.current_firmware_version);
        mLatestFirmwareVersion = (TextView) findViewById(R.id.latest_firmware_version);
        mStartUpdate = (Button) findViewById(R.id.start_update);
        // At this point mNewSwVersion and mSwVersion are still -1. A type 21 lock therefore
        // always starts with the button disabled. The server response enables it only when it
        // reports a newer version.
        if (mLockerType == Constants.LOCKER_TYPE_F1S && mNewSwVersion <= mSwVersion) {
            mStartUpdate.setBackgroundResource(R.color.selector_bt_blue_bg_disenable);
            mStartUpdate.setTextColor(getResources().getColor(R.color.white_bbbbbb));
            mStartUpdate.setEnabled(false);
        }
        mF1sView = (View) findViewById(R.id.update_head_f1s_view);
        mNotF1sView = (View) findViewById(R.id.update_head_offer_view);

        // Exactly one of the two header views is shown, depending on whether the lock is type F1S.
        if (mLockerType == Constants.LOCKER_TYPE_F1S) {
            mF1sView.setVisibility(View.VISIBLE);
            mNotF1sView.setVisibility(View.GONE);
        } else {
            mF1sView.setVisibility(View.GONE);
            mNotF1sView.setVisibility(View.VISIBLE);
        }
        // onCreate calls init() before lockVersion(), so the version is checked on the click.
        mStartUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: a known current version, an available network, then the BLE
                // minimum version; only after all three does startUpdate run.
                if (mSwVersion < 0) {
                    showToast("未获取到硬件版本信息，请获取版本信息。");
                } else if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    // F1门锁版本过低时禁止升级
                    if (mLockerType == Constants.LOCKER_TYPE_BLE && mSwVersion < mBleNotUpdateVersion) {
                        showDialog(getString(R.string.old_locker_update_not_support_chip));
                    } else {
                        startUpdate();
                    }
                } else {
                    showToast(R.string.old_network_fail);
                }
            }
        });
    }

    /**
     * @Description 根据硬件版本号从服务器获取最新固件信息
     */
    private void getLatestSwVersion(int swVersionS) {
        // The caller passes mHwVersion, so the hardware_version query carries the hardware
        // version, with the lock type, kind and id.
        showProgressDialogIntederminate(false);
        RequestParams request = new RequestParams(Urls.FIRMWARE_UPDATE);
        request.addQueryStringParameter("type", mLockerType + "");
        request.addQueryStringParameter("hardware_version", swVersionS + "");
        request.addQueryStringParameter("lock_kind", mKindType + "");
        request.addQueryStringParameter("lock_id", mKey.getLockerId());
        NetworkHttps.postHttpRequest(request, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                dismissProgressDialog(); // 关闭加载等待对话框
                Response response = new Response(result);

                // Only a return code equal to HH0000, ignoring case, is parsed; any other code
                // shows the format error.
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    JSONObject datas = null;
                    try {
                        datas = response.getJsonObject("data");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (datas != null) {
                        try {
                            // An exception anywhere in this block ends it with an error message.
                            // The URL and MD5 are then cleared so no update can start.
                            mNewSwVersion = Short.valueOf(datas.getString("software_version"));
                            mNewFirmwareUrl = datas.getString("donwload_url");
                            // Lowercased with a fixed locale. beginUpdate compares it with
                            // String.equals, which is case-sensitive, and it must be 32 characters
                            // to pass the later check.
                            mNewFirmwareMD5Value = datas.getString("vlidate_code").toLowerCase(Locale.CHINESE);
                            mNewFirmwareMD5StringCode = datas.getString("validate_key");
                            // The check code is reformatted as hex with a prefix, then turned into
                            // bytes whose count becomes checkCodeLength.
                            mNewFirmwareMD5StringCode16 = ByteUtils.formatHexWithPrefix(mNewFirmwareMD5StringCode);
                            mNewFirmwareMD5Code = ByteUtils.hexStringToBytes(mNewFirmwareMD5StringCode16);
                            checkCodeLength = mNewFirmwareMD5Code.length;
                            Logger.error("当前版本：" + mSwVersion + "， 最新版本：***" + ByteUtils.bytesToHexString(mNewFirmwareMD5Code) + "==mNewFirmwareMD5StringCode==" + mNewFirmwareMD5StringCode);

                            // Only an F1S lock has its button toggled here; for other types the
                            // button stays enabled from init.
                            if (mLockerType == Constants.LOCKER_TYPE_F1S) {
                                if (mNewSwVersion > mSwVersion) {
                                    mStartUpdate.setBackgroundResource(R.drawable.selector_button_blue);
                                    mStartUpdate.setTextColor(getResources().getColor(R.color.white));
                                    mStartUpdate.setEnabled(true);
                                }
                            }

                            // The label shows the newest version, except for a BLE lock below the
                            // minimum, where it repeats the current one.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mLockerType == Constants.LOCKER_TYPE_BLE && mSwVersion < mBleNotUpdateVersion) {
                                        mLatestFirmwareVersion.setText(getSwReadable(mSwVersion));
                                    } else {
                                        mLatestFirmwareVersion.setText(getSwReadableVersion(mNewSwVersion));
                                    }
                                }
                            });

                            if (URLUtil.isNetworkUrl(mNewFirmwareUrl)
                                    && mNewFirmwareMD5Value != null && mNewFirmwareMD5Value.length() == 32 && mNewSwVersion > mSwVersion) {
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }, 0);
                            }

                        } catch (Exception e) {
                            // Clearing both values makes startUpdate show "already latest" instead
                            // of downloading.
                            mNewFirmwareUrl = null;
                            mNewFirmwareMD5Value = null;
                            showErrorDialog("获取最新固件信息失败，服务器返回数据格式错误！");
                        }
                    } else {
                        // A success reply without data is treated as no newer firmware: the
                        // current version is shown as the latest.
                        mLatestFirmwareVersion.setText(getSwReadable(mSwVersion));
                        showToast(getString(R.string.old_version_latest));
                    }

                } else {
                    showErrorDialog("获取最新固件信息失败，服务器返回数据格式错误！");
                    dismissProgressDialog();
                }

            }

            @Override
            public void onFinished(String result) {
                // This handler closes both kinds of dialog and shows the network error message.
                closeProgressDialog(); // 关闭加载等待对话框
                dismissProgressDialog();
                showErrorDialog("获取最新固件信息失败，请检查您的网络设置。");
            }
        });
    }

    /**
     * @Description 解析软件版本号，并生成可读的版本号
     */
    private String getSwReadable(short plainVersion) {
        Logger.debug("getSwReadable" + plainVersion);
        // Splits the short into an 8-bit major, a 4-bit minor and a 4-bit patch. For example,
        // 0x185 gives "1.8.5", and -1 gives "255.15.15".
        int hight = (plainVersion >> 8) & 0xFF;
        int middle = (plainVersion >> 4) & 0xF;
        int low = plainVersion & 0xF;
        return "" + hight + "." + middle + "." + low;
    }

    private String getSwReadableVersion(short plainVersion) {
        Logger.debug("getSwReadableVersion" + plainVersion);
        // Same bit split as getSwReadable: 0x144 gives "1.4.4".
        int hight = (plainVersion >> 8) & 0xFF;
        int middle = (plainVersion >> 4) & 0xF;
        int low = plainVersion & 0xF;
        return "" + hight + "." + middle + "." + low;
    }

    private View mF1sView;
    private View mNotF1sView;

    /**
     * @Description 开始升级
     */
    private void startUpdate() {
        if (mNewFirmwareUrl != null && mNewFirmwareMD5Value != null) {
            showProgressDialog();
            mVersionReported = false;
            mProgressRatio = 0.05f;
            // Starts the bar at 0.05 of 360, i.e. 18.
            mProgressBar.setProgress((int) (MAX_PROGRESS * mProgressRatio));
            beginUpdate(mNewFirmwareUrl, mNewFirmwareMD5Value);
        } else {
            showToast(getString(R.string.old_version_latest));
        }
    }

    private String mBinPath = null;
    private byte[] mNewFirmwareMD5Code = null;

    /**
     * @Description 下载固件开始
     */
    private void beginUpdate(String url, final String md5Value) {
        // The download is named by its MD5 value in the app's internal cache, so the same firmware
        // always maps to the same path.
        mBinPath = new File(PathUtils.getInternalAppCachePath(), md5Value).getAbsolutePath();
        NetworkUtils.downloadFile(url, mBinPath, new NetworkUtils.NetworkCallback() {

            @Override
            public void onSucc(String result) {
                Logger.debug("下载成功：" + result);
                File file = new File(mBinPath);
                String downloadMD5Value = ByteUtils.getFileMd5(file);
                Logger.error("download md5 value:" + downloadMD5Value);
                Logger.error("md5Value:" + md5Value);
                // The wait steps in _beginUpdate block, so it runs on a new thread; a mismatch
                // closes the dialog and reports an incomplete file.
                if (md5Value.equals(downloadMD5Value)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            _beginUpdate();
                        }
                    }).start();
                } else {
                    closeProgressDialog();
                    showErrorDialog(getString(R.string.old_file_not_complete));
                }
            }

            @Override
            public void onfailed(String result) {
                closeProgressDialog();
                showErrorDialog(getString(R.string.old_download_file_error));
                Logger.debug("下载失败：" + result);
                Logger.debug("门锁系统软件更新失败-下载失败" + result);
            }
        });
    }

    /**
     * @Description 门锁升级开始
     */
    private void _beginUpdate() {

        // Adds 0.05, bringing the bar from 18 to 36 of 360.
        mProgressRatio += 0.05;
        mProgressBar.setProgress((int) (MAX_PROGRESS * mProgressRatio));
        setProgressHint("连接门锁...");
        boolean update = false;
        // 连接
        int status = BleInterface.connect(mKey.getLockerType(), mBleService, mKey);

        // 退出升级
        if (mQuitUpgrade) {
            finish();
            return;
        }

        if (status == 0) {

            // The begin command carries the new software version from the server and the lock's
            // hardware version.
            byte[] data = BleCmd.beginUpdate(mNewSwVersion, mHwVersion);
            Logger.debug("发送开始更新指令：" + ByteUtils.bytesToHexString(data));
            final SyncWaiter beginUpdateWait = new SyncWaiter();
            // The waiter is armed before sending, so an ack that arrives quickly is not lost.
            beginUpdateWait.init();
            BleInterface.send(mBleService, data, new BleCallback() {

                @Override
                public void onDataReceived(String typeS, byte[] datas) {
                    BleCmdAck cmdAck = BleCmd.parseAck(BleInterface.mType, datas);
                    // Only acks whose command type equals 8204 signal this wait, with success when
                    // their status is 0; other acks are ignored.
                    if (cmdAck.getCmdType() == 8204) {
                        beginUpdateWait.setSignal(cmdAck.getStatus() == 0);
                    }
                }
            });
            // Waits up to 5000 ms. A result of 0 enters the transfer, 1 shows the no-response
            // message, and any other value shows the version mismatch.
            int waitResult = beginUpdateWait.waitSignal(5000);

            // 退出升级
            if (mQuitUpgrade) {
                finish();
            } else if (waitResult == 0) {
                update = true;
                Logger.debug("门锁准备更新！");
            } else if (waitResult == 1) {
                // 失败-门锁无响应
                showErrorDialog(getString(R.string.old_locker_update_not_support_broadcast));
                Logger.debug("门锁系统软件更新失败-门锁无响应");
            } else {
                // 失败-版本不匹配
                showErrorDialog(getString(R.string.old_update_version_not_match));
                Logger.debug("门锁系统软件更新失败-版本不匹配");
            }

        } else {
            if (status == 1) {
                // 无法找到该门锁
                showErrorDialog(getString(R.string.old_find_unknow_locker));
                Logger.debug("门锁系统软件更新失败-无法找到该门锁");
            } else if (status == 3) {
                // 设置通知失败
                showErrorDialog(getString(R.string.old_locker_update_not_support));
                Logger.debug("门锁系统软件更新失败-设置通知失败");
            } else {
                // 连接失败
                showErrorDialog(getString(R.string.old_connect_fail));
                Logger.debug("门锁系统软件更新失败-连接失败");
            }
        }
        // 进入升级流程
        if (update) {
            // execUpdate runs on this same worker thread; only on failure is the dialog closed
            // here.
            execUpdate();
        } else {
            closeProgressDialog();
        }
    }

    /**
     * @return 是否发送成功
     * @Description 执行发送固件数据
     */
    private boolean execUpdate() {
        mEndExec = false;
        long beginTime = System.currentTimeMillis();
        boolean result = false;
        boolean update = true;
        FileInputStream is = null;
        try {
            is = new FileInputStream(mBinPath);

            // 需要发送数据的包数
            int needSendCount = (is.available() + 256 - 1) / 256;
            // 最后一个包数据的长度
            short lastCount = (short) (is.available() % 256);
            // An exact multiple of 256, e.g. 512 bytes, leaves a remainder of 0, so the last of
            // its 2 packages is full.
            if (lastCount == 0) {
                lastCount = 256;
            }

            // 设置状态
            setProgressHint(getString(R.string.old_lock_system_update_start));

            // 固件发送等待
            final SyncWaiter sendWaitEvent = new SyncWaiter();

            // 每个包读取的固件数据
            byte[] readBuffer = new byte[256];
            // 构建的发送数据包
            byte[] sendBytes = null;
            mCurrentSeq = 0;
            // Sequence numbers run from 1 to needSendCount; a read returning no data ends the loop
            // early with the previous number kept.
            for (short s = 1; s < (needSendCount + 1); s++) {
                if (is.read(readBuffer, 0, 256) <= 0) {
                    break;
                } else {
                    mCurrentSeq = s;
                }
                // Only the final package carries the end flag and the shortened length; all others
                // declare 256 bytes.
                short flagEnd = (short) (s == needSendCount ? 1 : 0);
                if (flagEnd > 0) {
                    sendBytes = BleCmd.execUpdate(PACKAGE_TYPE, s, flagEnd, lastCount, readBuffer);
                } else {
                    sendBytes = BleCmd.execUpdate(PACKAGE_TYPE, s, (short) 0, (short) 256, readBuffer);
                }
                int waitResult = -1;
                int retryCount = 0;
                do {
                    // The waiter is reset for each try, so a signal from an earlier try cannot
                    // complete this one.
                    sendWaitEvent.init();
                    Logger.debug("发送固件更新数据:" + s + ", " + sendBytes.length + "字节");
                    // Preset so that a plain 5-second timeout reports the package-timeout text;
                    // the callbacks overwrite it when they fire.
                    sendWaitEvent.setErrorOtherMsg(getString(R.string.old_update_require_seq_timeout));
                    Logger.debug("发送数据包超时！");
                    BleInterface.send(mBleService, sendBytes, new BleCallback() {
                        @Override
                        public void onDataReceived(String typeS, byte[] datas) {
                            BleCmdAck cmdAck = BleCmd.parseAck(BleInterface.mType, datas);
                            if (cmdAck instanceof BleUpdateAck) {
                                Logger.debug("发送响应：" + cmdAck);
                                sendWaitEvent.setErrorOtherMsg("更新数据响应失败！");
                                Logger.debug("门锁系统软件更新失败-更新数据响应失败");
                                // Status 0xA0 marks mEndExec, which ends the retry loop at once
                                // and later selects the flash-error dialog.
                                if (cmdAck.getStatus() == 0xA0) {
                                    mEndExec = true;
                                }
                                // Succeeds only with status 0 and a sequence number equal to the
                                // package just sent; an ack for another package signals failure.
                                sendWaitEvent.setSignal(cmdAck.getStatus() == 0
                                        && ((BleUpdateAck) cmdAck).getSeq() == mCurrentSeq);
                            }
                        }

                        @Override
                        public void onSendFinish(int code) {
                            // A send code of 0 is left to the ack. A code of -1 is reported as a
                            // send failure and any other non-zero code as a send timeout, both
                            // failing the wait at once.
                            if (code != 0) {
                                if (code == -1) {
                                    sendWaitEvent.setErrorOtherMsg("发送数据失败。");
                                    Logger.debug("门锁系统软件更新失败-发送数据失败");
                                } else {
                                    sendWaitEvent.setErrorOtherMsg("发送数据超时。");
                                    Logger.debug("门锁系统软件更新失败-发送数据超时");
                                }
                                sendWaitEvent.setSignal(false);
                            }
                        }
                    });

                    // Returns 0 when signalled with success; any other result, including timeout,
                    // counts as a failed try.
                    waitResult = sendWaitEvent.waitSignal(5000);
                    Logger.debug("发送结果：" + waitResult + ", " + sendWaitEvent.getErrorOtherMsg());
                    update = waitResult == 0;

                    // 发送成功或门锁flash写入错误时，退出重试
                    if (update) {
                        // 发送成功
                        break;
                    } else if (mEndExec) {
                        // 门锁flash写入错误，不再重试
                        Logger.debug("门锁flash写入错误，退出更新流程");
                        break;
                    }

                    // After the tenth failed try the loop gives up on this package; otherwise it
                    // sleeps 1.1 s and sends the same bytes again.
                    retryCount++;
                    if (retryCount >= SEND_RETRY) {
                        Logger.debug("发送重试失败了：" + s);
                        break;
                    }

                    Logger.debug("发送失败：重试" + retryCount);
                    try {
                        Thread.sleep(SEND_RETRY_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (!mQuitUpgrade && retryCount < SEND_RETRY);

                // 退出升级
                if (mQuitUpgrade) {
                    break;
                }

                // One package that never succeeds stops the whole transfer.
                if (!update) {
                    break;
                }

                // The transfer spans 0.64 of the bar. With mProgressRatio 0.1 and package 2 of 4,
                // (0.1 + 0.5 * 0.64) * 360 = 151.2, shown as 151.
                int progress = (int) ((mProgressRatio + s * 1.0 / needSendCount * 0.64) * MAX_PROGRESS);
                mProgressBar.setProgress(progress);

            }

            // 退出升级
            if (mQuitUpgrade) {
                finish();
                return true;
            }

            // After every package succeeds, 0.65 is added (0.1 becomes 0.75, 270 of 360) and a
            // 100-tick countdown starts.
            if (update) {
                result = true;
                mProgressRatio += LENGTH_PROGRESS;
                mProgressBar.setProgress((int) (MAX_PROGRESS * mProgressRatio));
                waitingLockUpdate(100);
            } else {
                // The failure message depends on whether the lock reported the 0xA0 status or
                // packages simply went unacknowledged.
                if (mEndExec) {
                    showErrorDialog(getString(R.string.old_lock_flash_error));
                    Logger.debug("门锁系统软件更新失败-门锁flash错误");
                } else {
                    showErrorDialog(getString(R.string.old_update_system_data_error));
                    Logger.debug("门锁系统软件更新失败-发送更新包失败");
                }
            }
            Logger.debug("发送固件数据完成：" + result + ", " + (System.currentTimeMillis() - beginTime) + "ms, " + (289 * (needSendCount - 1) + 33 + 31 + lastCount));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showErrorDialog(getString(R.string.old_update_system_data_error));
        } catch (IOException e) {
            e.printStackTrace();
            showErrorDialog(getString(R.string.old_update_system_data_error));
        } finally {
            if (is != null) {
                try {
                    // The stream is closed on every exit path, including the early return taken
                    // when mQuitUpgrade is set.
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // On success the dialog stays open, since the countdown and later steps keep using the bar
        // and hint.
        if (!result) {
            closeProgressDialog();
        }

        return result;
    }

    /**
     * Runs on its own thread: it reconnects, sets the lock number again and sends the check code
     * bytes with their length.
     */
    private void checkCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int now = BleInterface.connect(mKey.getLockerType(), mBleService, mKey);
                if (now == 0) {
                    BleCmd.setLockerNo(ByteUtils.ipToInt(mKey.getLockerNo()));
                    final SyncWaiter waitEvent = new SyncWaiter();
                    waitEvent.init();
                    byte[] sendBytes = BleCmd.setCheckCode(checkCodeLength, mNewFirmwareMD5Code);
                    BleInterface.send(mBleService, sendBytes, new BleCallback() {
                        @Override
                        public void onDataReceived(String typeS, byte[] datas) {
                            BleCmdAck cmdAck = BleCmd.parseAck(BleInterface.mType, datas);
                            if (cmdAck instanceof CheckCodeAck) {
                                // A status of 0 jumps the bar to MAX_PROGRESS and reports the new
                                // version; any other status shows the failure hint.
                                if (cmdAck.getStatus() == 0) {
                                    Logger.error("checkUpdate：设置 check码成功");
                                    setProgressHint("门锁更新完成。");
                                    mProgressBar.setProgress(MAX_PROGRESS);
                                    mProgressBar.setUpdateInterval(15);
                                    sfVersion();
                                } else {
                                    Logger.error("checkUpdate：门锁升级失败");
                                    setProgressHint("门锁升级失败");
                                    dismissProgressDialog();
                                }
                                // The same status decides the wait result below, so a non-zero
                                // status also leads to the error dialog.
                                waitEvent.setSignal(cmdAck.getStatus() == 0);
                            }
                        }
                    });
                    // Waits up to 30 s for the check code ack. Any non-zero result closes the
                    // update dialog and shows the failure.
                    int result = waitEvent.waitSignal(30000);
                    if (result != 0) {
                        closeProgressDialog();
                        showErrorDialog("门锁更新失败。");
                    }

                } else if (now == 1) {
                    closeProgressDialog();
                    showErrorDialog(getString(R.string.old_find_unknow_locker));
                    Logger.error("固件校验失败-无法找到该门锁");
                } else {
                    closeProgressDialog();
                    showErrorDialog(getString(R.string.old_connect_fail));
                    Logger.error("固件校验失败-其它异常");
                }
            }
        }).start();

    }

    /**
     * Share of the bar added once all packages are sent; the transfer loop itself advances by at
     * most 0.64 of it.
     */
    private static final float LENGTH_PROGRESS = 0.65f;

    private void checkUpgradeResult() {
        // Jumps the bar to 0.98, i.e. 352 of 360.
        mProgressRatio = 0.98f;
        mProgressBar.setProgress((int) (MAX_PROGRESS * mProgressRatio));
        setProgressHint("检查更新结果");
        // 3分钟超时等待
        new Thread(new Runnable() {
            @Override
            public void run() {
                // checkCode starts its own thread and returns at once, so this thread goes
                // straight on to wait up to 180 s on mScanWaitEvent.
                checkCode();
                int result = mScanWaitEvent.waitSignal(180000);
                if (result == 0) {
                    mProgressBar.setProgress(MAX_PROGRESS);
                    mProgressBar.setUpdateInterval(15);
                    setProgressHint("门锁更新完成。");
                    Logger.debug("门锁系统软件更新成功");
                    sfVersion();
                } else {
                    closeProgressDialog();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog("门锁更新失败。");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Posted to the main thread, as the connect and transfer steps run on worker threads and
     * report their failures through this.
     */
    @Override
    protected void showErrorDialog(final String message) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The base dialog is shown on the posted runnable, not on the calling thread.
                UpdateFirmwareActivity.super.showErrorDialog(message);
            }
        });
    }

    /**
     * Updates the hint view that showProgressDialog looks up, so it needs that dialog to have been
     * built first.
     */
    private void setProgressHint(final String title) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgressHint.setText(title);
            }
        });
    }

    /**
     * Ticks once per second for during ticks, so waitingLockUpdate(100) lasts about 100 s, moving
     * the bar across a 0.2 share.
     */
    public void waitingLockUpdate(final int during) {
        setProgressHint(getString(R.string.old_dialog_dur_update_not_disconnect));
        // 等待设备自己复位更新
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mUpdateWaitingRunnable = new Runnable() {
                    private int left = during;

                    @Override
                    public void run() {
                        // Ends the tick chain once the activity is finishing, so no more ticks are
                        // posted.
                        if (isFinishing()) {
                            return;
                        }
                        left--;
                        // With mProgressRatio 0.75 and 50 of 100 ticks gone, (0.75 + 0.5 * 0.2) *
                        // 360 = 306.
                        mProgressBar.setProgress((int) ((mProgressRatio + (during - left) * 1.0 / during * 0.2) * MAX_PROGRESS));
                        if (left <= 0) {
                            // 门锁直接升级
                            mProgressRatio += 0.2;
                            mProgressBar.setProgress((int) (MAX_PROGRESS * mProgressRatio));
                            postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // Each lock type is compared with its own threshold; a type
                                    // not listed here falls to the branch without a check code.
                                    if ((mLockerType == Constants.LOCKER_TYPE_BLE && mSwVersion > mBleOldUpdate221Version)
                                            || (mLockerType == Constants.LOCKER_TYPE_BLE_INSIDE && mSwVersion > mBleOldUpdate121Version)
                                            || (mLockerType == Constants.LOCKER_TYPE_F1 && mSwVersion > mBleOldUpdatef1Version)
                                            || (mLockerType == Constants.LOCKER_TYPE_F1S && mSwVersion > mBleOldUpdatef1sVersion)
                                            || (mLockerType == Constants.LOCKER_TYPE_F0 && mSwVersion > mBleOldUpdatef0Version)) {
                                        checkCode();
                                    } else {
                                        sfVersion();
                                        setProgressHint("门锁更新完成。");
                                        mProgressBar.setProgress(MAX_PROGRESS);
                                        mProgressBar.setUpdateInterval(15);
                                        closeProgressDialog();
                                    }
                                }
                            }, 1000);
                            return;
                        } else {
                            // The same runnable reposts itself until left reaches zero.
                            postDelayed(mUpdateWaitingRunnable, 1000);
                        }
                    }
                };
                postDelayed(mUpdateWaitingRunnable, 1000);

            }
        }, 0L);
    }

    /**
     * @Description 显示进度条对话框
     */
    private void showProgressDialog() {
        DialogUtils builder = new DialogUtils(this);
        builder.negativeText(R.string.old_dialog_cancel);
        // Neither back nor a touch outside closes the dialog; it is closed through
        // closeProgressDialog.
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.setCustomizeView(R.layout.dialog_locker_update_progress);
        builder.onNegative(new DialogUtils.ButtonCallback() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                return true;
            }
        });
        mProgressDialog = builder.build();
        View layout = builder.getCustomizeView();

        // These views are looked up again for each new dialog, so the progress code always writes
        // to the current one.
        mProgressPercent = (TextView) layout.findViewById(R.id.locker_update_progress_percent);
        mProgressHint = (TextView) layout.findViewById(R.id.locker_update_progress_hint_text);
        mProgressBar = (RoundProgressBar) layout.findViewById(R.id.locker_update_progress_bar);
        mProgressBar.setOnProgressChanged(new RoundProgressBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                // 百分比
                try {
                    // Integer division: a progress of 180 shows 50.
                    mProgressPercent.setText("" + (progress * 100 / MAX_PROGRESS));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 全部更新完成
                if (progress == MAX_PROGRESS) {
                    closeProgressDialog();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sfVersion();
                            showDialog("门锁升级成功！");
                        }
                    }, 500);

                }
            }
        });
        mProgressBar.setMax(MAX_PROGRESS);
        mProgressBar.setUpdateInterval(250);
        try {
            mProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * @Description 关闭进度条
     */
    private void closeProgressDialog() {
        // Null-safe and safe to repeat: the field is cleared, so a second call does nothing.
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mProgressDialog = null;
        }
    }

    /**
     * 向服务器上报更新后的软件版本
     */
    public void sfVersion() {
        // Every success path calls this method; the flag lets only the first call send the report.
        if (mVersionReported) {
            return;
        }
        mVersionReported = true;
        RequestParams request = new RequestParams(Urls.UPDATE_LOCK_INFO);
        request.addQueryStringParameter("lock_id", mKey.getLockerId());
        request.addQueryStringParameter("op_type", "2");
        // Reports the server's newest version (mNewSwVersion), not the value read from the lock.
        request.addQueryStringParameter("software_version", mNewSwVersion + "");
        NetworkHttps.postHttpRequest(request, new HttpCallback() {

            @Override
            public void onSuccess(String arg0) {
                Response response = new Response(arg0);

                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    Logger.debug("门锁系统软件更新成功");
                }
            }

            @Override
            public void onFinished(String arg0) {
                // This handler closes the loading dialog and shows the upgrade-failure toast.
                dismissProgressDialog();
                showToast(getString(R.string.old_upgrade_fail));
            }
        });
    }

    /**
     * @Description 获取门锁当前的软件硬件版本
     */
    public void lockVersion() {
        RequestParams request = new RequestParams(Urls.MY_KEY_INFO);
        request.addQueryStringParameter("lock_id", mKey.getLockerId());

        NetworkHttps.postHttpRequest(request, new HttpCallback() {

            @Override
            public void onSuccess(String arg0) {
                Response response = new Response(arg0);
                // On success both versions are stored and the current one is displayed; only then
                // is the latest firmware requested, using the hardware version.
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    JSONObject datas = response.getDatas().getJSONObject("data");
                    mHwVersion = datas.getShort("hardware_version");
                    mSwVersion = datas.getShort("software_version");
                    mKindType = datas.getShort("lock_kind");

                    currentFirmwareVersion.setText(getSwReadable(mSwVersion));
                    getLatestSwVersion(mHwVersion);

                } else {
                    // A non-success code shows the server's error message, and no latest-version
                    // request is made.
                    showDialog(response.getErrorMsg());
                }
            }

            @Override
            public void onFinished(String arg0) {
                showDialog(R.string.old_network_fail);
            }
        });
    }

}
