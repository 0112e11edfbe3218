package cn.lorbevio.locker.locker;

import android.view.View;

import cn.lorbevio.locker.setting.GestureVerifier;

/**
 * Sets the new password once the two inputs agree (6 characters or more) and the gesture check
 * (request 1) passed.
 */
class SetPasswordClickListener implements View.OnClickListener {
    private final SetCustomizePWActivity activity;

    SetPasswordClickListener(SetCustomizePWActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.validateInput() && GestureVerifier.verify(activity, 1)) {
            activity.submit();
        }
    }
}
