package cn.lorbevio.locker.bind;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * "Stop adding the lock?" confirmed: the failure screen closes without asking for a retry.
 */
class QuitDialogCallback extends MaterialDialog.ButtonCallback {

    private final AddLockerFailedActivity activity;

    QuitDialogCallback(AddLockerFailedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPositive(MaterialDialog dialog) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
