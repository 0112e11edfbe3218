package cn.lorbevio.locker.first.locker.setting;

/**
 * Asks the server for the lock's current password, off the main thread.
 */
class SetupThread implements Runnable {
    private final LockerSetPasswordActivity activity;

    SetupThread(LockerSetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.requestPasswordStatus();
    }
}
