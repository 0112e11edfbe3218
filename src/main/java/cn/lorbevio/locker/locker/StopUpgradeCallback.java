/*
 * Dialog button callback that only sets the upgrade screen's cancelled flag. The sending loop has
 * to read that flag itself; StartUpgradeClickListener clears the flag again before each new run.
 */
package cn.lorbevio.locker.locker;

import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Stops sending at the next packet; the screen then closes.
 */
class StopUpgradeCallback implements MaterialDialog.SingleButtonCallback {
    private final UpgradeFirmwareActivity activity;

    StopUpgradeCallback(UpgradeFirmwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        activity.cancelled = true;
    }
}
