/*
 * Installs a lock from a scanned QR code. initParams sets up the camera scanner, and the first
 * decoded text is parsed: the part after its last '&' is read as JSON holding the lock id, the
 * lock type in hex and the install code. When a lock id is present, LeadManager runs installLock
 * for that lock type. installLock shows a loading dialog and asks AddLockHelper for the bind
 * status. The helper's callback then either starts adding the lock, hands the result to
 * LockHelper, or shows a dialog that closes this screen, optionally opening the Bluetooth-scan
 * install screen first.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.addlock.AddLockHelper;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.QrCodeInstallLockBean;
import cn.lorbevio.locker.bean.LockInstallStatusBean;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.MessageDialog.MessageDialogBuilder;
import cn.lorbevio.locker.mvp.widget.qrcode.QrCodeScanHelper;
import cn.lorbevio.locker.utils.Callback;
import cn.lorbevio.locker.utils.LeadManager;
import cn.lorbevio.locker.utils.LockHelper;
import cn.lorbevio.locker.utils.log.Logger;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.NetworkUtils;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

/**
 * 扫描二维码安装门锁
 */
public class QrCodeInstallLockerActivity extends BaseActivity {

    private QrCodeScanHelper scanHelper;
    private DecoratedBarcodeView barcodeView;


    private AddLockHelper lockInstaller;
    private LeadManager bleConnectHelper;

    /**
     * Receives AddLockHelper's results for the lock being installed. Each result leads either to
     * the next install step or to showResultDialog.
     */
    private AddLockHelper.AddLockCallback installCallback = new AddLockHelper.AddLockCallback() {
        @Override
        public void onBindStatus(List<LockInstallStatusBean> list, String msg, String mac, int lockType, String installCode) {
            // No status entries shows the message without setting rescan.
            if (list == null || list.isEmpty()) {
                showResultDialog(msg, false);
                return;
            }

            final LockInstallStatusBean statusBean = list.get(0);
            // Status "00" is the only value that continues to startAddLock; any other first status
            // shows the error_install_exist message with rescan set.
            if ("00".equals(statusBean.getStatus())) {
                // Passes on the same mac, type and install code from the status check, with both
                // short arguments set to 0.
                lockInstaller.startAddLock(null, mac, lockType, installCode, (short) 0, (short) 0);
            } else {
                showResultDialog(getString(R.string.error_install_exist), true);
            }
        }

        @Override
        public void onError(String mac, String error) {
            showResultDialog(error, false);
            // The failure is also reported with the lock's mac through Logger.
            Logger.reportError(mac + " add_lock_fail " + error);
        }

        @Override
        public void onInstallCodeRequired(boolean required, String mac, int lockType) {

        }

        @Override
        public void onKeyReady(Lock lock, String token) {
            // Once the key is ready, the rest of the handling is left to LockHelper.
            LockHelper.handleInstallResult(QrCodeInstallLockerActivity.this, lock, token);
        }
    };

    private void showResultDialog(String msg, boolean rescan) {
        // Hides the install loading dialog first, so the message is not shown beneath it.
        hideLoading();
        final MessageDialogBuilder builder = new MessageDialogBuilder(this);
        builder.setMessage(msg);
        builder.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With rescan set, an open Bluetooth connection is closed before switching to the
                // Bluetooth-scan install screen. Either way this screen finishes.
                if (rescan) {
                    if (BleManager.isConnected()) {
                        BleManager.disconnect();
                    }
                    startActivity(new Intent(QrCodeInstallLockerActivity.this, BleScanInstallLockerActivity.class));
                }
                QrCodeInstallLockerActivity.this.finish();
            }
        });
        // Not cancelable, so the positive button is the only way out, and this screen always ends
        // through it.
        builder.setCancelable(false);
        builder.build().show();
    }

    private void handleScanResult(String result) {

        // An empty result and a lost network both end in a dialog, but only the empty result sets
        // rescan.
        if (TextUtils.isEmpty(result)) {
            showResultDialog(getString(R.string.error_qr_code),true);
            return;
        }

        // 处理二维码信息

        if (!NetworkUtils.isConnected()) {
            showResultDialog(getString(R.string.error_network_disconnect),false);
            return;
        }

        // Set only once a lock id is found; every other path that reaches the end shows the QR
        // error.
        boolean success = false;
        // 取最后一个'&'之后的内容，没有'&'时为null
        String scanner = null;
        QrCodeInstallLockBean qrCodeInstallLock = null;
        // Each '&' overwrites scanner, so the last one wins, e.g. "a&b&{...}" gives "{...}".
        for (int i = 0; i < result.length(); i++) {
            if (result.charAt(i) == '&') {
                scanner = result.substring(i + 1, result.length());
            }
        }
        // A parse failure is only printed; the bean stays null and the error dialog follows below.
        try {
            qrCodeInstallLock = JSON.parseObject(scanner, QrCodeInstallLockBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (qrCodeInstallLock != null) {
            final String lockId = qrCodeInstallLock.getLock_id();
            final String installCode = qrCodeInstallLock.getInstallCode();
            final String lockType = qrCodeInstallLock.getLock_type();
            // lock_type must be non-null, with hex digits after its first two characters, e.g.
            // "0x1A" gives 26; a bad value shows the error dialog.
            int parsedLock;
            try {
                parsedLock = Integer.parseInt(lockType.substring(2, lockType.length()), 16);
            } catch (RuntimeException e) {
                showResultDialog(getString(R.string.error_qr_code),true);
                return;
            }
            final int lock = parsedLock;

            // An empty lock id falls through with success still false.
            if (!TextUtils.isEmpty(lockId)) {
                success = true;
                // installLock runs through LeadManager with the parsed lock type; the callback
                // passed alongside overrides nothing.
                bleConnectHelper.runTaskWithCallback(lock, new Runnable() {
                    @Override
                    public void run() {
                        installLock(lockId, lock, installCode);
                    }
                }, new Callback() {
                });
            }
        }

        if (!success) {
            showResultDialog(getString(R.string.error_qr_code),true);
        }
    }

    /**
     * Tracks the torch state so the toggle knows which way to switch and which icon and label to
     * show.
     */
    private boolean flashOn = false;

    /**
     * Set on the first result and never cleared, so at most one scan is processed per screen.
     */
    private boolean scanHandled = false;

    private void initFlashToggle() {
        final LinearLayout btnFlashToggle = (LinearLayout) findViewById(R.id.ll_flash);
        final ImageView ivFlashIcon = (ImageView) findViewById(R.id.iv_flash);
        final TextView tvFlashInfo = (TextView) findViewById(R.id.tv_flash_info);

        btnFlashToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!flashOn) {
                    barcodeView.setTorchOn();
                    flashOn = true;
                    ivFlashIcon.setImageDrawable(getResources().getDrawable(R.drawable.flash_on_bg));
                    tvFlashInfo.setText(getString(R.string.btn_flash_on));
                } else {
                    barcodeView.setTorchOff();
                    flashOn = false;
                    ivFlashIcon.setImageDrawable(getResources().getDrawable(R.drawable.flash_off_bg));
                    tvFlashInfo.setText(getString(R.string.btn_flash_off));
                }
            }
        });
    }

    private void initScanner(Bundle savedInstanceState) {
        // Applies a translucent status bar before the scanner layout is set.
        common.ui.statusbar.StatusBarHelper.applyTranslucentStatusBar(this, 0, null);
        barcodeView = initBarcodeView();
        scanHelper = new QrCodeScanHelper(this, barcodeView);
        // The scanner reads its settings from this activity's intent and any saved state before
        // decoding begins.
        scanHelper.initializeFromIntent(getIntent(), savedInstanceState);
        scanHelper.decode();

        scanHelper.setScanResultCallback(new QrCodeScanHelper.ScanResultCallback() {
            @Override
            public void onScanResult(Intent data) {
                if (scanHandled) {
                    return;
                }
                scanHandled = true;
                final String scanTag = data.getStringExtra("SCAN_RESULT");
                Logger.info("扫描到的二维码是：" + scanTag);

                handleScanResult(scanTag);

                // Decoding is started again after the first result; later results are ignored
                // while the install runs.
                scanHelper.decode();
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tv_ble_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the Bluetooth-scan install screen and closes this one, so back does
                // not return to the camera.
                startActivity(new Intent(QrCodeInstallLockerActivity.this, BleScanInstallLockerActivity.class));
                finish();
            }
        });
    }

    private void installLock(String lockId, int lockType, String installCode) {
        showLoading(false, getString(R.string.dialog_installing_locker));
        // The result comes back through installCallback.onBindStatus or onError.
        lockInstaller.checkBindStatus(lockId, lockType, installCode);
    }

    protected DecoratedBarcodeView initBarcodeView() {
        // Sets the scanner layout before findViewById, which needs the layout in place to find the
        // barcode view.
        setContentView(R.layout.activity_qr_code_install);

        return (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
    }

    @Override
    public void initViews() {
        initFlashToggle();

        // Both helpers must exist before a scan result is handled, since handleScanResult and
        // installCallback use them.
        lockInstaller = new AddLockHelper(installCallback);
        bleConnectHelper = new LeadManager(true);
    }

    @Override
    public void initParams(Bundle savedInstanceState) {
        setContentView(R.layout.activity_qr_code_install);
        initScanner(savedInstanceState);
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scanner helper is released after the base class's onDestroy.
        scanHelper.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets each key first; the activity handles only the keys it doesn't
        // consume.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause, resume, saved state and permission results are all forwarded, so the scanner
        // follows the activity's lifecycle.
        scanHelper.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        scanHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanHelper.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        scanHelper.onSaveInstanceState(outState);
    }
}
