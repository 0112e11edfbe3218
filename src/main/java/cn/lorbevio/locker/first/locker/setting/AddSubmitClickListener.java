/*
 * Opens the password details screen for the current key, passing its key id and lock name as
 * extras.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.utils.ActivityUtils;

/**
 * Opens the screen that sends another one-time password; the list reloads on return.
 */
class AddSubmitClickListener implements View.OnClickListener {
    private final LockerSetOnePasswordActivity activity;

    AddSubmitClickListener(LockerSetOnePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Both extras come from activity.key, which has to be non-null when the button is tapped.
        Bundle extras = new Bundle();
        extras.putString("KEY_ID", activity.key.getKeyId());
        extras.putString("LOCKER_NAME", activity.key.getLockerName());
        ActivityUtils.startActivity(activity, PasswoddetailsActivity.class, extras);
    }
}
