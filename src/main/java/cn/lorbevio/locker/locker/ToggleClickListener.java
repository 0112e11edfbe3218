package cn.lorbevio.locker.locker;

import android.view.View;

import cn.lorbevio.locker.setting.GestureVerifier;

/**
 * Shows or hides the function password; showing it needs the gesture check (request 2).
 */
class ToggleClickListener implements View.OnClickListener {
    private final SetLockerPWActivity activity;

    ToggleClickListener(SetLockerPWActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.passwordVisible || GestureVerifier.verify(activity, 2)) {
            activity.showOldPassword();
        }
    }
}
