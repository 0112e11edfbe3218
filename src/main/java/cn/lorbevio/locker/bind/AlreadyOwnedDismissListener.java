/*
 * Dismiss listener for the already-bound dialog. However the dialog closes, it releases the
 * Bluetooth side and closes the naming screen.
 */
package cn.lorbevio.locker.bind;

import android.content.DialogInterface;

/**
 * After "already bound" the screen closes.
 */
class AlreadyOwnedDismissListener implements DialogInterface.OnDismissListener {

    private final AddLockerSetNameActivity activity;

    AlreadyOwnedDismissListener(AddLockerSetNameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.releaseBleAndFinish();
    }
}
