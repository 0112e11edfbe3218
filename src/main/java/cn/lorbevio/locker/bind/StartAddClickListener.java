/*
 * Handles the Start button of AddLockerActivity: it opens AddLockerHandleActivity and finishes the
 * intro screen, so Back does not return to it.
 */
package cn.lorbevio.locker.bind;

import android.view.View;

import cn.lorbevio.base.utils.ActivityUtils;

/**
 * "Start": the binding screen takes over (scan, key, upload).
 */
class StartAddClickListener implements View.OnClickListener {

    private final AddLockerActivity activity;

    StartAddClickListener(AddLockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ActivityUtils.launch(activity, AddLockerHandleActivity.class);
        activity.finish();
    }
}
