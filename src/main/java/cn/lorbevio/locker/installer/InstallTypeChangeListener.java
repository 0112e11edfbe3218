/*
 * Checked-change listener that writes installType from the checked radio's id.
 */
package cn.lorbevio.locker.installer;

import android.widget.CompoundButton;

import cn.lorbevio.locker.R;

/**
 * Keeps the install type of the checked radio: 0 left outside, 1 left inside, 2 right outside,
 * 3 right inside.
 */
class InstallTypeChangeListener implements CompoundButton.OnCheckedChangeListener {

    private final InstallActivity activity;

    InstallTypeChangeListener(InstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the newly checked radio writes, so the unchecked radio's event cannot overwrite it.
        if (!isChecked) {
            return;
        }
        int id = buttonView.getId();
        if (id == R.id.left_outside) {
            activity.installType = 0;
        } else if (id == R.id.left_inside) {
            activity.installType = 1;
        } else if (id == R.id.right_outside) {
            activity.installType = 2;
        } else {
            // Any id other than the three tested above maps to 3.
            activity.installType = 3;
        }
    }
}
