package cn.lorbevio.locker.locker;

/**
 * Closes both progress dialogs once the unlock has shown long enough.
 */
class DismissProgressRunnable implements Runnable {
    private final UnlockActivity activity;

    DismissProgressRunnable(UnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.dismissProgressTask.run();
        activity.dismissProgressDialog();
    }
}
