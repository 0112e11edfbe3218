package cn.lorbevio.locker.first.locker.setting;

/**
 * Runs the whole re-key off the main thread.
 */
class DeleteAllTask implements Runnable {
    private final LockerDeleteAllActivity activity;

    DeleteAllTask(LockerDeleteAllActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.deleteAllPasswords();
    }
}
