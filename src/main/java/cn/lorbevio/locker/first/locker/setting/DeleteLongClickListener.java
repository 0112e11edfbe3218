package cn.lorbevio.locker.first.locker.setting;

import android.view.View;

import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.setting.GestureVerifier;

/**
 * A long press deletes the lock on the server only, after the gesture check (request 1).
 */
class DeleteLongClickListener implements View.OnLongClickListener {
    private final DeleteLockerActivity activity;

    DeleteLongClickListener(DeleteLockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        PreferenceUtils.putInt("deletelong", 1);
        if (GestureVerifier.verify(activity, 1)) {
            activity.deleteLockerAfterVerify();
        }
        return true;
    }
}
