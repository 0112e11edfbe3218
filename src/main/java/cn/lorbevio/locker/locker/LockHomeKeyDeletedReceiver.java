/*
 * Reacts to KEY_DELETED broadcasts for the lock home screen. A matching locker_index extra brings
 * up a notice, and the activity finishes when the user dismisses it.
 */
package cn.lorbevio.locker.locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Closes the lock home when the owner takes this lock's key away (broadcast KEY_DELETED).
 */
class LockHomeKeyDeletedReceiver extends BroadcastReceiver {
    private final LockHomeActivity activity;

    LockHomeKeyDeletedReceiver(LockHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || activity.key == null || !"KEY_DELETED".equals(intent.getAction())) {
            return;
        }
        String lockerId = intent.getStringExtra("locker_index");
        // An empty or absent extra is skipped by TextUtils.isEmpty, so only an exact,
        // case-sensitive id match closes the screen.
        if (!TextUtils.isEmpty(lockerId) && lockerId.equals(activity.key.getLockerId())) {
            activity.showDialog("您被取消该门锁授权，该页面会自动关闭！").setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                }
            });
        }
    }
}
