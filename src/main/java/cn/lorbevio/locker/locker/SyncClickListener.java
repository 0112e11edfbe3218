package cn.lorbevio.locker.locker;

import android.view.View;

import cn.lorbevio.locker.setting.GestureVerifier;

/**
 * Checks the phone's clock against the server after the gesture check (request 1).
 */
class SyncClickListener implements View.OnClickListener {
    private final SyncTimeActivity activity;

    SyncClickListener(SyncTimeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (GestureVerifier.verify(activity, 1)) {
            activity.syncTime();
        }
    }
}
