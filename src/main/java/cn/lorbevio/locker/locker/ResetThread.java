package cn.lorbevio.locker.locker;

/**
 * Runs the whole re-key off the main thread.
 */
class ResetThread implements Runnable {
    private final ResetSecretActivity activity;

    ResetThread(ResetSecretActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.resetSecret();
    }
}
