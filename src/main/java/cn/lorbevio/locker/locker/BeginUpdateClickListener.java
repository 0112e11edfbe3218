/*
 * Button handler that starts the activity's update thread with argument 1; the thread's work is
 * done in the activity.
 */
package cn.lorbevio.locker.locker;

import android.view.View;

/**
 * Sends the test firmware file to the lock.
 */
class BeginUpdateClickListener implements View.OnClickListener {
    private final LockerFirmwareUpdateActivity activity;

    BeginUpdateClickListener(LockerFirmwareUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startUpdateThread(1);
    }
}
