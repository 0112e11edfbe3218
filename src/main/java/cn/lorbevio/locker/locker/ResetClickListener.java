package cn.lorbevio.locker.locker;

import android.view.View;

import cn.lorbevio.locker.setting.GestureVerifier;

/**
 * Sets the new function password once the inputs agree (6 characters or more) and the gesture
 * check (request 1) passed.
 */
class ResetClickListener implements View.OnClickListener {
    private final SetLockerPWActivity activity;

    ResetClickListener(SetLockerPWActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.validateInputs() && GestureVerifier.verify(activity, 1)) {
            activity.startReset();
        }
    }
}
