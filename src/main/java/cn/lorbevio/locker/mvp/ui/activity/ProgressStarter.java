/*
 * Starts the wait animation: it stores a new ProgressTicker in the activity's tickRunnable and
 * posts it after one second.
 */
package cn.lorbevio.locker.mvp.ui.activity;

class ProgressStarter implements Runnable {
    final F2UpdateFirmwareActivity activity;
    final int seconds;
    ProgressStarter(F2UpdateFirmwareActivity f2UpdateFirmwareActivity, int i) {
        activity = f2UpdateFirmwareActivity;
        seconds = i;
    }

    @Override
    public void run() {
        activity.tickRunnable = new ProgressTicker(this);
        activity.postDelayed(activity.tickRunnable, 1000L);
    }
}
