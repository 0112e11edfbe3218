/*
 * Dialog button callback that only calls resetUpgradeState on the upgrade screen; it sends no
 * firmware and no lock command.
 */
package cn.lorbevio.locker.locker;

import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Declining the upgrade leaves the lock as it is.
 */
class UpgradeCancelCallback implements MaterialDialog.SingleButtonCallback {
    private final UpgradeFirmwareActivity activity;

    UpgradeCancelCallback(UpgradeFirmwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        activity.resetUpgradeState();
    }
}
