/*
 * Runnable that makes the unlock screen's unlockButton clickable again, reading the field when it
 * runs.
 */
package cn.lorbevio.locker.locker;

/**
 * The unlock button works again.
 */
class ReenableUnlockRunnable implements Runnable {
    private final UnlockActivity activity;

    ReenableUnlockRunnable(UnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.unlockButton.setClickable(true);
    }
}
