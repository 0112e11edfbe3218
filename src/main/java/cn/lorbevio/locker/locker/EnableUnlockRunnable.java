/*
 * Makes the unlock button clickable again when run, and changes nothing else.
 */
package cn.lorbevio.locker.locker;

/**
 * The unlock button works again.
 */
class EnableUnlockRunnable implements Runnable {
    private final UnlockActivity activity;

    EnableUnlockRunnable(UnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.unlockButton.setClickable(true);
    }
}
