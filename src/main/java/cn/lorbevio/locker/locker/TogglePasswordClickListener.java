package cn.lorbevio.locker.locker;

import android.view.View;

import cn.lorbevio.locker.setting.GestureVerifier;

/**
 * Shows or hides the current password; showing it needs the gesture check (request 2).
 */
class TogglePasswordClickListener implements View.OnClickListener {
    private final SetCustomizePWActivity activity;

    TogglePasswordClickListener(SetCustomizePWActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.passwordVisible || GestureVerifier.verify(activity, 2)) {
            activity.loadPassword();
        }
    }
}
