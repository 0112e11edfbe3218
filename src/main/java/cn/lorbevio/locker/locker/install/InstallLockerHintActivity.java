/*
 * Entry screen for adding a lock: one button checks the prerequisites for a Bluetooth scan before
 * opening QrCodeScanningInstallLockerActivity. The checks run in order: Bluetooth enabled, then
 * location permission, then location service on. Each missing step is requested, and the system
 * result callbacks re-enter the chain at the point where the request was made. A denied permission
 * or a disabled location service ends in a hint dialog rather than the scanner.
 */
package cn.lorbevio.locker.locker.install;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.AppContext;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.inputs.BleUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class InstallLockerHintActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_locker_hint);

        findViewById(R.id.btn_add_lock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBluetooth();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2 is acted on. For it, a granted first result and enabled location
        // service are both needed to reach the scanner; otherwise the GPS hint is shown.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && BleUtils.isLocationEnabled(AppContext.getContext())) {
                    openQrCodeScanning();
                } else {
                    showGpsHintDialog();
                }
                break;
            }
        }
    }

    /**
     * 打开添加锁子界面
     */
    private void openQrCodeScanning() {
        ActivityUtils.startActivity(this, QrCodeScanningInstallLockerActivity.class);
    }

    /**
     * 检测蓝牙是否打开
     */
    private void checkBluetooth() {
        // Bluetooth is checked first; location is checked only once Bluetooth is on.
        if (BleUtils.isBluetoothEnabled(AppContext.getContext())) {
            checkLocationService();
        } else {
            requestBluetoothEnable();
        }
    }

    /**
     * 请求打开蓝牙
     */
    private void requestBluetoothEnable() {
        Intent enableBlueTooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 99 links this request to the branch in onActivityResult.
        startActivityForResult(enableBlueTooth, 99);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 99:
                // If the user declines, nothing further happens and the button must be pressed
                // again.
                if (resultCode == Activity.RESULT_OK) {
                    checkLocationService();
                }
                break;
        }
    }

    /**
     * 检测位置服务
     */
    private void checkLocationService() {
        // A missing permission triggers a request, and its answer arrives in
        // onRequestPermissionsResult instead of continuing here.
        if (BleUtils.hasLocationPermission(AppContext.getContext())) {
            if (BleUtils.isLocationEnabled(AppContext.getContext())) {
                openQrCodeScanning();
            } else {
                showGpsHintDialog();
            }
        } else {
            BleUtils.requestLocationPermission(this);
        }
    }

    /**
     * Kept so that a second call while the dialog is open returns early instead of stacking
     * dialogs.
     */
    MaterialDialog gpsDialog;

    /**
     * 推荐开启GPS
     */
    private void showGpsHintDialog() {
        if (gpsDialog != null && gpsDialog.isShowing()) {
            return;
        }

        gpsDialog = new DialogBuilder(this)
                .title(R.string.hint)
                .content(R.string.dialog_gps_open_tip)
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The only button just closes the dialog, leaving the user on this screen
                        // to enable location and try again.
                        dialog.dismiss();
                    }
                })
                .build();
        gpsDialog.show();
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }
}
