package cn.lorbevio.locker.first.locker.setting;

/**
 * Runs the BLE reset and the server delete off the main thread.
 */
class ResetLockerTask implements Runnable {
    private final DeleteLockerActivity activity;

    ResetLockerTask(DeleteLockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.resetLocker();
    }
}
