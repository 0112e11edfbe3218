/*
 * Button callback on the naming dialog that stops binding when the lock is not named. It does not
 * check which button was pressed.
 */
package cn.lorbevio.locker.bind;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * No name given: binding stops.
 */
class LockerNameCancelCallback implements MaterialDialog.SingleButtonCallback {

    private final AddLockerHandleActivity activity;

    LockerNameCancelCallback(AddLockerHandleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        activity.abortBinding();
    }
}
