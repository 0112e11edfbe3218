/*
 * Lets the user choose between installing a lock by QR code or by Bluetooth scan, after making
 * sure Bluetooth is on and its permissions are granted. Each choice records installType and runs
 * checkEnvironment, which asks to enable Bluetooth, asks for permissions, or opens the chosen
 * install screen. Enabling Bluetooth returns through onActivityResult and the permission request
 * through a callback. Both paths re-enter the same flow, so launchInstallLocker reads installType
 * only at the very end.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;


import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.SizeUtils;

import java.util.List;

/**
 * Description:锁绑定引导页
 */
public class LockInstallGuideActivity extends BaseActivity {

    @BindView(R.id.iv_show) ImageView ivShow;
    // 0 是二维码安装，1 是蓝牙扫描安装
    private int installType;

    @Override public void initViews() {
        ImageView icon = (ImageView) findViewById(R.id.iv_logo);
        // The status bar is made translucent, and the branch below shifts the layout to allow for
        // it.
        common.ui.statusbar.StatusBarHelper.applyTranslucentStatusBar(this, 0, null);
        // From API 19 up, the logo gets 20dp side padding and 10dp top and bottom, with the status
        // bar height added to the top. For example, at 3x density with a 72px bar that gives 60px
        // sides, 102px top and 30px bottom. Older versions instead pull the card up by 20dp.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            int statusBarHeight = BarUtils.getStatusBarHeight();
            int padding = SizeUtils.dp2px(20.0F);
            icon.setPadding(padding, padding / 2 + statusBarHeight, padding, padding / 2);
        } else {
            CardView card = (CardView) findViewById(R.id.card);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) card.getLayoutParams();
            params.topMargin = params.topMargin - SizeUtils.dp2px(20.0F);
            card.setLayoutParams(params);
        }
        icon.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View view) {
                onBackClicked();
            }
        });

        findViewById(R.id.qr_code_install).setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                // installType is stored before the check because the screen may open only later,
                // after the Bluetooth or permission round trip, and launchInstallLocker reads the
                // field then.
                installType = 0;
                checkEnvironment();
            }
        });

        findViewById(R.id.blue_scan_install).setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                installType = 1;
                checkEnvironment();
            }
        });
    }

    @Override public void initParams(Bundle params) {
        setContentView(R.layout.activity_lock_install_guide);
    }

    @Override public String getTitleText() {
        return null;
    }

    private void checkEnvironment() {
        // Bluetooth state comes from the fastble library's BleManager, while the permission check
        // below uses the app's own class of the same name.
        if (!com.clj.fastble.BleManager.getInstance().isBlueEnable()) {
            startBluetooth();
            return;
        }

        if (!BleManager.hasPermission()) {
            requestPermissions();
            return;
        }
        launchInstallLocker();
    }

    private void startBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 99 is the value onActivityResult matches.
        startActivityForResult(enableBtIntent, 99);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99) {
            // The check reruns only on RESULT_OK; if the user declines, nothing more happens.
            if (resultCode == RESULT_OK) {
                checkEnvironment();
            }
        }
    }

    private void launchInstallLocker() {
        Intent intent;
        // 0 means QR code; any other value opens the Bluetooth scan screen.
        if (installType == 0) {
            intent = new Intent(this, QrCodeInstallLockerActivity.class);
        } else {
            intent = new Intent(this, BleScanInstallLockerActivity.class);
        }
        startActivity(intent);
    }

    private void requestPermissions() {
        BleManager.requestPermission(new PermissionUtils.FullCallback() {
            @Override public void onGranted(List<String> permissionsGranted) {
                launchInstallLocker();
            }

            @Override public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                // Any denial shows the app's explanation dialog, and tapping its button closes
                // this screen.
                BleManager.showPermissionDeniedDialog(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        finish();
                    }
                });
            }
        });
    }

}
