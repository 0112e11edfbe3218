/*
 * Sets unlockButton clickable again; as a Runnable, it can be posted to the main thread, where
 * views may be changed.
 */
package cn.lorbevio.locker.locker;

/**
 * The unlock button works again.
 */
class ReenableDeleteRunnable implements Runnable {
    private final UnlockActivity activity;

    ReenableDeleteRunnable(UnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.unlockButton.setClickable(true);
    }
}
