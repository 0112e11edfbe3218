package cn.lorbevio.locker.first.locker.setting;

import android.view.View;

import cn.lorbevio.locker.setting.GestureVerifier;

/**
 * Shows or hides the current password; showing it needs the gesture check (request 2).
 */
class ToggleClickListener implements View.OnClickListener {
    private final LockerSetPasswordActivity activity;

    ToggleClickListener(LockerSetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.passwordVisible || GestureVerifier.verify(activity, 2)) {
            activity.startSetting();
        }
    }
}
