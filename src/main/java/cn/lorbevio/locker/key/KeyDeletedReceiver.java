package cn.lorbevio.locker.key;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A key was deleted elsewhere: the screen closes when its own key is gone.
 */
class KeyDeletedReceiver extends BroadcastReceiver {

    private final KeyDistributeActivity activity;

    KeyDeletedReceiver(KeyDistributeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity.sourceKeyId == null || KeyManager.getInstance().getKeyById(activity.sourceKeyId) == null) {
            activity.finish();
        }
    }
}
