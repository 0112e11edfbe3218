/*
 * Runnable that shows a short Toast of a message fixed at construction, using the firmware update
 * screen as context. Android shows a Toast only from a thread that has a Looper.
 */
package cn.lorbevio.locker.locker;

import android.widget.Toast;

/**
 * Shows a short toast on the main thread.
 */
class ShowToastTask implements Runnable {
    private final LockerFirmwareUpdateActivity activity;
    private final String message;

    ShowToastTask(LockerFirmwareUpdateActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
