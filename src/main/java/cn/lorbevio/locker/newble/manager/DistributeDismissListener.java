/*
 * When the save-success dialog is dismissed, this flags NewBleUserFragment to refresh and finishes
 * the activity held by the callback.
 */
package cn.lorbevio.locker.newble.manager;

import android.content.DialogInterface;

class DistributeDismissListener implements DialogInterface.OnDismissListener {
    private final DistributeCallback callback;

    DistributeDismissListener(DistributeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        NewBleUserFragment.isRefresh = true;
        callback.activity.finish();
    }
}
