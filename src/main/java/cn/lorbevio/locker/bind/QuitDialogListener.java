package cn.lorbevio.locker.bind;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * "Stop adding the lock?" confirmed: the link is dropped and the screen closes.
 */
class QuitDialogListener implements MaterialDialog.SingleButtonCallback {

    private final AddLockerSetNameActivity activity;

    QuitDialogListener(AddLockerSetNameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        if (which == DialogAction.POSITIVE) {
            activity.releaseBleAndFinish();
        }
    }
}
