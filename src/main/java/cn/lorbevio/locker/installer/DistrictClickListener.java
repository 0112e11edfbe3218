/*
 * Click handler that calls showCityPicker on the held activity, passing that same activity.
 */
package cn.lorbevio.locker.installer;

import android.view.View;

/**
 * The district field opens the region picker.
 */
class DistrictClickListener implements View.OnClickListener {

    private final InstallActivity activity;

    DistrictClickListener(InstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showCityPicker(activity);
    }
}
