/*
 * Checks install prerequisites in order after the confirm tap: Bluetooth first, then GPS, then
 * location. Only when all of them pass does it open InstallGatewayActivity and close itself.
 * Disabled Bluetooth triggers the system enable request with code 99, and an OK result resumes at
 * the GPS check. Missing location shows a single tip dialog.
 */
package cn.lorbevio.locker.newble.gateway;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * 描述：网关安装引导页
 **/
public class GatewayLeadPageActivity extends BaseActivity {
    private View mConfirm;
    MaterialDialog mUpdateiDalog;

    private void checkBluetooth() {
        if (BleUtils.isBluetoothEnabled(AppContext.getContext())) {
            checkGPS();
        } else {
            startBluetooth();
        }
    }

    /**
     * With GPS off, the system settings open through BleUtils. With GPS on but location
     * unavailable, only the tip is shown, and nothing here rechecks until confirm is tapped again.
     */
    private void checkGPS() {
        if (BleUtils.isGpsEnabled(AppContext.getContext())) {
            // 判断是否具备扫描条件
            if (BleUtils.isLocationEnabled(AppContext.getContext())) {
                startInstallActivity();
            } else {
                showForceUpdateDialog();
            }
        } else {
            BleUtils.openGpsSettings(this);
        }
    }

    /**
     * Guarded so repeated checks never stack a second tip dialog while one is visible; its single
     * OK button just dismisses it.
     */
    private void showForceUpdateDialog() {
        if (mUpdateiDalog != null && mUpdateiDalog.isShowing()) {
            return;
        }
        mUpdateiDalog = new DialogBuilder(this).setTitle(R.string.hint).setMessage(R.string.dialog_gps_open_tip).setPositiveText(R.string.ok).setPositiveCallback(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).build();
        mUpdateiDalog.show();
    }

    private void startBluetooth() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // 99 is the code matched in onActivityResult; a declined request returns a result other
        // than RESULT_OK, and nothing further happens.
        startActivityForResult(enableIntent, 99);
    }

    private void startInstallActivity() {
        ActivityUtils.startActivity(this, InstallGatewayActivity.class);
        // The guide finishes, so going back from the installer does not return to it.
        finish();
    }

    public void init() {
        mConfirm = findViewById(R.id.confirm);
        mConfirm.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                checkBluetooth();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 99:
                if (resultCode == RESULT_OK) {
                    checkGPS();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_leadpage);
        setTitle(R.string.gateway_explain_text_title);
        init();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 2: a granted first result goes straight to the installer without the
            // Bluetooth and GPS checks, while a denial or empty result shows the tip dialog.
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startInstallActivity();
                } else {
                    showForceUpdateDialog();
                }
                break;
            default:
                break;
        }
    }
}
