package cn.lorbevio.locker.first.locker.setting;

import android.view.View;

import cn.lorbevio.locker.setting.GestureVerifier;

/**
 * Sets the new password once the two inputs agree (6 characters or more) and the gesture check
 * (request 1) passed.
 */
class ConfirmClickListener implements View.OnClickListener {
    private final LockerSetPasswordActivity activity;

    ConfirmClickListener(LockerSetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.validateInputs() && GestureVerifier.verify(activity, 1)) {
            activity.startPasswordSetup();
        }
    }
}
