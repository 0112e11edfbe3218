package cn.lorbevio.locker.first.locker.setting;

import android.view.View;

import cn.lorbevio.locker.setting.GestureVerifier;

/**
 * Starts the re-key after the gesture check (request 1) where one is set.
 */
class DeleteAllClickListener implements View.OnClickListener {
    private final LockerDeleteAllActivity activity;

    DeleteAllClickListener(LockerDeleteAllActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (GestureVerifier.verify(activity, 1)) {
            activity.startDeleteAll();
        }
    }
}
