/*
 * Packs the current key's type, ids, lock number, name and comment into a Bundle and opens
 * LockHomeActivity with it.
 */
package cn.lorbevio.locker.locker;

import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.utils.ActivityUtils;

/**
 * Opens the lock's own home (details, keys, settings) for this key.
 */
class LockerDetailClickListener implements View.OnClickListener {
    private final UnlockActivity activity;

    LockerDetailClickListener(UnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // With no key loaded there is nothing to open, so the click does nothing.
        if (activity.key == null) {
            return;
        }
        Bundle bundle = new Bundle();
        // The key type is passed as an int; every other field is passed as a string.
        bundle.putInt("TYPE", activity.key.getType());
        bundle.putString("LOCKER_ID", activity.key.getLockerId());
        bundle.putString("KEY_ID", activity.key.getKeyId());
        bundle.putString("LOCK_NO", activity.key.getLockerNo());
        bundle.putString("KEY_NAME", activity.key.getKeyName());
        bundle.putString("LOCKER_COMMENT", activity.key.getLockerComment());
        ActivityUtils.startActivity(activity, LockHomeActivity.class, bundle);
    }
}
