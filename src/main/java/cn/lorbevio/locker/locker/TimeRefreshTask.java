/*
 * Self-rescheduling Runnable. Each run refreshes the time text and posts itself again 1000 ms
 * later, so one post starts a loop that lasts until the callback is removed.
 */
package cn.lorbevio.locker.locker;

/**
 * Shows the phone's clock, once a second.
 */
class TimeRefreshTask implements Runnable {
    private final SyncTimeActivity activity;

    TimeRefreshTask(SyncTimeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshTimeText();
        activity.postDelayed(this, 1000);
    }
}
