/*
 * Dialog button callback that marks the upgrade screen as upgrading and runs startUpdate on a new
 * thread, off the main thread.
 */
package cn.lorbevio.locker.locker;

import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * "Upgrade now" sends the firmware to the lock.
 */
class UpgradeConfirmCallback implements MaterialDialog.SingleButtonCallback {
    private final UpgradeFirmwareActivity activity;

    UpgradeConfirmCallback(UpgradeFirmwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        // upgrading is set on the main thread before the worker starts, so
        // StartUpgradeClickListener ignores further clicks at once.
        activity.upgrading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.startUpdate();
            }
        }).start();
    }
}
