package cn.lorbevio.locker.locker;

/**
 * Runs the password delete on the connected lock off the main thread.
 */
class DeleteRunnable implements Runnable {
    private final UnlockActivity activity;

    DeleteRunnable(UnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.doDeletePassword();
    }
}
