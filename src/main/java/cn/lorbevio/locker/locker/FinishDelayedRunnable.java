/*
 * Runs after the lock's clock has been set. It closes the progress dialog, records the lock's
 * status as true through LockerManager, and shows a success dialog whose dismissal finishes the
 * activity.
 */
package cn.lorbevio.locker.locker;

import android.content.DialogInterface;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.locker.manager.LockerManager;

/**
 * The lock's clock is set: the lock is marked aligned, and the dialog closes the screen.
 */
class FinishDelayedRunnable implements Runnable {
    private final SyncTimeActivity activity;

    FinishDelayedRunnable(SyncTimeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.dismissProgressDialog();
        LockerManager.updateLockStatus(activity.key.getLockerId(), true, null);
        activity.showDialog(activity.getString(R.string.sync_time_handle_succ))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Finishing waits for the user to dismiss the dialog, so the message stays
                        // visible until then.
                        activity.finish();
                    }
                });
    }
}
