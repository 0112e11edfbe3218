package cn.lorbevio.locker.locker;

import android.view.View;

import cn.lorbevio.locker.setting.GestureVerifier;

/**
 * Starts the re-key after the gesture check (request 1) where one is set.
 */
class StartClickListener implements View.OnClickListener {
    private final ResetSecretActivity activity;

    StartClickListener(ResetSecretActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (GestureVerifier.verify(activity, 1)) {
            activity.startReset();
        }
    }
}
