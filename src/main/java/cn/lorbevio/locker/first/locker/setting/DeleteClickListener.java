package cn.lorbevio.locker.first.locker.setting;

import android.view.View;

import cn.lorbevio.locker.setting.GestureVerifier;

/**
 * A tap resets the lock over BLE and then deletes it on the server, after the gesture check
 * (request 2) where one is set.
 */
class DeleteClickListener implements View.OnClickListener {
    private final DeleteLockerActivity activity;

    DeleteClickListener(DeleteLockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (GestureVerifier.verify(activity, 2)) {
            activity.resetLockerAfterVerify();
        }
    }
}
