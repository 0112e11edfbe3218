/*
 * Guides the user from a hint screen to InstallLockerActivity, and opens it only once Bluetooth,
 * location service and GPS are all on. A tap on the start button runs checkPrerequisites. That
 * either asks the system to turn on Bluetooth or moves on to ensureLocationReady. The Bluetooth
 * answer comes back through onActivityResult under request code 99 and resumes the same location
 * check. When location is off, the system location settings open instead; when GPS is off, a
 * one-button hint dialog is shown and kept in installDialog.
 */
package cn.lorbevio.locker.locker.install;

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

public class StartInstallLockerHintActivity extends BaseActivity {
    private View startButton;
    /**
     * The last GPS hint dialog that was built, kept so showGpsDialog can skip building another
     * while this one is still visible.
     */
    MaterialDialog installDialog;

    private void setupStartButton() {
        startButton = findViewById(R.id.start_install);
        startButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                checkPrerequisites();
            }
        });
    }

    private void openInstallLocker() {
        ActivityUtils.startActivity(this, InstallLockerActivity.class);
    }

    private void checkPrerequisites() {
        // 检测蓝牙
        if (BleUtils.isBluetoothOn(AppContext.getContext())) {
            // 检测GPS
            ensureLocationReady();
        } else {
            requestBluetoothEnable();
        }
    }

    private void requestBluetoothEnable() {
        Intent intentBt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 99 is the value onActivityResult matches to continue with the location
        // check.
        startActivityForResult(intentBt, 99);
    }

    private void ensureLocationReady() {
        if (BleUtils.isLocationServiceOn(AppContext.getContext())) {
            if (BleUtils.isGpsEnabled(AppContext.getContext())) {
                openInstallLocker();
            } else {
                showGpsDialog();
            }
        } else {
            // Location service is off, so the user is sent to the system settings instead of going
            // on to the install screen.
            BleUtils.openLocationSettings(this);
        }
    }

    private void showGpsDialog() {
        // Returning early stops repeated taps from stacking several identical dialogs.
        if (installDialog != null && installDialog.isShowing()) {
            return;
        }
        installDialog = new DialogBuilder(StartInstallLockerHintActivity.this).title(R.string.hint).content(R.string.dialog_gps_open_tip).positiveText(R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).build();
        installDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 99:
                // A declined or cancelled Bluetooth request ends the flow here. Only RESULT_OK
                // continues, and the location and GPS checks still run before the install screen
                // opens.
                if (resultCode == RESULT_OK) {
                    ensureLocationReady();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_start_install_locker_hint);
        setTitle(R.string.start_install);

        setupStartButton();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, counts as a denial and shows the GPS hint.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openInstallLocker();
                } else {
                    showGpsDialog();
                }
                break;
        }
    }
}
