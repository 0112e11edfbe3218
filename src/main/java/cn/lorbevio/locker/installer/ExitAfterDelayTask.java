package cn.lorbevio.locker.installer;

/**
 * Closes the install form after the "wrong parameters" dialog.
 */
class ExitAfterDelayTask implements Runnable {

    private final InstallActivity activity;

    ExitAfterDelayTask(InstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
