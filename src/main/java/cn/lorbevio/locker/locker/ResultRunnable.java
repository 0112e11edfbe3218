package cn.lorbevio.locker.locker;

/**
 * Shows why the re-key failed, on the main thread.
 */
class ResultRunnable implements Runnable {
    private final ResetSecretActivity activity;
    private final String message;

    ResultRunnable(ResetSecretActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        activity.showDialog(message);
    }
}
