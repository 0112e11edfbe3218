package cn.lorbevio.locker.locker;

import android.view.View;

/**
 * Sends the test firmware file to the lock.
 */
class ExecClickListener implements View.OnClickListener {
    private final LockerFirmwareUpdateActivity activity;

    ExecClickListener(LockerFirmwareUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startUpdateThread(0);
    }
}
