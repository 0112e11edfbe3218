/*
 * Checked-change listener that writes the activity's doorType from the radio's id.
 */
package cn.lorbevio.locker.installer;

import android.widget.CompoundButton;

import cn.lorbevio.locker.R;

/**
 * Keeps the door type of the checked radio: 0 outside, 1 inside.
 */
class DoorTypeChangeListener implements CompoundButton.OnCheckedChangeListener {

    private final InstallActivity activity;

    DoorTypeChangeListener(InstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking is ignored, and any id other than door_outside counts as 1.
        if (isChecked) {
            activity.doorType = buttonView.getId() == R.id.door_outside ? 0 : 1;
        }
    }
}
